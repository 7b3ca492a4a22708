/*
 * Talks to a donation service over HTTP through the app's shared OkHttp client, and parses every
 * JSON reply into a DonatonAlerts model. fetchAlerts issues a GET request. createDonation ("basic"
 * step) and createPayin ("billing" step) build a key/value map, and postForm joins that map with
 * encodeForm and posts it as a single "data" form field. Each call returns a cold Observable: the
 * network request runs on the io scheduler for each subscription, and the result or error is
 * delivered on the Android main thread. One shared instance is used, created lazily by
 * getInstance.
 */
package sova.x.live.api;

import android.text.TextUtils;

import com.vk.core.network.Network;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import sova.x.api.models.DonationAlertsField;
import sova.x.api.models.DonationAlertsPayin;
import sova.x.api.models.DonatonAlerts;
import sova.x.live.base.retry.CancelableSingle;
import sova.app.utils.L;

public class DonationAlertsClient {
    /**
     * volatile is needed so the double-checked locking in getInstance never publishes a partly
     * built instance to another thread.
     */
    private static volatile DonationAlertsClient instance;
    private final OkHttpClient httpClient = Network.getClient();

    public static DonationAlertsClient getInstance() {
        if (instance == null) {
            synchronized (DonationAlertsClient.class) {
                if (instance == null) {
                    instance = new DonationAlertsClient();
                }
            }
        }
        return instance;
    }

    private DonationAlertsClient() {
    }

    /**
     * Adds one payment field to the form map. If the field has no default value, the key gets an
     * "_encrypted" suffix and the value is the field's name. Otherwise the key is the method and
     * the value is the default. Example: method "email" with an empty defaultValue and name "n"
     * gives "email_encrypted" = "n".
     */
    private static void putField(Map<String, String> res,
                                 DonationAlertsField field) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(field.defaultValue)) {
            res.put(
                    field.method + "_encrypted",
                    URLEncoder.encode(
                            field.name,
                            "utf-8"
                    )
            );
        } else {
            res.put(
                    field.method,
                    URLEncoder.encode(
                            field.defaultValue,
                            "utf-8"
                    )
            );
        }
    }

    /**
     * Joins the entries as key=value pairs separated by "&", and encodes nothing, so callers pass
     * values that are already encoded. Entry order follows the map's iteration order, which a
     * HashMap does not fix. An empty map gives "". Example: {a=1, b=2} can give "a=1&b=2" or
     * "b=2&a=1".
     */
    public static String encodeForm(Map<String, String> params) {
        String data = "";
        @SuppressWarnings("ForLoopReplaceableByForEach") Iterator<Map.Entry<String, String>> iterator
                = params.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String next = entry.getKey() + "=" + entry.getValue();
            data += (data.length() == 0 ? next : "&" + next);
        }
        return data;
    }

    public final Observable<DonatonAlerts> fetchAlerts(final String url) {
        Observable<DonatonAlerts> single
                = Observable.create(
                new CancelableSingle<DonatonAlerts>() {
                    @Override
                    public void subscribe(ObservableEmitter<DonatonAlerts> emitter) {
                        try {
                            Request request = new Request.Builder()
                                    .url(url)
                                    .build();
                            // call and response are fields inherited from CancelableSingle.
                            // cancel() is invoked right after the body is read, before the JSON is
                            // parsed.
                            call = httpClient.newCall(request);

                            response = call.execute();
                            String data = response.body().string();
                            cancel();
                            JSONObject json = new JSONObject(data);
                            DonatonAlerts donatonAlerts = new DonatonAlerts(json);
                            emitter.onNext(donatonAlerts);
                            emitter.onComplete();
                        } catch (Exception e) {
                            // A failure that happens after the subscriber has disposed is not
                            // delivered.
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
                }
        );
        // The request blocks inside subscribe, so it must run on the io scheduler. Observers
        // receive the result on the main thread, where presenters can touch views.
        return single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the form for the "basic" step. Comment and name are URL-encoded, other values go in
     * as they are, and encodeForm does not encode them. Example: amount 100 becomes "100".
     */
    public final Observable<DonatonAlerts> createDonation(final String url, int amount, String comment,
                                                          String username, String currency) {
        final Map<String, String> params
                = new HashMap<>();
        // amount becomes text through string concatenation and is not URL-encoded here. If
        // encoding throws, "comment" and "name" are left out and the request is still posted.
        params.put("currency", currency);
        params.put("amount", amount + "");
        try {
            params.put("comment", URLEncoder.encode(comment, "UTF8"));
            params.put("name", URLEncoder.encode(username, "UTF8"));
        } catch (UnsupportedEncodingException e) {
            L.d(e);
        }
        params.put("referrer", "vk_mobile");
        params.put("step", "basic");
        return postForm(url, params);
    }

    /**
     * Builds the "billing" step form. Every value is URL-encoded before encodeForm joins it. The
     * email field and the payin's additional fields go through putField, and a later field with
     * the same key replaces an earlier one.
     */
    public final Observable<DonatonAlerts> createPayin(final String url, String id,
                                                       int amount,
                                                       String comment,
                                                       String currency,
                                                       String username,
                                                       DonationAlertsField email,
                                                       DonationAlertsPayin mPayin) {
        final Map<String, String> res
                = new HashMap<>();
        try {

            // The same encoded id is sent under two keys, "_vk_id_encrypted" and "_vk_id".
            res.put(
                    "_vk_id_encrypted",
                    URLEncoder.encode(
                            id,
                            "UTF8"
                    )
            );
            res.put(
                    "_vk_id",
                    URLEncoder.encode(
                            id,
                            "UTF8"
                    )
            );
            res.put(
                    "amount",
                    URLEncoder.encode(
                            amount + "",
                            "UTF8"
                    )
            );
            res.put(
                    "comment",
                    URLEncoder.encode(
                            comment,
                            "UTF8"
                    )
            );
            res.put(
                    "currency",
                    URLEncoder.encode(
                            currency,
                            "UTF8"
                    )
            );
            res.put(
                    "name",
                    URLEncoder.encode(
                            username,
                            "UTF8"
                    )
            );
            // The billing system type comes from the chosen payin method. Without a payin the key
            // is omitted.
            if (mPayin != null) {
                res.put(
                        "billing_system_type",
                        URLEncoder.encode(
                                mPayin.method,
                                "utf-8"
                        )
                );
            }
            if (email != null) {
                putField(res, email);
            }
            // Additional fields are added in the map's iteration order after email, so one of them
            // with the same resulting key overwrites the email entry.
            if (mPayin != null && mPayin.additionalFields != null) {
                Iterator<Map.Entry<String, DonationAlertsField>> iterator = mPayin.additionalFields.entrySet()
                        .iterator();
                while (iterator.hasNext()) {
                    putField(res, iterator.next().getValue());
                }
            }
            res.put(
                    "referrer",
                    URLEncoder.encode(
                            "vk_mobile",
                            "UTF8"
                    )
            );
            res.put(
                    "step",
                    URLEncoder.encode(
                            "billing",
                            "UTF8"
                    )
            );
            res.put(
                    "vk_test_group",
                    URLEncoder.encode(
                            "2",
                            "UTF8"
                    )
            );
        } catch (UnsupportedEncodingException e) {
            // If encoding throws part way through, only the entries added so far are posted.
            L.d(e);
        }
        return postForm(url, res);
    }

    /**
     * Shared by both form calls. It posts the whole encoded map as the value of one form field and
     * turns the JSON reply into a DonatonAlerts. The result is emitted once and then completes, or
     * an error is emitted if the emitter is still live.
     */
    private Observable<DonatonAlerts> postForm(
            final String url,
            final Map<String, String> params
    ) {
        Observable<DonatonAlerts> single
                = Observable.create(
                new CancelableSingle<DonatonAlerts>() {
                    @Override
                    public void subscribe(ObservableEmitter<DonatonAlerts> emitter) {
                        try {
                            super.subscribe(emitter);
                            // FormBody applies its own form encoding to the joined string, so
                            // values that callers encoded are encoded a second time inside "data".
                            FormBody build
                                    = new FormBody.Builder()
                                    .add("data", encodeForm(params))
                                    .build();
                            Request request = new Request.Builder()
                                    .url(url)
                                    .method("POST", build)
                                    .build();
                            call = httpClient.newCall(request);

                            response = call.execute();
                            String data = response.body().string();
                            JSONObject json = new JSONObject(data);
                            DonatonAlerts donatonAlerts = new DonatonAlerts(json);
                            // Here cancel() runs only after the JSON has parsed. A request or
                            // parse failure goes straight to the catch block without reaching it.
                            cancel();
                            emitter.onNext(donatonAlerts);
                            emitter.onComplete();
                        } catch (Exception e) {
                            if (emitter != null && !emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
                }
        );

        return single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}

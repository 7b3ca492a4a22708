package sova.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sova.x.auth.AuthSession;

/**
 * A call of one API method: params are collected with param(), the call is POSTed to
 * {host}/method/{method}, the JSON root is handed to parse() and the result reaches the callback on the
 * main thread (exec), an Observable (toObservable) or the calling thread (execSync).
 * The host is APIConfig.host(): a bare host is reached over https, a value with a scheme as is.
 */
public class ApiRequest2<T> {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** API version sent with every call that does not set its own "v". */
    public static final String API_VERSION = "5.83";

    /** Bit set on a positive error code whose server text is meant to be shown as it is. */
    public static final int ERROR_TEXT_FLAG = 1 << 30;

    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static OkHttpClient client;

    public final String method;
    public final Map<String, String> params = new LinkedHashMap<>();
    protected ResultListener<T> callback;
    /** The call may be sent again by an automatic retry (a comment must not be sent twice: CreateCommentMethod clears it). */
    protected boolean retryable = true;
    /** Set by GetRecommendedLiveVideosRequest; nothing here reads it. */
    protected boolean optionFlag;
    private Context progressContext;
    private ProgressDialog progress;
    private volatile boolean canceled;
    private volatile Call call;

    public ApiRequest2(String method) {
        this.method = method;
    }

    // ---- params

    public ApiRequest2<T> param(String key, String value) {
        if (value != null) params.put(key, value);
        return this;
    }

    public ApiRequest2<T> param(String key, int value) {
        return param(key, String.valueOf(value));
    }

    public ApiRequest2<T> param(String key, long value) {
        return param(key, String.valueOf(value));
    }

    public ApiRequest2<T> param(String key, boolean value) {
        return param(key, value ? "1" : "0");
    }

    public ApiRequest2<T> addParam(String key, String value) {
        return param(key, value);
    }

    public ApiRequest2<T> addParam(String key, int value) {
        return param(key, value);
    }

    public ApiRequest2<T> addParam(String key, long value) {
        return param(key, value);
    }

    public ApiRequest2<T> addParam(String key, boolean value) {
        return param(key, value);
    }


    public void setFlag(String key, int value) {
        param(key, value);
    }

    // ---- parsing

    /**
     * Turns the JSON root of a successful answer into the result; by default parseResponse.
     */
    public Object parse(JSONObject response) throws Exception {
        return parseResponse(response);
    }

    /**
     * By default the JSON root itself is the result.
     */
    public Object parseResponse(JSONObject response) throws Exception {
        return response;
    }

    // ---- delivery

    public ApiRequest2<T> setCallback(ResultListener<T> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Shows a progress dialog in the context while the call runs (exec only).
     */
    public ApiRequest2<T> wrapProgress(Context context) {
        this.progressContext = context;
        return this;
    }

    /**
     * Runs the call on a background thread; result or error reach the callback on the main thread.
     */
    public ApiRequest2<T> exec() {
        showProgress();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object result;
                final ApiError error;
                Object r = null;
                ApiError e = null;
                try {
                    r = execSync();
                } catch (Throwable t) {
                    e = toError(t);
                }
                result = r;
                error = e;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (canceled || callback == null) return;
                        if (error != null) callback.onError(error);
                        else callback.onResult((T) result);
                    }
                });
            }
        });
        return this;
    }

    private ApiError toError(Throwable t) {
        if (t instanceof APIException) {
            APIException ex = (APIException) t;
            return ex.errorResponse != null ? ex.errorResponse : new ApiError(ex.code, method, ex.descr, ex.descr, ex);
        }
        return new ApiError(-1, method, "I/O error", null, t);
    }

    /**
     * Runs the call on the calling thread and hands the outcome to the callback there; true when
     * the call succeeded.
     */
    public boolean execSyncWithCallback() {
        T result;
        try {
            result = execSync();
        } catch (Throwable t) {
            if (callback != null) callback.onError(toError(t));
            return false;
        }
        if (callback != null) callback.onResult(result);
        return true;
    }

    public ApiRequest2<T> execute() {
        return exec();
    }

    /**
     * Runs the call on the calling thread and returns the parsed result; a failed call throws
     * APIException.
     */
    public T execSync() {
        JSONObject root = run(0);
        T result;
        try {
            result = (T) parse(root);
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            APIException ex = new APIException(new ApiError(-2, method, "parse error", e.toString(), e));
            throw ex;
        }
        onSuccess(result);
        return result;
    }

    /**
     * Runs on the calling thread once a call succeeded, before its result is handed on (whichever
     * way it was sent).
     */
    public void onSuccess(Object result) {
    }

    public Observable<T> toObservable() {
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() {
                return execSync();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<T> toUiObservable() {
        return toObservable().observeOn(AndroidSchedulers.mainThread());
    }

    public void cancel() {
        canceled = true;
        Call c = call;
        if (c != null) c.cancel();
    }

    public boolean isCanceled() {
        return canceled;
    }

    // ---- sending

    /** Completes the parameters with the API version and language the call did not set; the call does it when sent. */
    public ApiRequest2<T> prepare() {
        if (!params.containsKey("v")) params.put("v", API_VERSION);
        if (!params.containsKey("lang")) params.put("lang", APIConfig.callback.getLang());
        return this;
    }

    /**
     * Sends the call and returns the JSON root of a good answer. Captcha (14), validation (17) and
     * confirmation (24) go to ApiValidator, which shows its screen and sends the call again with
     * invoke raised by one; any other error, or a step the user did not pass, throws APIException.
     */
    JSONObject run(int invoke) {
        ApiValidator.sync();
        prepare();
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.add(e.getKey(), e.getValue());
        }
        body.add("https", "1");
        String token = AuthSession.getCurrent().getAccessToken();
        if (token != null && token.length() > 0 && !params.containsKey("access_token")) {
            body.add("access_token", token);
        }
        Request request = new Request.Builder()
                .url(baseUrl() + "/method/" + method)
                .post(body.build())
                .build();
        String text;
        try {
            Call c = client().newCall(request);
            call = c;
            if (canceled) c.cancel();
            Response response = c.execute();
            try {
                text = response.body() != null ? response.body().string() : "";
            } finally {
                response.close();
            }
        } catch (IOException e) {
            throw new APIException(new ApiError(-1, method, "I/O error", e.toString(), e));
        }
        JSONObject root;
        try {
            root = new JSONObject(text);
        } catch (Exception e) {
            throw new APIException(new ApiError(-2, method, "parse error", text, e));
        }
        JSONObject error = root.optJSONObject("error");
        if (error == null) return root;
        int code = error.optInt("error_code", -1);
        JSONObject retried = null;
        switch (code) {
            case 14:
                retried = ApiValidator.validateCaptcha(this, error, invoke);
                break;
            case 17:
                retried = ApiValidator.validateActivity(this, error, invoke);
                break;
            case 24:
                retried = ApiValidator.validateConfirmation(this, error, invoke);
                break;
        }
        if (retried != null) return retried;
        String msg = error.optString("error_msg", "");
        throw new APIException(new ApiError(code, method, msg, error.optString("error_text", msg), null));
    }

    private void showProgress() {
        if (progressContext == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    progress = new ProgressDialog(progressContext);
                    progress.setCancelable(false);
                    progress.show();
                } catch (Exception ignored) {
                    progress = null;
                }
            }
        });
    }

    private void hideProgress() {
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (Exception ignored) {
            }
            progress = null;
        }
    }

    // ---- host and client

    /** "https://" + apiHost(), or apiHost() as is when it names its scheme; no trailing slash. */
    public static String baseUrl() {
        String host = APIConfig.host();
        if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        return host.contains("://") ? host : "https://" + host;
    }

    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    // ---- error codes

    /** The code without the ERROR_TEXT_FLAG bit. */
    public static int normalizeErrorCode(int code) {
        return code > 0 ? code & ~ERROR_TEXT_FLAG : code;
    }

    public static int getErrorCode(int code) {
        return normalizeErrorCode(code);
    }

    public static int errorCategory(int code) {
        return normalizeErrorCode(code);
    }

    public static String errorMessage(int code) {
        switch (normalizeErrorCode(code)) {
            case -1: return "I/O error";
            case -2: return "parse error";
            case 5: return "user authorization failed";
            case 6: return "too many requests per second";
            case 14: return "captcha needed";
            case 15: return "access denied";
            case 17: return "validation required";
            case 24: return "confirmation required";
            default: return "API error";
        }
    }

    /**
     * Receives the outcome of every call (the API environment listens).
     */
    public interface Listener {
    }

    /** A failed request; as a ViewAction (the music screens' error type) it shows itself as a toast or in an error view. */
    public static class ApiError extends ViewAction {
        public final int code;
        public final int errorCode;
        public final String method;
        public final String message;
        public final String descr;
        public final Throwable cause;
        public final Map<String, String> params;

        public ApiError(int code, String method, String message, String descr, Throwable cause) {
            this(code, method, message, descr, cause, null);
        }

        public ApiError(int code, String method, String message, String descr, Throwable cause, Map<String, String> params) {
            this.code = code;
            this.errorCode = code;
            this.method = method;
            this.message = message;
            this.descr = descr;
            this.cause = cause;
            this.params = params;
        }

        /** Tells the user what went wrong: the server's message, else the code's meaning. */
        public void show(Context context) {
            Toast.makeText(context, message != null && !message.isEmpty() ? message : errorMessage(code), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void attach(Context context) {
            show(context);
        }

        /** Writes what went wrong into an error view (its R.id.error_text). */
        @Override
        public void bindView(View view) {
            TextView text = view.findViewById(sova.x.R.id.error_text);
            if (text != null) {
                text.setText(ErrorMessages.getErrorMessage(view.getContext(), code, message));
            }
        }

        @Override
        public String toString() {
            return "ApiError{" + method + " #" + code + ": " + message + "}";
        }
    }
}

/*
 * Builds the app's single IM engine on first use. init derives the API host, device id and
 * language and wraps them, with an HTTP transport, a logger and a captcha and validation handler,
 * into an ApiExecutor that is then fed into the engine config. Later init calls return at once,
 * and getEngine returns null until init has built the engine. A bus subscription made during init
 * forwards poll votes to the engine as update commands. The validation handler blocks its calling
 * thread while a captcha or validation screen runs, and it reads the outcome from static fields on
 * those activities.
 */
package sova.im;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.auth.AuthSettings;
import com.vk.core.network.Network;
import com.vk.lifecycle.ActivityTracker;
import com.vk.im.api.ApiConfig;
import com.vk.im.api.ApiExecutor;
import com.vk.im.api.HttpClientProvider;
import com.vk.im.api.TokenRequester;
import com.vk.im.api.log.LogLevel;
import com.vk.im.engine.ImConfig;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.etc.UpdatePollCmd;
import com.vk.im.engine.models.attaches.AttachPoll;
import com.vk.im.engine.models.credentials.UserCredentials;
import com.vk.im.engine.utils.collection.IntArrayList;
import com.vk.poll.events.PollVoteEvent;
import com.vk.rxbinding.EventBus;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;
import okhttp3.OkHttpClient;
import sova.x.CaptchaActivity;
import sova.x.VKApplication;
import sova.x.ValidationActivity;
import sova.x.auth.AuthSession;
import sova.x.im.log.ImLogger;
import sova.x.im.recycler.ScrollDelegate;
import sova.x.mods.SOVA;
import sova.app.utils.DeviceIdProvider;

public final class ImManager {
    /**
     * Volatile so that a thread which did not run init sees the engine once it is assigned. It is
     * written only inside init.
     */
    static volatile ImEngine engine;
    private static volatile ImConfig engineConfig;
    private static final Object initLock = new Object();

    /**
     * Both the synchronized method and initLock guard construction, and the null checks make
     * repeated or concurrent calls build at most one engine.
     */
    public static synchronized void init(Context context) {
        ApiExecutor apiExecutor;
        if (engine != null) {
            return;
        }
        synchronized (initLock) {
            if (engine != null) {
                return;
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The host is read from SOVA.pref, while the API debug flag comes from the default
            // shared preferences.
            String apiHost = SOVA.pref.getString("apiHost", "api.vk.com");
            boolean dbgApi = settings.getBoolean("__dbg_api", false);
            // The uid is read once here and decides the log level.
            int uid = AuthSession.getCurrent().getUid();
            String deviceId = DeviceIdProvider.getDeviceId(context);
            String langCodeDevice = Locale.getDefault().getLanguage();
            String langCode = "en";
            // A null or empty device language keeps the default en.
            if (langCodeDevice != null && langCodeDevice.length() != 0) {
                String aLang = langCodeDevice.toLowerCase();
                // Each case re-checks with equals, so a listed code maps to itself and anything
                // else maps to en, including a different string with the same hash. For example, a
                // device language of pt gives en.
                switch (aLang.hashCode()) {
                    case 3139:
                        if (aLang.equals("be")) {
                            langCode = "be";
                            break;
                        }
                        langCode = "en";
                        break;
                    case 3201:
                        if (aLang.equals("de")) {
                            langCode = "de";
                            break;
                        }
                        langCode = "en";
                        break;
                    case 3241:
                        if (aLang.equals("en")) {
                            langCode = "en";
                            break;
                        }
                        langCode = "en";
                        break;
                    case 3246:
                        if (aLang.equals("es")) {
                            langCode = "es";
                            break;
                        }
                        langCode = "en";
                        break;
                    case 3267:
                        if (aLang.equals("fi")) {
                            langCode = "fi";
                            break;
                        }
                        langCode = "en";
                        break;
                    case 3371:
                        if (aLang.equals("it")) {
                            langCode = "it";
                            break;
                        }
                        langCode = "en";
                        break;
                    case 3651:
                        if (aLang.equals("ru")) {
                            langCode = "ru";
                            break;
                        }
                        langCode = "en";
                        break;
                    case 3734:
                        if (aLang.equals("uk")) {
                            langCode = "uk";
                            break;
                        }
                        langCode = "en";
                        break;
                    default:
                        langCode = "en";
                        break;
                }
            }
            // Gives the API layer the shared IM client from Network. addConfigurator passes
            // Network's current IM client builder through the configurator and stores the result
            // back as that builder.
            HttpClientProvider httpClientProvider = new HttpClientProvider() {
                @Override
                public final OkHttpClient getHttpClient() {
                    return Network.getInstance().getClient(Network.ClientType.CLIENT_IM);
                }

                @Override
                public final void addConfigurator(ClientConfigurator aClientConfigurator) {
                    Network network = Network.getInstance();
                    network.setClientBuilder(Network.ClientType.CLIENT_IM, aClientConfigurator.configure(network.getClientBuilder(Network.ClientType.CLIENT_IM)));
                }
            };
            // Verbose API logging when API debugging is enabled or for one specific account
            ApiConfig.ApiConfigBuilder configBuilder = new ApiConfig.ApiConfigBuilder()
                    .setContext(context)
                    .setCallsPerSecondLimit(5)
                    .setHttpApiHost(apiHost)
                    .setDeviceId(deviceId)
                    .setLang(langCode)
                    .setTransport(httpClientProvider)
                    .setLogger(new ImLogger((dbgApi || uid == 263906) ? LogLevel.VERBOSE : LogLevel.WARNING, "ImApi"))
                    .setLogFilterCredentials(true)
                    .setTokenRequester(new ValidationHandler())
                    .setDefaultTimeout(Network.defaultTimeoutMs, TimeUnit.MILLISECONDS)
                    .setPostRequestsTimeout(TimeUnit.MINUTES.toMillis(5));
            // The executor is built before the engine config because the config takes it through
            // setApiConfig.
            ApiConfig apiConfig = new ApiConfig(configBuilder);
            apiExecutor = new ApiExecutor(apiConfig);
            // The same device id and language code go to both the API config and the engine
            // config.
            engineConfig = new ImConfig.ImConfigBuilder()
                    .setContext(context)
                    .setDeviceId(deviceId)
                    .setLanguageCode(langCode)
                    .enableProxy(true)
                    .disableLogging(false)
                    .setCredentials((UserCredentials) null)
                    .setStorageFileName("vkim.sqlite")
                    .setAttachmentLimit(30)
                    .setDialogsHistoryPreloadLimit(10)
                    .setReconnectDelay(750L)
                    .setMessageSendTimeout(TimeUnit.MINUTES.toMillis(10))
                    .setCacheCheckInterval(TimeUnit.HOURS.toMillis(24))
                    .setPendingActions(IntArrayList.of(333))
                    .setPollingInterval(TimeUnit.HOURS.toMillis(2))
                    .setImageConversionStrategy(new PhotoAttachConverter(context))
                    .setVideoConversionStrategy(new VideoAttachConverter(context))
                    .setInternalComponents(new ImAppBridge(context))
                    .setCacheFactory(new ScrollDelegate())
                    .setTempDirectory(new File(Environment.getExternalStorageDirectory() + "/.vkontakte"))
                    .setApiConfig(apiExecutor)
                    .setEventTracker(VkTracker.instance)
                    .build();
            // Assigned before the subscription below, so the subscriber, which reads the static
            // field, finds the engine.
            engine = new ImEngine(engineConfig);
            // Subscribed at most once, because later init calls return early. Events other than
            // PollVoteEvent are ignored.
            EventBus.getInstance().observe().subscribe(new Consumer<Object>() {
                @Override
                public final void accept(Object event) throws Exception {
                    if (event instanceof PollVoteEvent) {
                        // The cast assumes the converter returns an AttachPoll for a poll. The
                        // command is tagged with the event class's simple name.
                        AttachPoll attach = (AttachPoll) AttachConverter.INSTANCE.toAttach(((PollVoteEvent) event).getPoll());
                        engine.submitCommand(new UpdatePollCmd(attach.getPoll(), PollVoteEvent.class.getSimpleName()));
                    }
                }
            });
        }
    }

    /**
     * Answers the API layer's captcha and validation requests by starting the matching activity
     * and polling a static field that the activity sets. Both methods block the calling thread,
     * and each either sets a value on the pending result or releases it.
     */
    private static final class ValidationHandler implements TokenRequester {
        private ValidationHandler() {
        }

        @Override
        public final void requestToken(String aUrl, PendingResult<String> result) {
            // In the background no screen is launched, and the request is released with no value.
            if (!ActivityTracker.isInForeground()) {
                result.release();
                return;
            }
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            Intent i = new Intent(VKApplication.appContext, CaptchaActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("url", aUrl);
            // Cleared before launch so that a leftover true from an earlier captcha does not end
            // the wait at once.
            CaptchaActivity.finished = false;
            VKApplication.appContext.startActivity(i);
            // Block until the captcha screen reports that it is done
            try {
                // This sleeps on the calling thread. On the main thread the captcha screen could
                // never run and the loop would not end. An interrupt ends the wait early, and
                // the request is released unanswered.
                while (!CaptchaActivity.finished) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so callers further up the stack
                // still see the interruption.
                Thread.currentThread().interrupt();
                result.release();
                return;
            }
            // Reset again so the next request starts from a cleared flag. A null result means no
            // answer was given, and the request is released.
            CaptchaActivity.finished = false;
            if (CaptchaActivity.result != null) {
                result.setValue(CaptchaActivity.result);
            } else {
                result.release();
            }
        }

        @Override
        public final void requestCredentials(String aUrl, final PendingResult<AuthInfo> result) {
            if (!ActivityTracker.isInForeground()) {
                result.release();
                return;
            }
            Intent i = new Intent(VKApplication.appContext, ValidationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("url", aUrl);
            // Zero means pending. Clearing it before launch keeps an earlier outcome from ending
            // the wait.
            ValidationActivity.result = 0;
            VKApplication.appContext.startActivity(i);
            // Block until the validation screen sets a non-zero result
            try {
                // If the thread is interrupted while the field is still zero, the loop is left and
                // the check below releases the result, as it does for any non-zero value other
                // than 2.
                while (ValidationActivity.result == 0) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
            }
            // 2 means the validation succeeded
            if (ValidationActivity.result == 2) {
                ValidationActivity.result = 0;
                AuthSettings r = AuthSession.getCurrent();
                // Builds the answer from the current session at this moment rather than from
                // anything the screen returns.
                result.setValue(new AuthInfo(r.getAccessToken(), r.getSecret(), Integer.valueOf(r.getUid())));
            } else {
                result.release();
            }
            // Cleared on every path so the shared field is zero for the next request.
            ValidationActivity.result = 0;
        }
    }

    /**
     * Null until init has completed once.
     */
    public static ImEngine getEngine() {
        return engine;
    }

    /**
     * Set just before the engine is created, so it can be non-null briefly while getEngine still
     * returns null.
     */
    public static ImConfig getEngineConfig() {
        return engineConfig;
    }
}

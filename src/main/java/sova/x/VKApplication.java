/*
 * Brings up the process-wide services when Android creates the application. onCreate first
 * installs crash and RxJava error handlers and publishes the application context. It then starts
 * networking, image loading, analytics, emoji, media, receivers and the messaging engine in a
 * fixed order on the main thread. Preference warm-up, server time, tracker registration, stats
 * start and call setup are handed to the low-priority pool without being awaited. The static
 * context fields double as a run-once marker, so a repeated onCreate only logs and returns. Later
 * memory callbacks drop image and web-page caches.
 */
package sova.x;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.vk.analytics.AnalyticsManager;
import com.vk.analytics.HockeyAppHelper;
import com.vk.analytics.LoggingTracker;
import com.vk.analytics.StatlogTracker;
import com.vk.analytics.eventtracking.EventParamsBuilder;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.analytics.fabric.FabricCrashTracker;
import com.vk.analytics.fabric.FabricTracker;
import com.vk.analytics.timing.TimingSession;
import com.vk.articles.webcache.WebPagePreloader;
import com.vk.auth.AuthSettings;
import com.vk.common.ActivityLifecycleHelper;
import com.vk.common.InstalledAppsTracker;
import com.vk.common.receivers.DozeModeReceiver;
import com.vk.common.receivers.ScreenOnOffReceiver;
import com.vk.core.network.Network;
import com.vk.core.preference.Preference;
import com.vk.core.thread.ThreadPools;
import com.vk.core.util.AppContextHolder;
import com.vk.core.util.AppUtils;
import com.vk.core.util.ProcessNames;
import com.vk.core.util.TimeLogger;
import com.vk.emoji.EmojiManager;
import com.vk.im.engine.ImConfig;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.event.OnBatchUpdateEvent;
import com.vk.im.engine.models.attachments.LpEvent;
import com.vk.im.engine.models.attachments.VoipSignalingLpEvent;
import com.vk.im.engine.models.credentials.UserCredentials;
import com.vk.im.ui.bridge.ImBridgeHolder;
import com.vk.imageloader.ImageLoader;
import com.vk.lifecycle.ActivityTracker;
import com.vk.medianative.MediaNative;
import com.vk.music.headset.HeadsetManager;
import com.vk.performance.AnrMonitor;
import com.vk.pool.PoolManager;
import com.vk.servertime.LogInitializer;
import com.vk.servertime.NetworkTimeSource;
import com.vk.servertime.ServerTimeProvider;
import com.vk.stickers.bridge.StickersBridgeImpl;
import com.vk.stickers.bridge.StickersBridgeProvider;
import com.vk.voip.VoipAppBindingFactory;
import com.vk.voip.VoipWrapper;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import sova.api.RetryHelper;
import sova.x.auth.AuthSession;
import sova.x.data.DataStore;
import sova.x.data.PurchasesManager;
import sova.x.data.StatsTracker;
import sova.im.ImManager;
import sova.x.im.sound.ImUiProvider;
import sova.x.im.sound.NotifierHolder;
import sova.x.statistics.StatisticUrl;
import sova.app.textsize.TextSizeReporter;
import sova.app.utils.CrashHandler;

import unnamed.SOVABridge;

public class VKApplication extends Application
{

	/**
	 * Holds the same value as AppContextHolder.appContext; null until onCreate assigns both.
	 */
	public static Context appContext;


    /**
     * Constant answers; isDisabled is always the complement of isEnabled.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isDisabled() {
        return false;
    }

    /**
     * The constructor runs before attachBaseContext and onCreate, so this init precedes the
     * TimingSession start() call made in onCreate.
     */
    public VKApplication() {
        TimingSession.instance.init();
    }

    @Override
    public void onCreate() {
        // Runs before the repeat-call guard, so the bridge instance is set even when onCreate is
        // entered a second time.
        SOVABridge.setInstance(this);

		TimeLogger pl = new TimeLogger();
		pl.start();

		// AppContextHolder.appContext is only assigned further down this method, so a non-null
		// value means setup already ran in this process. super.onCreate() is still called, the
		// repeat is logged as an error together with the process name, and no service is
		// initialized again.
		if (AppContextHolder.appContext != null) {
			super.onCreate();
            VkTracker.instance.logError(new IllegalStateException("By some reason VKApplication#onCreate is called twice. Ignoring second call. (processName=" + ProcessNames.getProcessName(this) + ")"));
            return;
        }

        super.onCreate();

        // Define default exception tracker
        CrashHandler handler = new CrashHandler(this);
        // Installed before any service starts, so exceptions thrown during the rest of startup
        // reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Report RxJava errors
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) throws Exception {
                final Throwable exception = throwable;
                // Any error RxJava cannot hand to a subscriber ends up here and is only logged.
                // Without a handler, RxJava passes it to the thread's uncaught exception handler,
                // which here is CrashHandler.
                VkTracker.instance.logError(exception);
            }
        });

        // Initialize SOVA application context
        appContext = AppContextHolder.appContext = getApplicationContext();

        // Initialize dp/px scaling
        Density.init(AppContextHolder.appContext);
        getResources().getConfiguration();


        // Run tasks in lowPriorityThread
        ThreadPools.lowPriorityScheduler.submit(new Runnable() {
            @Override
            public final void run() {
                // Initialize cache for setting
                Preference.getDefault();
                Preference.getDefault();
                // Initialize cache for auth account
                AppContextHolder.appContext.getSharedPreferences("pref_account_manager", Context.MODE_PRIVATE);
                // Initialize cache for emoji
                AppContextHolder.appContext.getSharedPreferences("emoji", Context.MODE_PRIVATE);
            }
        });

        // Init voip wrapper facade
        VoipWrapper.setAppBinding(VoipAppBindingFactory.createBinding());

        // Add image loader
        ImageLoader.init(this.getApplicationContext(), DataStore.getInstance());


        // Listen activities change
        ActivityTracker.register(this);


        // Log application start time
        TimingSession.instance.start();

        // Start ANR watchdog
        AnrMonitor.start(this);

        // Initialize HockeyApp support
        HockeyAppHelper.init(this);

        // Initialize server time
        ThreadPools.lowPriorityScheduler.execute(new Runnable() {
            @Override public final void run() {
                // Not awaited, so ServerTimeProvider finishes initializing at some point after the
                // main-thread calls that follow.
                ServerTimeProvider.init(VKApplication.this, new NetworkTimeSource());
            }
        });

        // Initialize network manager
        Network.getInstance().init(this, TextUtils.equals("deploy", "release") || TextUtils.equals("release", "release"), false);
        // Initialize event trackers
        ThreadPools.lowPriorityScheduler.submit(new Runnable() {
            @Override
            public final void run() {
                // When tracking is disabled, no tracker is added and VkTracker is never started.
                if (VkTracker.isDisabled()) {
                    return;
                }

                // The registration bundle combines the stored auth user with two flags. Location
                // tracking defaults to true when the preference is absent, and the installed-apps
                // flag comes from InstalledAppsTracker.
                AuthSettings settings = AuthSession.getSettings();
                final boolean locationEnabled = Preference.getDefault().getBoolean("mytrackerLocationCrapEnabled", true);
                final boolean appTrackerHandlerEnabled = InstalledAppsTracker.INSTANCE.isTrackingEnabled(VKApplication.this);
                final Bundle registerParams = new EventParamsBuilder()
                        .withAppsTrackingEnabled(appTrackerHandlerEnabled)
                        .withLocationTrackingEnabled(locationEnabled)
                        .withUserId(settings.getUserId())
                        .withUserName(settings.getUserIdValue() + "")
                        .withGender(settings.isMale()).getBundle();

                // All four trackers are added before start() is called with the registration
                // bundle.
                VkTracker.instance.addTracker(FabricTracker.instance);
                VkTracker.instance.addTracker(FabricCrashTracker.instance);

                VkTracker.instance.addTracker(LoggingTracker.INSTANCE);
                VkTracker.instance.addTracker(StatlogTracker.INSTANCE);

                VkTracker.instance.start(VKApplication.this, registerParams);
            }
        });



        // Start analytics manager
        AnalyticsManager.getInstance().start(this, new DefaultAnalyticsConfig());

        // Initialize emoji manager
        initEmoji(this);

        LogInitializer.init();

        // URLs reported by the pool go to StatsTracker. The user id is read from the auth settings
        // on every call, so it follows whichever user is signed in at that moment.
        PoolManager.getInstance().init(this, new PoolManager.PoolListener() {
            @Override public final void onUrlReceived(final String url) {
                StatsTracker.trackUrl(new StatisticUrl(url));
            }

            @Override public final int getUserId() {
                return AuthSession.getSettings().getUserId();
            }
        });

        RetryHelper.init();

        // Initialize emoji manager
        initEmoji(this);

        PurchasesManager.init(this);

        // Start media native engine
        MediaNative.init(this);

        AppInitializer.init(this);

        DataStore.getInstance().load();

        HeadsetManager.register(this);

        ThreadPools.lowPriorityScheduler.submit(new Runnable() {
            @Override public void run() {
                StatsTracker.getInstance().start();
            }
        });

        AuthSession.setSettings(AuthSession.getSettings());

        // Start receiver for tracking doze mode
        DozeModeReceiver.registerDozeReceiver(this);
        // Start receiver for tracking screen on/off
        ScreenOnOffReceiver.register(this);

        // Start receiver for tracking to network connectivity
        NetworkStateReceiver.register(this);
        // Init IM push and settings resources
        ImManager.init(this);

        // Change IM user credentials after auth session came up
        final ImEngine engine = ImManager.getEngine();
        final ImConfig config = ImManager.getEngineConfig();
        final AuthSettings authSettings = AuthSession.getSettings();

        final UserCredentials credentials;
        // Credentials exist only for an authorized session. A null token or secret becomes an
        // empty string, and an unauthorized session passes null credentials to the engine.
        if (authSettings.isAuthorized()) {
            credentials = new UserCredentials(
                    authSettings.getUserId(),
                    authSettings.getAccessToken() != null ? authSettings.getAccessToken() : "",
                    authSettings.getSecret() != null ? authSettings.getSecret() : ""
            );
        } else {
            credentials = null;
        }
        // The engine's current config is copied and only the credentials are replaced, so its
        // other settings keep their values.
        engine.changeConfig(new ImConfig.ImConfigBuilder()
                .copyFrom(config)
                .setCredentials(credentials)
                .build()
        );

        // The notifier starts only when a signed-in user was found at launch.
        if (credentials != null) {
            // Starting notifier
            NotifierHolder.start(this);
        }

        ImBridgeHolder.bridge = ImUiProvider.INSTANCE;


        // VoIP init and the long-poll subscription run together on the pool. The subscription is
        // made whether or not VoIP is available, and nothing disposes it, so it stays active for
        // the life of the process.
        ThreadPools.lowPriorityScheduler.submit(new Runnable() {
            @Override public void run() {

        if (AppUtils.isVoipAvailable()) {
            VoipWrapper.INSTANCE.init();
        }
        // Forward VoIP signaling events received via long poll
        ImManager.getEngine().observeEvents()
                .ofType(OnBatchUpdateEvent.class)
                .subscribe(new Consumer() {
                    @Override
                    public final void accept(Object object) throws Exception {
                        // A batch can mix event types. Only VoIP signaling events are forwarded,
                        // in batch order, tagged with the "longpoll" source.
                        for(LpEvent lpEvent : ((OnBatchUpdateEvent) object).getModels()) {
                            if(lpEvent instanceof VoipSignalingLpEvent) {
                                VoipWrapper.INSTANCE.readVoipMsg(((VoipSignalingLpEvent) lpEvent).getPayload(), "longpoll");
                            }
                        }
                    }
                });
            }
        });



        // Track user text sizes changes
        TextSizeReporter.reportAsync(this, ThreadPools.lowPriorityScheduler);
    }


    /**
     * Runs right after the base context is attached and before onCreate, so startup code can load
     * classes from secondary dex files.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * Image and web-page caches are cleared before the framework handler runs, and a low-memory
     * event is recorded afterwards.
     */
    @Override public void onLowMemory() {
        ImageLoader.clearMemory();
        WebPagePreloader.INSTANCE.clearAll();

        super.onLowMemory();

        VkTracker.instance.logEvent("CRUCIAL.PERFORMANCE.LOW_MEMORY");
    }





    /**
     * The image loader gets the raw trim level and decides what to drop; the web-page cache is
     * cleared only in onLowMemory.
     */
    @Override public void onTrimMemory(int level) {
        ImageLoader.trimMemory(level);
        super.onTrimMemory(level);
    }



    /**
     * Sets the stickers bridge on the calling thread. Then, on the pool, it builds a dedicated
     * HTTP client that uses the emoji manager's cache, registers it under CLIENT_EMOJI, and routes
     * the manager's requests through it. The call factory looks the client up on each request, so
     * a later setClient for that type takes effect. When load() emits, the emoji source is taken
     * from ActivityLifecycleHelper.
     */
    private void initEmoji(final Context context) {
        StickersBridgeProvider.bridge = StickersBridgeImpl.INSTANCE;

        final Network.ClientType type = Network.ClientType.CLIENT_EMOJI;
        ThreadPools.lowPriorityScheduler.execute(new Runnable() {
            @Override public final void run() {
                EmojiManager manager = EmojiManager.getInstance(context);

                OkHttpClient.Builder builder = Network.getInstance().createBuilder(type);
                Network.getInstance().setClient(type, builder.cache(manager.getCache()));

                manager.setCallFactory(new Call.Factory() {
                    @Override public final Call newCall(Request request) {
                        return Network.getInstance().getClient(type).newCall(request);
                    }
                }).load().subscribe(new Consumer() {
                    @Override public final void accept(@NonNull Object object) throws Exception {
                        EmojiManager.initSource(ActivityLifecycleHelper.getEmojiSource());
                    }
                });
            }
        });
    }



}

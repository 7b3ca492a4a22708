/*
 * Runs the IM side effects tied to the message engine between start and stop. start takes the
 * engine from ImManager, sends every engine event to an ImEventConsumer built around this notifier
 * on the main thread, and listens for profile-update broadcasts. stop undoes each of these and
 * releases the sound pool. The package-visible methods dismiss notifications, refresh friends'
 * online codes and record sync time. On new messages, the ids go to NotificationsManager, and a
 * short sound plays when the settings and the dialog allow it. Engine queries run through RxJava,
 * and their subscriptions are collected so that stop can cancel any that are still pending.
 */
package sova.x.im.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseArray;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.util.AppContextHolder;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.CheckCachedDialogsCmd;
import com.vk.im.engine.commands.dialogs.DialogsLoadParams;
import com.vk.im.engine.commands.dialogs.GetDialogCmd;
import com.vk.im.engine.commands.messages.GetMessagesCmd;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.engine.event.OnHistoryCorruptionDetectedEvent;
import com.vk.im.engine.internal.causation.Causation;
import com.vk.im.engine.models.EntityIntMap;
import com.vk.im.engine.models.EntityValue;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.users.User;
import com.vk.im.engine.utils.collection.IntCollection;
import com.vk.pushes.dispatch.MessageNotifier;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import sova.x.NotificationUtils;
import sova.x.PrefsStore;
import sova.x.R;
import sova.x.VKApplication;
import sova.x.auth.VKAuth;
import sova.x.data.Friends;
import sova.im.DialogNotifications;
import sova.im.ImManager;
import sova.x.im.notifications.NotificationsManager;
import sova.app.utils.L;

/**
 * Слушает IM Engine на события приходы/прочтения сообщений и обновляет соотвествующие компоненты:
 * всплывающие уведомления
 * друзья онлайн/оффлайн
 */
public class ImNotifier {
	private static final String TAG = "b";

	/**
	 * Used to register and unregister the profile receiver and to build the prefs store.
	 */
	private Context context;
	/* package */ ImEngine engine;
	private PrefsStore dialogCache;

	/**
	 * engineDisposables holds the sound-decision lookups and cacheDisposables holds the cache
	 * checks. Both are recreated on every start, because a disposed composite would at once
	 * dispose anything added to it later.
	 */
	private CompositeDisposable engineDisposables;
	private CompositeDisposable cacheDisposables;

	/**
	 * Subscription to the engine's event stream, disposed in stop.
	 */
	private Disposable profileDisposable;

	/**
	 * Makes repeated start or stop calls no-ops. The profile receiver also checks it before it
	 * uses the engine.
	 */
	private boolean started;

    /**
     * Created on the first sound that plays and released in stop.
     */
    SoundPool soundPool;
    /**
     * Despite its name, it holds the sample id returned by SoundPool.load, which later plays
     * reuse.
     */
    int soundStreamId;

	public ImNotifier(Context context) {
		this.context = context;
		this.started = false;

		this.engine = null;
		this.dialogCache = null;

		this.engineDisposables = null;
		this.cacheDisposables = null;

		this.profileDisposable = null;

        soundStreamId = 0;
        soundPool = null;
	}

	public final void start() {
		if (started) {
			return;
		}

		started = true;
		engine = ImManager.getEngine();
		dialogCache = new PrefsStore(context);

		engineDisposables = new CompositeDisposable();
		cacheDisposables = new CompositeDisposable();

		profileDisposable = engine.observeEvents()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ImEventConsumer(this));

		// Only broadcasters that hold the named permission reach this receiver. Unregistering a
		// receiver that was never registered throws, which is one reason stop returns early when
		// not started.
		context.registerReceiver(profileReceiver, new IntentFilter("com.vkontakte.android.ACTION_PROFILE_UPDATED"), "sova.x.permission.ACCESS_DATA", null);
	}

	public final void stop() {
		if (!started) {
			return;
		}

        // Clearing the pool means the first sound after a restart loads the sample again.
        soundStreamId = 0;
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
		// Cancels dialog or message lookups and cache checks still in flight, so their callbacks
		// don't run after stop.
		engineDisposables.dispose();
		cacheDisposables.dispose();

		profileDisposable.dispose();

		started = false;
		engine = null;

		context.unregisterReceiver(profileReceiver);
	}

	/* package */
	static void clearAuth() {
		VKAuth.logout("im_auth_revoked");
	}

	/* package */ final void checkCachedDialogs() {
		CheckCachedDialogsCmd cmd = new CheckCachedDialogsCmd(Source.CACHE);
		Disposable disposable = engine.executeRx(this, cmd)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BiConsumer<EntityValue<Integer>, Throwable>() {
					@Override
                    public void accept(EntityValue<Integer> dialogIdValue, Throwable error) throws Exception {
						if (error != null) {
							Log.e(TAG, "", error);
							return;
						}
						if (!dialogIdValue.isEmpty()) {
							int dialogId = dialogIdValue.getValue();
							dismissNotification(dialogId);
						}
                    }
				});
		cacheDisposables.add(disposable);
	}

	/* package */ final void markSyncTime() {
		// Stores the current wall-clock time as the latest background IM sync time.
		dialogCache.setLatestImBgSyncTime(System.currentTimeMillis());
	}

	/* package */
	static void resetFriends() {
		Friends.clearOnlineStatus();
	}

    /* package */
    static void dismissNotification(int dialogId) {
		// Removes the whole dialog's notification through MessageNotifier, whereas
		// dismissNotificationFor cancels one message through NotificationsManager.
		MessageNotifier.INSTANCE.dismissMessage(AppContextHolder.appContext, dialogId);
    }

    /* package */
	static void dismissNotificationFor(int dialogId, int msgId) {
		NotificationsManager.INSTANCE.cancelMessage(dialogId, msgId);
	}


    /* package */ final void onNewMessages(final int dialogId, final IntCollection msgIds) {
        NotificationsManager.INSTANCE.showNewMessages(dialogId, msgIds);

        if (DialogNotifications.isEnabled(dialogId)) {
            NotificationUtils.Type notificationsType;
            // chat peer ids start at 2000000000
            if (dialogId >= 2000000000) {
                notificationsType = NotificationUtils.Type.ChatMessages;
            } else {
                notificationsType = NotificationUtils.Type.PrivateMessages;
            }

            if (NotificationUtils.isEnabled(AppContextHolder.appContext, notificationsType)
                && NotificationUtils.isSoundEnabled(AppContextHolder.appContext, notificationsType)
            ) {
                GetDialogCmd dialogCmd = new GetDialogCmd(new DialogsLoadParams(dialogId, Source.CACHE));
                GetMessagesCmd msgCmd = new GetMessagesCmd(msgIds);
                Single<EntityIntMap<Dialog>> dialogs = engine.executeRx(this, dialogCmd);
                Single<EntityIntMap<Msg>> msgs = engine.executeRx(this, msgCmd);

                // Captured so that the zip function, which runs on the IM executor, never reads
                // the field that stop sets to null.
                final ImEngine currentEngine = engine;
                Disposable soundDisposable = Single.zip(dialogs, msgs, new BiFunction<EntityIntMap<Dialog>, EntityIntMap<Msg>, Boolean>() {

                    @Override
                    public final Boolean apply(EntityIntMap<Dialog> dMap, EntityIntMap<Msg> mMap) throws Exception {
                        // A dialog missing from cache leaves soundsNotMuted false, so no sound
                        // plays.
                        Dialog dialog = dMap.getValue(dialogId);

                        boolean soundsNotMuted = false;
                        if (dialog != null) {
                            soundsNotMuted = dialog.isNotificationsEnabled(System.currentTimeMillis()) && dialog.getNotificationsIsUseSound();
                        }

                        // A sound needs at least one cached message not sent by the current
                        // member. A batch made up only of the member's own messages stays silent.
                        boolean isIncoming = false;
                        for (int i = 0; i < mMap.cached.size(); ++i) {
                            Msg msg = mMap.cached.valueAt(i);
                            if (msg.isNotFrom(currentEngine.getMember())) {
                                isIncoming = true;
                                break;
                            }
                        }

                        return soundsNotMuted && isIncoming;
                    }

                })
                        .subscribeOn(ImExecutors.INSTANCE.getScheduler())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean shouldPlaySound) throws Exception {
                                // Runs on the main thread after the zipped lookup has finished on
                                // the IM scheduler.
                                if (shouldPlaySound) {
                                    // The first sound creates the pool and loads the sample, and
                                    // the load-complete listener plays it, so this call is heard
                                    // only once loading ends. Later calls replay the loaded sample
                                    // directly.
                                    if (soundPool == null) {
                                        soundPool = new SoundPool(1, 5, 0);
                                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                            @Override
                                            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                                                pool.play(sampleId, 0.5F, 0.5F, 0, 0, 1.0F);
                                            }
                                        });
                                        soundStreamId = soundPool.load(VKApplication.appContext, R.raw.message, 1);
                                    } else {
                                        soundPool.play(soundStreamId, 0.5F, 0.5F, 0, 0, 1.0F);
                                    }
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                L.d(throwable);
                            }
                        });
                // Tracked so that stop cancels a lookup still in flight.
                engineDisposables.add(soundDisposable);
            }
        }
    }

	/* package */ static void syncFriends(SparseArray<User> friends) {
		// Maps each friend's online value to a code with OnlineStatusMapper and stores it in
		// Friends by user id. An empty array changes nothing.
		for (int i = 0; i < friends.size(); ++i) {
			int userId = friends.keyAt(i);
			int onlineCode = OnlineStatusMapper.getOnlineCode(friends.valueAt(i).getOnline());
			Friends.setOnlineStatus(userId, onlineCode);
		}
	}


	private final BroadcastReceiver profileReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// A missing uid reads as 0 and is ignored.
			int userId = intent.getIntExtra("uid", 0);

			if (0 == userId) {
				return;
			}

			// For a started notifier, the dialog for that user is fetched again from the network.
			if (started) {
                GetDialogCmd cmd = new GetDialogCmd(userId, Source.NETWORK);
				engine.submitCommand(cmd);
			}
		}
	};

    /**
     * When history corruption is detected, the engine's whole cache is cleared. If the event
     * carries a causation, its throwable goes to VkTracker. This needs a started notifier, because
     * it uses engine.
     */
    public final void onTrackedEvent(OnHistoryCorruptionDetectedEvent event) {
        engine.clearCache();
        Causation causationScope = event.getCausation();
        if(causationScope != null) {
            VkTracker.INSTANCE.logException(causationScope.getThrowable());
        }
    }
}

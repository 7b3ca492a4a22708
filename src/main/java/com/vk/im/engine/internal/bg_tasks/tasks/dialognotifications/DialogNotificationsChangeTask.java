/*
 * Holds one pending change of a dialog's push settings, sends it with SetSilenceModeCall and then
 * stores it as the dialog's confirmed settings. The builder fills the task's fields, and build()
 * refuses to return the task until every field was set and the dialog id passes IdValidator.
 * execute and onReject both end by clearing the dialog's local pending settings and dispatching
 * the dialog under TAG, so listeners are notified either way. Only a successful execute writes the
 * new PushSettings.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.dialognotifications;

import android.support.annotation.NonNull;

import com.vk.core.network.ServerTimeDiff;
import com.vk.im.api.ApiExecutor;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.internal.IdValidator;
import com.vk.im.engine.internal.WorkerTags;
import com.vk.im.engine.internal.api_commands.account.SetSilenceModeCall;
import com.vk.im.engine.internal.bg_tasks.BgTask;
import com.vk.im.engine.internal.storage.EngineStorage;
import com.vk.im.engine.models.conversations.PushSettings;

/**
 * Background task that sends the push notification settings of a dialog (use sound, disabled until)
 * and stores them locally.
 */
public class DialogNotificationsChangeTask extends BgTask {
    /**
     * Tag under which this task posts its dialog again, both after success and after rejection.
     */
    private static final Object TAG = DialogNotificationsChangeTask.class.getSimpleName();

    /**
     * Volatile fields, written through the builder and read by whichever thread runs the task.
     */
    private volatile int dialogId;

    /**
     * Time until push notifications of this conversation are disabled.
     * 0 is sent as 0, a negative value is sent as -1,
     * any other value is sent as the seconds left until that time.
     */
    private volatile long disabledUntil;
    private volatile boolean useSound;

    private DialogNotificationsChangeTask() {}

    public final int getDialogId() {
        return dialogId;
    }

    public final long getDisabledUntil() {
        return disabledUntil;
    }

    public final boolean isUseSound() {
        return useSound;
    }

    @Override
    @NonNull
    public final String getTaskType() {
        // The type is derived from the dialog id alone, so tasks for the same dialog share one
        // type.
        return WorkerTags.notificationsChangeTag(dialogId);
    }

    @Override
    public final void onReject(@NonNull EngineApi api, @NonNull Throwable error) {
        // Rejection clears the pending settings of the dialog to null and posts it, as the end of
        // execute does, but saves nothing.
        EngineStorage storage = api.getStorage();
        storage.getDialogsDelegate().getEntryDelegate()
                .setLocalPushSettings(dialogId, null);

        api.getCacheDispatcher()
                .dispatchDialog(TAG, dialogId);
    }

    @Override
    public final void execute(@NonNull EngineApi api) throws Exception {
        ApiExecutor apiExecutor = api.getApiConfig();
        EngineStorage storage = api.getStorage();

        long baseTime = ServerTimeDiff.INSTANCE.getLocalTime();
        long disableUntilPush = -1;
        // disabledUntil and the local time are in milliseconds, and the difference is divided by
        // 1000 into seconds. Example: disabledUntil 90,500 ms after baseTime gives 90 seconds. A
        // time already past is clamped to 0, which is then sent the same as a plain 0.
        if (disabledUntil < 0) {
            disableUntilPush = -1;
        } else if (disabledUntil == 0) {
            disableUntilPush = 0;
        } else {
            // seconds left until disabledUntil
            disableUntilPush = Math.max(0, (disabledUntil - baseTime)) / 1000;
        }

        // If this call throws, the lines below never run, so the stored settings stay as they
        // were.
        new SetSilenceModeCall.Builder()
                .setDeviceId(api.getUserId())
                .setPeerId(dialogId)
                .setDisableUntil(disableUntilPush)
                .setUseSound(useSound)
                .setAwaitNetwork(true)
                .build()
                .execute(apiExecutor);

        // Update storage and notify
        PushSettings pushSettings = new PushSettings(useSound, disabledUntil);
        // The confirmed settings keep the original disabledUntil timestamp, not the seconds value
        // that was sent.
        storage.getDialogsDelegate().getEntryDelegate()
                .setPushSettings(dialogId, pushSettings);
        storage.getDialogsDelegate().getEntryDelegate()
                .setLocalPushSettings(dialogId, null);

        api.getCacheDispatcher()
                .dispatchDialog(TAG, dialogId);
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DialogsNotificationsChangeBgTask{");
        sb.append("mDialogId=").append(dialogId);
        sb.append('}');
        return sb.toString();
    }

    public static final class DialogNotificationsChangeBuilder {
        private final DialogNotificationsChangeTask task = new DialogNotificationsChangeTask();

        private boolean dialogIdSet = false;
        private boolean disabledUntilSet = false;
        private boolean useSoundSet = false;

        public final DialogNotificationsChangeBuilder setDialogId(int dialogId) {
            task.dialogId = dialogId;
            dialogIdSet = true;
            return this;
        }

        public final DialogNotificationsChangeBuilder setDisabledUntil(long disabledUntil) {
            task.disabledUntil = disabledUntil;
            disabledUntilSet = true;
            return this;
        }

        public final DialogNotificationsChangeBuilder setUseSound(boolean useSound) {
            task.useSound = useSound;
            useSoundSet = true;
            return this;
        }

        /**
         * Every setter must have been called, even with a value such as false or 0. build returns
         * the same task instance each time, so setters called afterwards still change it.
         */
        public final DialogNotificationsChangeTask build() {
            if (!dialogIdSet) {
                throw new IllegalArgumentException("dialogId is not defined");
            }
            if (!IdValidator.isValidDialogId(task.dialogId)) {
                throw new IllegalArgumentException("Illegal dialogId value: " + task.dialogId);
            }
            if (!disabledUntilSet) {
                throw new IllegalArgumentException("disabledUntil is not defined");
            }
            if (!useSoundSet) {
                throw new IllegalArgumentException("useSound is not defined");
            }
            return task;
        }
    }

}

/*
 * Holds process-wide upload state: uploads are started by sending intents to
 * UploaderIntentService, which is expected to pass them back through onTaskStarted and
 * handleIntent. handleIntent runs a new task, or takes a failed one out of pendingTasks by id when
 * retried. Cancellation either stops the task that is running now or records the id so runTask
 * skips it later. currentTask is read and written under the instance lock so cancel calls from
 * other threads see a consistent task.
 */
package sova.x.upload;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import sova.app.utils.L;

public class UploadManager{
    private static UploadManager instance;

    private HashMap<Integer, UploadTask> pendingTasks = new HashMap<>();
    private ArrayList<Integer> cancelledIds = new ArrayList<>();
    private HashSet<Integer> runningIds = new HashSet<>();
    private UploadTask currentTask = null;

    /**
     * The cast binds before the division, so the millisecond time is truncated to 32 bits first
     * and then divided by 1000.
     */
    private volatile int counter = (int) System.currentTimeMillis() / 1000;

    /**
     * Lazily creates the single instance under the class lock on the first call; later calls
     * return it without locking.
     */
    public static UploadManager getInstance(){
        if (instance != null) {
            return instance;
        }
        synchronized (UploadManager.class) {
            if (instance == null) {
                instance = new UploadManager();
            }
        }
        return instance;
    }

    public static void enqueue(Context context, UploadTask ut) {
        Intent i = new Intent(context, UploaderIntentService.class);
        i.putExtra("task", ut);
        context.startService(i);
    }

    public static void retry(Context context, int uploadId) {
        Intent i = new Intent(context, UploaderIntentService.class);
        i.putExtra("retry", uploadId);
        context.startService(i);
    }

    /**
     * Post-increment returns the current counter and then advances it, so successive calls give
     * consecutive ids.
     */
    public static synchronized int nextId() {
        return UploadManager.getInstance().counter++;
    }

    public final synchronized void cancelCurrent() {
        if (currentTask != null) {
            currentTask.cancel2();
            currentTask.hideProgressNotification();
        }
    }

    /**
     * Only the task executing right now can be stopped directly; any other id is remembered so
     * runTask refuses it when its intent arrives.
     */
    public final synchronized void cancel(int uploadId) {
        if (currentTask != null && currentTask.getUploadId() == uploadId) {
            currentTask.cancel2();
        } else {
            cancelledIds.add(uploadId);
        }
    }

    /**
     * Only "task" intents are recorded; retry intents never enter runningIds.
     */
    protected final void onTaskStarted(Intent intent) {
        if (intent != null && intent.hasExtra("task")) {
            UploadTask ut = intent.getParcelableExtra("task");
            if (ut != null)
                runningIds.add(ut.getUploadId());
        }
    }

    /**
     * The intent must be non-null here, unlike in onTaskStarted.
     */
    protected final void handleIntent(Intent intent) {
        if (intent.hasExtra("task")) {
            UploadTask ut = intent.getParcelableExtra("task");

            if (ut != null) {
                runTask(ut);
                runningIds.remove(ut.getUploadId());
            }
        } else if (intent.hasExtra("retry")) {
            // A missing extra reads as 0. Removing the task means a retry runs once, unless it
            // fails again and is put back.
            int id = intent.getIntExtra("retry", 0);
            UploadTask task = pendingTasks.remove(id);

            if (task != null)
                runTask(task);
        }
    }

    private void runTask(UploadTask ut) {
        // The check and the assignment share one lock, so a concurrent cancel either finds the
        // task as current or has already marked it.
        synchronized (this) {
            if (cancelledIds.contains(ut.getUploadId()))
                return;

            currentTask = ut;
        }
        try {
            // Runs outside the lock so cancel and cancelCurrent can get in during a long upload.
            ut.execute();
        } catch (UploadException x) {
            // Failed uploads are kept so they can be retried later
            pendingTasks.put(ut.getUploadId(), ut);
        } catch (Throwable x) {
            // Errors other than UploadException are only logged; that task cannot be retried.
            L.warn(x, new Object[0]);
        }
        synchronized (this) {
            // Cleared so a later cancel for this id goes to cancelledIds instead of the finished
            // task.
            currentTask = null;
        }
    }
}

/*
 * Listens for upload broadcasts about one upload id and passes the outcome to a ResultListener.
 * register must be called before broadcasts can arrive. The receiver unregisters itself after a
 * done or failed broadcast, so each outcome is reported at most once. The listener can be swapped
 * or cleared at any time before that.
 */
package sova.x.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import sova.x.VKApplication;
import sova.x.attachments.Attachment;

public final class UploadReceiver {
    public interface ResultListener {
        void onDone(int uploadId, Attachment attachment);
        void onFailed();
    }
	
	private ResultListener listener = null;

	private final BroadcastReceiver receiver;
	
	public UploadReceiver(final int uploadId, ResultListener l){
		this.listener = l;
        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // A broadcast without an id reads as 0 and is handled only by a receiver created
                // for upload id 0.
                int id = intent.getIntExtra("id", 0);
                if (id != uploadId) {
                    return;
                }
                if ("com.vkontakte.android.UPLOAD_PROGRESS".equals(intent.getAction())) {
                    int done = intent.getIntExtra("done", 0);
                    int total = intent.getIntExtra("total", 0);
                } else if("com.vkontakte.android.UPLOAD_DONE".equals(intent.getAction())){
                    if ( listener != null){
                        Parcelable parcelable = intent.getParcelableExtra("result");
                        // An absent result, or one that is not an Attachment, is reported as a
                        // null attachment.
                        if (parcelable instanceof Attachment)
                            listener.onDone(id, (Attachment) parcelable);
                        else
                            listener.onDone(id, null);
                    }
                    // Unregistered even when no listener is set, so the receiver does not outlive
                    // its upload.
                    unregister();
                } else if("com.vkontakte.android.UPLOAD_FAILED".equals(intent.getAction())){
                    if ( listener != null){
                        Parcelable parcelable = intent.getParcelableExtra("result");

                        if (parcelable instanceof Attachment) {
                            listener.onFailed();
                        } else
                            listener.onFailed();
                    }
                    unregister();
                }
            }
		};
	}

    /**
     * With a null listener, done and failed broadcasts only unregister the receiver.
     */
    public final void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public final void register() {
        IntentFilter f = new IntentFilter();
        f.addAction("com.vkontakte.android.UPLOAD_PROGRESS");
        f.addAction("com.vkontakte.android.UPLOAD_STARTED");
        f.addAction("com.vkontakte.android.UPLOAD_DONE");
        f.addAction("com.vkontakte.android.UPLOAD_FAILED");
        // Passing a permission means only senders that hold it can deliver to this receiver. The
        // null handler runs onReceive on the main thread.
        VKApplication.appContext.registerReceiver(receiver, f, "sova.x.permission.ACCESS_DATA", null);
    }
	
	public final void unregister(){
		try{
			// Android throws if the receiver is not registered; swallowing that makes a second
			// unregister after the automatic one harmless.
			VKApplication.appContext.unregisterReceiver(receiver);
		}catch(Exception x){}
	}
}

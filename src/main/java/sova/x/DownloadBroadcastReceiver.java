/*
 * Finishes downloads started through DownloadUtils. On a download-complete broadcast it looks that
 * download up in DownloadManager by id. If the download succeeded and its id is in
 * DownloadUtils.pendingDownloads, the id is removed and the local URI goes to
 * DownloadUtils.handleCompletedDownload. Every Throwable is caught and logged, so a bad broadcast
 * cannot crash the receiver.
 */
package sova.x;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.vk.core.util.DownloadUtils;

import sova.x.audio.utils.ArtworkSize;
import sova.app.utils.L;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
    		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
    			DownloadManager.Query query = new DownloadManager.Query();
    			query.setFilterById(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
    			Cursor c = ArtworkSize.getDownloadManager(context).query(query);
    			try {
    			// The query filters by one id, so only the first row matters; an empty cursor is
    			// skipped.
    			if (c.moveToFirst()) {
    				long downloadID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
    				// Downloads missing from pendingDownloads are ignored, and removing the id
    				// first means a repeated broadcast is not handled twice.
    				if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL && DownloadUtils.pendingDownloads.contains(downloadID)) {
    					DownloadUtils.pendingDownloads.remove(downloadID);

   	    				DownloadUtils.handleCompletedDownload(context, c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
    				}
    			}
    			} finally {
    				// Closes the cursor even when handling throws.
    				c.close();
    			}
    		}
    	} catch (Throwable t) {
    		L.error(t, new Object[0]);
    	}
    }

}

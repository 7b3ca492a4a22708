/*
 * Shows a document attachment and handles taps on it. setData fills the title line and, when the
 * document has no URL, turns the view into a fixed-size, non-clickable tile. A tap opens GIFs in
 * the GIF viewer. Other http documents go to DocumentDownloader when a local path is set, or else
 * to the system DownloadManager's public Downloads folder. A long press on a GIF hands its URL to
 * an external viewer.
 */
package sova.x;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import sova.x.attachments.DocumentAttachment;
import sova.app.cache.CacheManager;
import sova.gifs.GifViewer;
import sova.app.utils.ActivityUtils;

public class DocAttachView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private DocumentAttachment attachment;
	
	/**
	 * Unlike the XML constructor, this one attaches no click or long-click listeners.
	 */
	public DocAttachView(Context context) {
	    super(context);
	}

	public DocAttachView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	public void setData(DocumentAttachment attachment) {
		this.attachment = attachment;
		// Here the match is case-sensitive, so only a GIF with the cache enabled gets a title with
		// no size.
		if ("gif".equals (attachment.extension) && CacheManager.isEnabled ()) {
			((TextView) findViewById(R.id.att_doc_title)).setText(attachment.extension.toUpperCase());
		} else {
			String size = FileSizeUtils.formatSize(attachment.size, getResources());
			String text;
			if (!TextUtils.isEmpty(attachment.extension)) {
				// For example, extension "pdf" gives "PDF, " followed by the formatted size; with
				// no extension, only the size is shown.
				text = attachment.extension.toUpperCase() + ", " + size;
			} else {
				text = size;
			}
			((TextView) findViewById(R.id.att_doc_title)).setText(text);
		}
		if (TextUtils.isEmpty(attachment.url)) {
			setOnClickListener(null);
			setOnLongClickListener(null);
			setBackgroundColor(Color.WHITE);
			// Sizes the first child to 150 converted by toPx in both dimensions.
			getChildAt(0).setLayoutParams(new LayoutParams(FileSizeUtils.toPx(150.0F), FileSizeUtils.toPx(150.0F)));
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reads attachment, so setData must run before the first measure. Without a local path,
		// the view takes the full width the parent offers.
		if (TextUtils.isEmpty(attachment.localPath)) {
			int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(desiredWidth, getMeasuredHeight());
		}
	}

	@Override
	public void onClick(View v) {
        if (attachment != null && attachment.extension != null && attachment.extension.equalsIgnoreCase("gif")) {
            GifViewer.open(ActivityUtils.getActivity(v.getContext()), attachment);
        } else if (attachment != null && attachment.url.startsWith("http")) {
            if (!TextUtils.isEmpty(attachment.localPath)) {
                new DocumentDownloader(ActivityUtils.getActivity(getContext()), attachment.url, attachment.fileName).start();
            } else {
                Uri uri = Uri.parse(attachment.url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // The saved file takes the URL's last path segment as its name.
                request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment())));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.allowScanningByMediaScanner();
                ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            }
        }
	}

	@Override
	public boolean onLongClick(View v) {
		if (attachment != null && attachment.extension != null && attachment.extension.equalsIgnoreCase("gif")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.url));
			getContext().startActivity(intent);
			return true;
		}
		// Returning false leaves non-GIF long presses to other handlers.
		return false;
	}
}

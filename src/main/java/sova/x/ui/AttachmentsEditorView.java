package sova.x.ui;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import com.vk.poll.adapters.AttachPollViewHolder;

import sova.x.Density;
import sova.x.R;
import sova.x.attachments.Attachment;
import sova.x.attachments.PendingPhotoAttachment;
import sova.x.attachments.PollAttachment;

/**
 * The attachments of a post being written, one row each with a remove button. A removal by the user
 * and every change of the count are reported to the callback.
 */
public class AttachmentsEditorView extends LinearLayout {

	/** The editor behind the view. */
	public interface AttachmentsEditorCallback {
		int getAttachmentCount();

		/** The user removed an attachment: the post's content changed. */
		void notifyAllChanged();

		/** An attachment was added. */
		void notifyAttachmentsUpdated();

		/** The list was filled again (initialize). */
		void notifyAttachmentsRefreshed();

		void notifyCountChanged();
	}

	private final ArrayList<Attachment> attachments = new ArrayList<>();
	private AttachmentsEditorCallback callback;
	private Fragment resultFragment;
	private View.OnClickListener pollClickListener;
	private boolean postingMode;
	private int attachmentState;

	public AttachmentsEditorView(Context context) {
		super(context);
	}

	public AttachmentsEditorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(AttachmentsEditorCallback callback) {
		this.callback = callback;
	}

	public void setResultFragment(Fragment fragment) {
		this.resultFragment = fragment;
	}

	public void setPollAttachmentClickListener(View.OnClickListener listener) {
		this.pollClickListener = listener;
	}

	public boolean getPostingMode() {
		return postingMode;
	}

	public void setPostingMode(boolean postingMode) {
		this.postingMode = postingMode;
	}

	public int getAttachmentState() {
		return attachmentState;
	}

	public void setAttachmentState(int attachmentState) {
		this.attachmentState = attachmentState;
	}

	/** Builds the rows again for the attachments the view holds. */
	public void initialize() {
		setOrientation(VERTICAL);
		removeAllViews();
		for (Attachment attachment : attachments) {
			addView(createRow(attachment));
		}
		if (callback != null) callback.notifyAttachmentsRefreshed();
	}

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
		addView(createRow(attachment));
		if (callback != null) {
			callback.notifyAttachmentsUpdated();
			callback.notifyCountChanged();
		}
	}

	public void removeAttachment(Attachment attachment) {
		int index = attachments.indexOf(attachment);
		if (index < 0) return;
		attachments.remove(index);
		removeViewAt(index);
		if (callback != null) callback.notifyCountChanged();
	}

	public List<Attachment> getAll() {
		return new ArrayList<>(attachments);
	}

	public boolean hasAttachments() {
		return !attachments.isEmpty();
	}

	private View createRow(final Attachment attachment) {
		FrameLayout row = new FrameLayout(getContext());
		if (attachment instanceof PendingPhotoAttachment) {
			// a picture of the device shows as a thumb (its view takes the size given) until it is uploaded at publish
			((PendingPhotoAttachment) attachment).setSize(Density.dp(96), Density.dp(96), false, false);
		}
		// a poll shows its question and answers through the poll's holder
		View content = attachment instanceof PollAttachment ? pollView(row, (PollAttachment) attachment) : attachment.createView(getContext());
		if (content != null) {
			row.addView(content);
		}
		if (attachment instanceof PollAttachment && pollClickListener != null) {
			row.setOnClickListener(pollClickListener);
		}
		ImageView remove = new ImageView(getContext());
		remove.setImageResource(R.drawable.picker_ic_close_24);
		remove.setContentDescription(getContext().getString(R.string.delete));
		remove.setOnClickListener(v -> {
			removeAttachment(attachment);
			if (callback != null) callback.notifyAllChanged();
		});
		row.addView(remove, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.END | android.view.Gravity.TOP));
		return row;
	}

	private static View pollView(FrameLayout row, PollAttachment poll) {
		AttachPollViewHolder holder = new AttachPollViewHolder(row);
		holder.setItem(poll);
		return holder.itemView;
	}
}

/*
 * Placeholder row for a deleted comment, with restore, report and block buttons. bind decides
 * which buttons show from whether the author is the signed-in user and whether the listener allows
 * blocking. It lays the buttons out in a row or a column and turns report and block into disabled
 * status labels once used. Taps are routed by view id to the listener.
 */
package sova.x.ui.comments;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;

import sova.x.CommentItem;
import sova.x.R;
import sova.x.auth.AuthSession;

public final class DeletedCommentHolder<T extends CommentItem> extends EntityHolder implements View.OnClickListener {

    public interface DeletedCommentListener<T extends CommentItem> {
	void onRestoreClick(int id);
	void onReportClick(T comment);
	void onBlockClick(T comment);
	/**
	 * When false, the block button never shows.
	 */
	boolean isBlockable();
    }
    
    @NonNull
    private final DeletedCommentListener<T> listener;
    
    private TextView  restoreButton;
    private TextView  blockButton;
    private TextView  reportButton;
    
    
    public DeletedCommentHolder(ViewGroup parent, @NonNull DeletedCommentListener<T> listener) {
	super(R.layout.deleted_comment, parent);
	
	this.listener = listener;
	
	restoreButton = (TextView) findView(R.id.comment_restore_btn);
	restoreButton.setOnClickListener(this);
	
	blockButton = (TextView) findView(R.id.comment_block_btn);
	blockButton.setOnClickListener(this);
	
	reportButton = (TextView) findView(R.id.comment_report_btn);
	reportButton.setOnClickListener(this);
    }

    @Override
    public final void bind(Object item) {
	T comment = (T) item;
	// True when someone other than the signed-in user wrote the comment; only then is the report
	// button shown.
	boolean foreign = !AuthSession.isCurrentUser(comment.getUid());
	// Blocking also needs a positive uid. The next line puts the buttons in a row on tablets or
	// when only restore can show, and stacks them vertically otherwise.
	boolean blockable = listener.isBlockable() && comment.getUid() > 0 && !AuthSession.isCurrentUser(comment.getUid());
	
	((LinearLayout)itemView).setOrientation(Screen.isTablet(itemView.getContext()) || !(foreign || blockable) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	
	// GONE rather than INVISIBLE, so hidden buttons take no room in the row or column.
	blockButton.setVisibility(blockable ? View.VISIBLE : View.GONE);
	reportButton.setVisibility(foreign ? View.VISIBLE : View.GONE);
	
	// Once reported, restore is hidden and the report button becomes a disabled "sent" label.
	if (comment.isReported()) {
	    restoreButton.setVisibility(View.GONE);
	    reportButton.setEnabled(false);
	    reportButton.setText(R.string.report_sent);
	} else {
	    restoreButton.setVisibility(View.VISIBLE);
	    reportButton.setEnabled(true);
	    reportButton.setText(R.string.report_content);
	}
	
	// A blocked author leaves a disabled status label in place of the block action.
	if (comment.isBlocked()) {
	    blockButton.setEnabled(false);
	    blockButton.setText(R.string.user_blocked);
	} else {
	    blockButton.setEnabled(true);
	    blockButton.setText(R.string.block_user_long);
	}
    }
    
    @Override
    public final void onClick(View v) {
	switch(v.getId())
	{
	    case R.id.comment_restore_btn:
		// Restore needs only the comment id, while block and report get the whole comment.
		listener.onRestoreClick(((CommentItem) getItem()).getId());
		break;
	    case R.id.comment_block_btn:
		((DeletedCommentListener) listener).onBlockClick((CommentItem) getItem());
		break;
	    case R.id.comment_report_btn:
		((DeletedCommentListener) listener).onReportClick((CommentItem) getItem());
		break;
	}
    }
}

/*
 * Row for one comment. The constructor reads the font-size preference and routes taps on the
 * avatar, likes counter and reply button to this holder. bind fills the avatar, text, name with an
 * optional verification badge, time or reply line, like state and attachments. Like and reply
 * taps, and a tap on the row itself, go to the CommentListener with the bound comment, while the
 * avatar opens the author's profile. The sticker listener hears each bound comment id and any
 * animated sticker view among the attachments.
 */
package sova.x.ui.comments;

import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.common.utils.VerifyInfoHelper;
import com.vk.core.drawable.TintedDrawable;
import com.vk.core.util.Screen;
import com.vk.dto.common.VerifyInfo;
import com.vk.imageloader.view.VKImageView;
import com.vk.profile.base.BaseProfileFragment;
import com.vk.stickers.StickerListener;
import com.vk.stickers.views.animation.StickerAnimationView;

import java.util.ArrayList;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.AttachmentViewBuilder;
import sova.x.CommentItem;
import sova.x.R;
import sova.x.TimeUtils;
import sova.x.ViewUtils;
import sova.x.attachments.Attachment;
import sova.x.attachments.AttachmentBinder;
import sova.x.attachments.StickerAttachment;
import sova.x.ui.drawables.CenteredImageSpan;

public final class CommentHolder<T extends CommentItem> extends EntityHolder implements View.OnClickListener, UsableRecyclerView.Clickable {
    
    @NonNull
    private final CommentListener<T> listener;
    private VKImageView photoView;
    private TextView textView;
    private TextView nameView;
    private TextView likesView;
    private TextView infoView;
    private ViewGroup attachContainer;
    private ImageView replyButton;
    
    /**
     * Notified with the comment id on every bind, and with each animated sticker view found among
     * the attachments.
     */
    private StickerListener stickerManager;
    
    public CommentHolder(ViewGroup parent, CommentListener<T> listener, StickerListener stickerManager) {
	super(R.layout.wall_comment, parent);
	
	this.listener = listener;
	this.stickerManager = stickerManager;
	
	photoView = (VKImageView) findView(R.id.poster_photo);
	photoView.setOnClickListener(this);
	
	// The preference is stored as a string, and each step adds 2sp to a 16sp base; e.g. "2" gives
	// 16 + 2*2 = 20sp, and the default "0" keeps 16sp.
	int fontSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(itemView.getContext()).getString("fontSize", "0"));
	textView = (TextView) findView(R.id.post_view);
	textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f + fontSize*2);
	
	nameView = (TextView) findView(R.id.poster_name_view);
	likesView = (TextView) findView(R.id.post_likes);
	likesView.setOnClickListener(this);
	
	infoView = (TextView) findView(R.id.post_info_view);
	
	attachContainer = (ViewGroup) findView(R.id.post_attach_container);
	
	replyButton = (ImageView) findView(R.id.comment_reply);
	replyButton.setOnClickListener(this);
    }
    
    public final CommentHolder<T> setReplyVisible(boolean visible) {
	ViewUtils.setVisibility(replyButton, visible ? View.VISIBLE : View.GONE);
	return this;
    }

    @Override
    public final void bind(Object item) {
	CommentItem comment = (CommentItem) item;	
	
	// A highlight runnable may be stored in this tag. Cancelling it and clearing the background
	// keeps a recycled row from showing another comment's highlight.
	if (itemView.getTag(R.id.tag_comment_highlight) != null) {
	    itemView.removeCallbacks(((Runnable)itemView.getTag(R.id.tag_comment_highlight)));
	}
	itemView.setBackgroundDrawable(null);
	
	photoView.load(comment.getPhoto());
	textView.setText(comment.getText());
	// Called on every bind, even for comments without stickers.
	stickerManager.onStickerLoaded(String.valueOf(comment.getId()));
	
	SpannableStringBuilder name = new SpannableStringBuilder(comment.getName());
	VerifyInfo verifyInfo = comment.getVerifyInfo();
	if (verifyInfo != null && verifyInfo.isNotable()) {
	    // Two non-breaking spaces are added, and the badge image span covers only the last one, so
	    // a space stays between the name and the badge.
	    name.append('\u00A0');
	    name.append('\u00A0');
	    name.setSpan(new CenteredImageSpan(VerifyInfoHelper.Companion.getDrawable(verifyInfo, itemView.getContext())), name.length() - 1, name.length(), 0);
	}
	nameView.setText(name);
	
	if (comment.getReplyTo() != null) {
	    // A reply shows both the time and the reply target through a format string. The second
	    // formatTime argument is true on narrow screens.
	    infoView.setText(getFormattedString(R.string.comments_reply_format, new Object[]{TimeUtils.formatTime(comment.getTime(), !isWideScreen()), comment.getReplyTo()}));
	} else {
	    infoView.setText(TimeUtils.formatTime(comment.getTime(), !isWideScreen()));
	}
	// Empty text hides the view instead of leaving an empty gap.
	textView.setVisibility(comment.getText().length() > 0 ? View.VISIBLE : View.GONE);

	likesView.setCompoundDrawablesWithIntrinsicBounds(
	    new TintedDrawable(getResources2().getDrawable(R.drawable.ic_like_outline_16_xml), getResources2().getColorStateList(R.color.post_counters_icon)),
	    null, null, null);
	likesView.setSelected(comment.isLiked());
	// A zero count shows no number, only the icon.
	likesView.setText(comment.getLikes() > 0 ? (comment.getLikes() + "") : "");
	
	// Views from the previous bind are dropped before the attachments are inflated again.
	attachContainer.removeAllViews();
	
	if (comment.getAttachments().size() > 0) {
	    attachContainer.setVisibility(View.VISIBLE);
	    AttachmentViewBuilder.inflateAttachments(attachContainer, comment.getAttachments(), null, attachContainer.getWidth());
	    
	    ArrayList<Attachment> attachments = comment.getAttachments();
	    
	    // Child view k of the container is taken as the view for attachment k, matching the
	    // inflation just above.
	    for(int k = 0; k < attachments.size(); k++)
	    {
		Attachment attachment = attachments.get(k);
		
		if(attachment instanceof AttachmentBinder)
		{
		    ((AttachmentBinder) attachment).bindView(attachContainer.getChildAt(k));
		}
		
		// Sticker attachments get the comment listener, which is also a sticker callback.
		if(attachment instanceof StickerAttachment)
		{
		    ((StickerAttachment) attachment).setListener(listener);
		    
		    if(attachContainer.getChildAt(k) instanceof StickerAnimationView)
		    {
			stickerManager.onStickerAnimationLoaded(String.valueOf(comment.getId()), (StickerAnimationView) attachContainer.getChildAt(k));
		    }
		}
	    }
	    
	} else {
	    attachContainer.setVisibility(View.GONE);
	}
    }    

    /**
     * Wide means a tablet or a display wider than it is tall; e.g. 1920x1080 pixels counts,
     * 1080x1920 does not.
     */
    private boolean isWideScreen() {
	return Screen.isTablet(itemView.getContext()) || getResources2().getDisplayMetrics().widthPixels > getResources2().getDisplayMetrics().heightPixels;
    }
    
    /**
     * A tap on the row itself is reported as a swipe action.
     */
    @Override
    public final void onClick() {
	((CommentListener) listener).onSwipeAction((CommentItem) getItem());
    }

    @Override
    public final void onClick(View v) {
	switch(v.getId()) {
	    case R.id.post_likes:
		((CommentListener) listener).onLikeClick((CommentItem) getItem());
		break;
	    case R.id.comment_reply:
		((CommentListener) listener).onReplyClick((CommentItem) getItem());
		break;
	    case R.id.poster_photo:
		// Opens the author's profile from the comment's user id.
		new BaseProfileFragment.ProfileArgs(((CommentItem) getItem()).getUid()).open(itemView.getContext());
		break;
	}
    }
    
    /**
     * Callbacks for comment rows. Because it also extends the sticker callback, it can be handed
     * straight to sticker attachments.
     */
    public interface CommentListener<T extends CommentItem> extends StickerAttachment.OnStickerListener {
	void onSwipeAction(T comment);
	void onLikeClick(T comment);
	void onReplyClick(T comment);
    }
}

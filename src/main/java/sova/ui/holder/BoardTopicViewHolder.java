/*
 * Binds one board topic to a list row and routes taps on it to an optional Listener. The row shows
 * the title, the post count with closed/fixed status, and the latest post's author, avatar, text
 * and time. A plain row tap reports the topic with lastComment false, and a tap on the
 * last_comment view reports it with true. A long press only asks the listener whether actions are
 * allowed. The constructor looks up every view that bind writes to, so it must run before any
 * bind.
 */
package sova.ui.holder;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.TimeUtils;
import sova.api.BoardTopic;

public final class BoardTopicViewHolder extends BaseHolder
		implements View.OnClickListener, UsableRecyclerView.Clickable, UsableRecyclerView.LongClickable
{
	/**
	 * Callbacks for topic rows: onTopicAction receives the tapped topic, with lastComment true
	 * only for taps on the last_comment view.
	 */
	public interface Listener
	{
		void onTopicAction(final BoardTopic topic, final boolean lastComment);
		boolean isTopicActionAllowed(final BoardTopic topic);
	}

	VKImageView avatar;
	TextView titleView, infoView, lastAuthorView, lastTextView, lastUpdatedView;
	/**
	 * A null listener turns every action into a no-op and makes onLongClick() return false.
	 */
	@Nullable final Listener listener;

	@Override
	public final void bind(final Object item)
	{
		final BoardTopic topic = (BoardTopic) item;
		// With no last author the image controller is set to null instead of loading a photo, and
		// the author name below is set to null as well.
		if(topic.lastAuthor != null)
			avatar.load(topic.lastAuthor.photo);
		else
			avatar.setController(null);
		titleView.setText(topic.title);

		// numComments both selects the plural form and fills the format argument.
		String info = itemView.getContext().getResources().getQuantityString(R.plurals.topic_posts, topic.numComments, topic.numComments);
		// flag 1: closed, flag 2: fixed
		if((topic.flags & 1) > 0 && (topic.flags & 2) > 0)
			info += ", " + itemView.getContext().getResources().getString(R.string.topic_info_fixed_closed);
		else if((topic.flags & 1) > 0)
			info += ", " + itemView.getContext().getResources().getString(R.string.topic_info_closed);
		else if((topic.flags & 2) > 0)
			info += ", " + itemView.getContext().getResources().getString(R.string.topic_info_fixed);
		infoView.setText(info);

		lastAuthorView.setText(topic.lastAuthor != null ? topic.lastAuthor.fullName : null);
		lastTextView.setText(topic.lastText);
		lastUpdatedView.setText(TimeUtils.formatTime(topic.updated, itemView.getContext().getResources()));
	}

	/**
	 * Returns true only when a listener exists and allows actions on the bound topic; no action is
	 * triggered here.
	 */
	@Override
	public final boolean onLongClick()
	{
		return listener != null && listener.isTopicActionAllowed((BoardTopic)getItem());
	}

	@Override
	public final void onClick(final View v)
	{
		// Only last_comment is registered with this listener in the constructor, so any other id
		// falls through the switch without effect.
		switch(v.getId())
		{
			case R.id.last_comment:
				if(listener != null)
					listener.onTopicAction((BoardTopic)getItem(), true);
				break;
		}
	}

	/**
	 * Whole-row click from UsableRecyclerView.Clickable; it reports the topic with lastComment
	 * false.
	 */
	@Override
	public final void onClick()
	{
		if(listener != null)
			listener.onTopicAction((BoardTopic)getItem(), false);
	}

	public BoardTopicViewHolder(final Context context, @Nullable final Listener listener)
	{
		super(R.layout.board_topic_row, context);
		this.listener = listener;
		avatar = (VKImageView) findView(R.id.board_topic_photo);
		titleView = (TextView) findView(R.id.board_topic_title);
		infoView = (TextView) findView(R.id.board_topic_info);
		lastAuthorView = (TextView) findView(R.id.board_topic_l_name);
		lastTextView = (TextView) findView(R.id.board_topic_l_text);
		lastUpdatedView = (TextView) findView(R.id.board_topic_l_updated);
		findView(R.id.last_comment).setOnClickListener(this);
	}
}

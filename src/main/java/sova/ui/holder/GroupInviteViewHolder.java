/*
 * Binds a group invitation to a row showing the group photo, a name with an optional verified
 * icon, the follower count, who sent the invite, and accept/decline buttons. Once a decision is
 * recorded on the item, the buttons are replaced by a result message. Row taps report the group
 * through the item-click callback, and the two buttons report the item, the choice and the adapter
 * position through the action callback. Callbacks are set after construction through setCallbacks
 * and may stay null, in which case taps do nothing. The follower text and the verified title are
 * computed once and stored on the bound item for later binds.
 */
package sova.ui.holder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.common.utils.VerifyInfoHelper;
import com.vk.imageloader.view.VKImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import sova.x.R;
import sova.api.Group;
import sova.api.GroupResult;
import sova.x.callbacks.AcceptListener;
import sova.x.callbacks.ItemClickListener;
import sova.x.ui.drawables.CenteredImageSpan;

public final class GroupInviteViewHolder extends BaseHolder implements View.OnClickListener
{
	/**
	 * US-locale formatter whose grouping separator is changed to a space in the static block, so
	 * 1234567 formats as "1 234 567". It is shared by every instance of this holder.
	 */
	private static final DecimalFormat countFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);

	static
	{
		final DecimalFormatSymbols symbols = countFormat.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		countFormat.setDecimalFormatSymbols(symbols);
	}

	private final TextView titleView;
	private final TextView subtitleView;
	private final TextView infoView;
	private final TextView messageView;
	private final TextView positiveButton;
	private final TextView negativeButton;

	private final VKImageView photoView;

	@Nullable
	private ItemClickListener<Group> clickCallback;
	@Nullable
	private AcceptListener<GroupResult, Boolean> actionCallback;

	@Override
	public final void bind(Object o)
	{
		GroupResult result = (GroupResult) o;
		if(result.group.membersText == null)
		{
			// The text is stored on the group, so the count is formatted only on the first bind of
			// that group object.
			result.group.membersText = getQuantityString2(R.plurals.groups_followers, result.group.membersCount, new Object[]{countFormat.format(result.group.membersCount)});
		}
		this.photoView.load(result.group.photo);
		this.titleView.setText(result.group.name);
		this.subtitleView.setText(result.group.membersText);
		int string;

		// A negative owner id selects the neutral invited_by string; otherwise isFemale() picks
		// the gendered variant.
		if(result.owner.getId() < 0)
			string = R.string.invited_by;
		else if(result.owner.isFemale())
			string = R.string.invited_by_f;
		else
			string = R.string.invited_by_m;

		this.infoView.setText(getFormattedString(string, new Object[]{result.owner.getFullName()}));

		// Group type 1 gets the group_inv_event_decide label on the accept button; every other
		// type gets group_inv_accept.
		this.positiveButton.setText(result.group.type == 1 ? R.string.group_inv_event_decide : R.string.group_inv_accept);

		if(result.group.verifyInfo.isVerified())
		{
			// The title is read from the result first and always stored back, so later binds reuse
			// the spanned text instead of rebuilding it.
			SpannableStringBuilder verifiedTitle = (SpannableStringBuilder) result.getCachedTitle();
			if(verifiedTitle == null)
			{
				// Two no-break spaces are appended and the icon span covers only the last one,
				// leaving a gap before the badge. For a name of length 3 the span runs from 4 to
				// 5.
				verifiedTitle = new SpannableStringBuilder(result.group.name);
				verifiedTitle.append('\u00a0');
				verifiedTitle.append('\u00a0');
				verifiedTitle.setSpan(new CenteredImageSpan(VerifyInfoHelper.Companion.getIcon(result.group.verifyInfo, itemView.getContext())), verifiedTitle.length() - 1, verifiedTitle.length(), 0);
			}
			result.setCachedTitle(verifiedTitle);
			titleView.setText(verifiedTitle);
		}
		else
			titleView.setText(result.group.name);

		// liked is a nullable Boolean: null keeps both buttons visible, while true or false hides
		// them and shows the accepted or declined message. Here 0 is View.VISIBLE and 8 is
		// View.GONE. The early return skips the reset to the undecided layout below.
		if(result.liked != null)
		{
			positiveButton.setVisibility(8);
			negativeButton.setVisibility(8);
			messageView.setVisibility(0);
			messageView.setText(result.liked ? R.string.friend_req_accepted : R.string.friend_req_declined);
			return;
		}
		// The undecided layout is restored explicitly because the row may be reused from an item
		// that showed a result message.
		positiveButton.setVisibility(0);
		negativeButton.setVisibility(0);
		messageView.setVisibility(8);
	}

	public GroupInviteViewHolder(@NonNull ViewGroup parent)
	{
		super(R.layout.groups_invite_item, parent);
		this.titleView = (TextView) this.findView(R.id.title);
		this.subtitleView = (TextView) this.findView(R.id.subtitle);
		this.infoView = (TextView) this.findView(R.id.info);
		this.photoView = (VKImageView) this.findView(R.id.photo);
		this.positiveButton = (TextView) this.findView(R.id.positive);
		this.negativeButton = (TextView) this.findView(R.id.negative);
		this.messageView = (TextView) this.findView(R.id.message);
		this.positiveButton.setOnClickListener(this);
		this.negativeButton.setOnClickListener(this);
		this.photoView.setPlaceholderImage(R.drawable.group_placeholder);
		itemView.setOnClickListener(this);
	}

	/**
	 * Returns this so the call can be chained onto the constructor; either callback may be null.
	 */
	public final GroupInviteViewHolder setCallbacks(@Nullable ItemClickListener<Group> clickCallback, @Nullable AcceptListener<GroupResult, Boolean> actionCallback)
	{
		this.clickCallback = clickCallback;
		this.actionCallback = actionCallback;
		return this;
	}

	/**
	 * Dispatches on the identity of the tapped view, matching the three views registered in the
	 * constructor. The boolean passed on is true for the positive button and false for the
	 * negative one.
	 */
	@Override
	public final void onClick(View v)
	{
		if(v == this.itemView)
		{
			if(this.clickCallback != null)
				this.clickCallback.onItemClick(((GroupResult) this.getItem()).group);
		}
		else if(v == this.positiveButton)
		{
			if(this.actionCallback != null)
				this.actionCallback.onItemAction(this.getItem(), true, this.getAdapterPosition());
		}
		else if(v == this.negativeButton)
		{
			if(this.actionCallback != null)
				this.actionCallback.onItemAction(this.getItem(), false, this.getAdapterPosition());
		}
	}


}

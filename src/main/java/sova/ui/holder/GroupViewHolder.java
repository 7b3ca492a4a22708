/*
 * Binds a Group to a list row showing its photo, a subtitle, an optional follower count, and a
 * title. The subtitle is the activity text plus an inline pay badge when hasVkPay is set. Verified
 * groups get a verified icon in the title. The follower text and the title are stored on the group
 * on first bind and reused afterwards, so rebinding the same object skips that formatting. A row
 * tap passes the bound group to the callback set through setClickCallback, if one was set.
 */
package sova.ui.holder;

import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.common.utils.VerifyInfoHelper;
import com.vk.core.util.ContextUtils;
import com.vk.imageloader.view.VKImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import sova.x.Density;
import sova.x.R;
import sova.api.Group;
import sova.x.callbacks.ItemClickListener;
import sova.x.ui.drawables.CenteredImageSpan;

public final class GroupViewHolder extends BaseHolder<Group> implements View.OnClickListener
{
	/**
	 * Same space-grouped US format as the invite holder, so 25000 becomes "25 000".
	 */
	private static final DecimalFormat countFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
	static {
		final DecimalFormatSymbols symbols = countFormat.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		countFormat.setDecimalFormatSymbols(symbols);
	}

	private TextView titleView, subtitleView;
	/**
	 * Marked nullable and checked in bind before use, so a row without an info view only skips the
	 * follower count.
	 */
	@Nullable private TextView infoView;
	private VKImageView photoView;
	@Nullable private ItemClickListener<Group> clickCallback;

	@Override
	public final void bind(final Group item)
	{
		final Group group = item;
		if(group.membersText == null)
			group.membersText = getQuantityString2(R.plurals.groups_followers, group.membersCount, new Object[]{countFormat.format(group.membersCount)});
		photoView.load(group.photo);

		// Rebuilt on every bind rather than cached; the badge span follows a " · " separator.
		final SpannableStringBuilder activity = new SpannableStringBuilder(group.activity);
		if(group.hasVkPay)
		{
			activity.append(" \u00b7 ");
			activity.append(ContextUtils.getDrawableSpan(itemView.getContext(), R.drawable.vk_pay_inline_badge_14));
		}
		subtitleView.setText(activity);
		if(infoView != null)
			infoView.setText(group.membersText);

		// The title is built once and cached on the group
		CharSequence title;
		// Verified titles get two no-break spaces with the icon span on the last one, so a name of
		// length 5 gets a span from 6 to 7. Both branches read the cache first, so whichever form
		// is cached first is the one later binds show.
		if(group.verifyInfo.isVerified())
		{
			title = (SpannableStringBuilder) group.getCachedTitle();
			if(title == null)
			{
				final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Density.formatText((CharSequence) group.name));
				title = spannableStringBuilder;
				spannableStringBuilder.append('\u00a0');
				spannableStringBuilder.append('\u00a0');
				spannableStringBuilder.setSpan(new CenteredImageSpan(VerifyInfoHelper.Companion.getIcon(group.verifyInfo, itemView.getContext())), spannableStringBuilder.length() - 1, spannableStringBuilder.length(), 0);
				group.setCachedTitle(title);
			}
		}
		else
		{
			title = group.getCachedTitle();
			if(title == null)
			{
				title = Density.formatText((CharSequence) group.name);
				group.setCachedTitle(title);
			}
		}
		this.titleView.setText(title);
	}

	public GroupViewHolder(final ViewGroup parent)
	{
		super(R.layout.group_item, parent.getContext());
		titleView = (TextView) findView(R.id.title);
		subtitleView = (TextView) findView(R.id.subtitle);
		infoView = (TextView) findView(R.id.info);
		photoView = (VKImageView) findView(R.id.photo);
		photoView.setPlaceholderImage(R.drawable.group_placeholder);
		itemView.setOnClickListener(this);
	}

	/**
	 * Returns this for chaining after construction; until it is called, row taps do nothing.
	 */
	public final GroupViewHolder setClickCallback(final ItemClickListener<Group> clickCallback)
	{
		this.clickCallback = clickCallback;
		return this;
	}

	@Override
	public final void onClick(final View v)
	{
		if(clickCallback != null)
			clickCallback.onItemClick(getItem());
	}
}

/*
 * Spinner adapter. The closed spinner shows an item's title, and each drop-down row shows a tinted
 * icon and a check mark on the position given to setSelected. Checkable items also show a switch
 * with a subtitle. Checkable rows get a divider background and vertical padding; plain rows get
 * top or bottom padding depending on their neighbours. Taps on a row's text or switch are routed
 * to the list's item click listener, so either one selects the row.
 */
package sova.x.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vk.core.drawable.TintedDrawable;
import com.vk.core.ui.Font;

import sova.x.R;
import sova.x.TitledItem;

public final class NewsSpinnerAdapter extends ArrayAdapter<NewsSpinnerAdapter.SpinnerItem>
{
	/**
	 * Set by setSelected and used only to check the matching drop-down row; it doesn't change the
	 * spinner's own selection.
	 */
	private int selectedPosition;

	public NewsSpinnerAdapter(Context context)
	{
		super(context, R.layout.appkit_spinner_view, android.R.id.text1);
		selectedPosition = 0;
		setDropDownViewResource(R.layout.news_dropdown_view);
	}

	public final void setSelected(int position)
	{
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public final View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
	{
		// Recycled rows carry their holder as the view tag, which DropDownHolder sets, so
		// convertView has to come from this method.
		final DropDownHolder holder = convertView == null ? new DropDownHolder(parent) : (DropDownHolder) convertView.getTag();

        final SpinnerItem item = getItem(position);
        holder.text.setText(item.toString());

        // The icon is wrapped with a color state list so its tint can follow the row's view state.
        ColorStateList stateList = parent.getContext().getResources().getColorStateList(R.color.news_spinner_icon);
        final TintedDrawable tinted = new TintedDrawable(ContextCompat.getDrawable(parent.getContext(), item.iconRes), stateList);
        holder.text.setCompoundDrawablesWithIntrinsicBounds(tinted, null, null, null);

        holder.checkBox.setText(item.subtitle);
        holder.checkBox.setVisibility((item.checkState == 0) ? View.GONE : View.VISIBLE);

        // The text view's own click listener consumes taps, so the list's item click listener is
        // borrowed to still select the item. Outside an AbsListView nothing is wired.
        final AdapterView.OnItemClickListener clickListener = (parent instanceof AbsListView) ? ((AbsListView) parent).getOnItemClickListener() : null;
        if (clickListener != null)
        {
            holder.text.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View view)
                {
                    clickListener.onItemClick((AbsListView) parent, holder.view, position, 0);
                }
            });
        }

        // The old listener is removed before setChecked, so restoring a recycled row's state
        // doesn't fire the previous item's callback.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.checkState > 0);

        // When both listeners exist, toggling the switch notifies the item and then selects the
        // row. Otherwise only the item's listener, possibly null, is attached.
        if (clickListener != null && item.listener != null)
        {
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    item.listener.onCheckedChanged(buttonView, isChecked);
                    clickListener.onItemClick((AbsListView) parent, holder.view, position, 0);
                }
            });
        }
        else
        {
            holder.checkBox.setOnCheckedChangeListener(item.listener);
        }

        holder.text.setChecked(selectedPosition == position);
        if (item.checkState == 0)
        {
            holder.view.setBackgroundColor(Color.TRANSPARENT);
        }
        else
        {
            holder.view.setBackgroundResource(R.drawable.bottom_divider_bg);
        }

        final int spacing = me.brasavel.appkit.utils.Dimens.dp(8.0f);
        // Padding is s = 8dp. Checkable rows get s above and below. A plain row at index 0 or
        // right after a checkable row gets s on top only. The last plain row gets s below, and
        // other plain rows get none. Example: for [checkable, plain, plain], row 1 gets top s and
        // row 2 gets bottom s.
        if (item.checkState != 0)
        {
            holder.view.setPadding(holder.view.getPaddingLeft(), spacing, holder.view.getPaddingRight(), spacing);
        }
        else if (position == 0 || getItem(position - 1).checkState != 0)
        {
            holder.view.setPadding(holder.view.getPaddingLeft(), spacing, holder.view.getPaddingRight(), 0);
        }
        else if (position == getCount() - 1)
        {
            holder.view.setPadding(holder.view.getPaddingLeft(), 0, holder.view.getPaddingRight(), spacing);
        }
        else
        {
            holder.view.setPadding(holder.view.getPaddingLeft(), 0, holder.view.getPaddingRight(), 0);
        }
        return holder.view;
	}

	@Override
	@NonNull
	public final View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		View rootView = super.getView(position, convertView, parent);
		// Before Lollipop, the medium font is set explicitly on the closed spinner's text.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			((TextView) rootView.findViewById(android.R.id.text1)).setTypeface(Font.Medium.getTypeface());
		}
		return rootView;
	}

	public final void addItem(TitledItem item, @DrawableRes int iconRes)
	{
		super.add(new SpinnerItem(item, iconRes));
	}

	// Checkable items always use the newsfeed icon, whatever iconRes is passed.
	public final void addCheckableItem(TitledItem item, @DrawableRes int iconRes, String text, boolean checked, @Nullable CompoundButton.OnCheckedChangeListener listener)
	{
		super.add(new SpinnerItem(item, R.drawable.ic_newsfeed_24, text, checked, listener));
	}

	public final String getNameForId(int id)
	{
        // Only ids of -10 or below are searched, and the first matching item wins. Any other id,
        // or no match, returns null.
        if (id <= -10)
        {
            for (int i = 0; i < getCount(); i++)
            {
                SpinnerItem item = getItem(i);
                if (item != null && item.data.getId() == id)
                {
                    return item.data.getStringId();
                }
            }
        }
        return null;
	}

	/**
	 * Created once per inflated drop-down row and stored as that row's tag for reuse.
	 */
	static final class DropDownHolder
	{
		final View view;
		final CheckedTextView text;
		final SwitchCompat checkBox;

		public DropDownHolder(ViewGroup parent)
		{
            this.view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_dropdown_view, parent, false);
            this.view.setTag(this);
            this.text = (CheckedTextView) this.view.findViewById(android.R.id.text1);
            this.checkBox = (SwitchCompat) this.view.findViewById(android.R.id.checkbox);
		}
	}

	public static final class SpinnerItem
	{
		public final TitledItem data;
		@DrawableRes
		final int iconRes;
		final String subtitle;
		// 0: no switch, 1: checked, -1: unchecked
		final int checkState;
		@Nullable
		CompoundButton.OnCheckedChangeListener listener;

		public SpinnerItem(TitledItem data, int iconRes)
		{
			this.data = data;
			this.iconRes = iconRes;
			this.checkState = 0;
			this.subtitle = null;
			this.listener = null;
		}

		public SpinnerItem(TitledItem data, int iconRes, String subtitle, boolean checkState,
						   @Nullable CompoundButton.OnCheckedChangeListener listener)
		{
			this.data = data;
			this.iconRes = iconRes;
			this.subtitle = subtitle;
			// The boolean maps to 1 or -1, so 0 stays reserved for items without a switch.
			this.checkState = checkState ? 1 : -1;
			this.listener = listener;
		}

		@Override
		public final String toString()
		{
			// Both ArrayAdapter's default view and the drop-down rows use this text, so the title
			// is what the user sees.
			return data.getTitle();
		}
	}
}

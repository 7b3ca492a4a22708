/*
 * Array adapter behind the live-video stream-type spinner. The closed spinner shows an item's name
 * in the spinner layout, and drop-down rows are checked text views. The check is placed on the
 * position that the fragment passes to setSelectedPosition when an item is picked. Before
 * Lollipop, the closed view is given the medium typeface.
 */
package sova.x.fragments.lives;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.vk.core.ui.Font;

import sova.x.R;
import sova.x.api.models.StreamFilterItem;

public final class StreamFilterAdapter extends ArrayAdapter<StreamFilterItem>
{
    /**
     * Defaults to 0, which is the "all" item the fragment adds first.
     */
    private int selectedPosition;

    public StreamFilterAdapter(final Context context)
    {
        super(context, R.layout.appkit_spinner_view, android.R.id.text1);
        this.setDropDownViewResource(R.layout.lives_dropdown_view);
    }

    public final void setSelectedPosition(int position)
    {
        this.selectedPosition = position;
    }

    @Override
    public final View getDropDownView(final int position, View convertView, @NonNull final ViewGroup parent)
    {
        CheckedTextView textView = null;
        // A recycled row is reused as is, so text and check state must be set again for every
        // position.
        if (convertView == null)
            textView = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.lives_dropdown_view, parent, false);
        else
            textView = (CheckedTextView) convertView;

        final StreamFilterItem item = this.getItem(position);
        textView.setText(item.name);
        // Only the row matching selectedPosition shows a check mark.
        textView.setChecked(this.selectedPosition == position);
        return (View)textView;
    }

    @Override
    @NonNull
    public final View getView(final int position, final View convertView, @NonNull final ViewGroup parent)
    {
        final TextView textView = (TextView) super.getView(position, convertView, parent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            textView.setTypeface(Font.Medium.getTypeface());
        }

        final StreamFilterItem item = this.getItem(position);
        // The item's name overrides the text that ArrayAdapter would set from toString.
        textView.setText(item.name);
        return (View)textView;
    }
}

/*
 * Supplies the rows of an album picker spinner: real media albums first, then up to two built-in
 * "other photo" and "other video" entries chosen by a constructor option. The spinner asks for two
 * kinds of views. getView builds the collapsed view, which shows only the selected album's title.
 * getDropDownView builds each list row, with cover, title and count. Each view is filled by a
 * holder kept in the view's tag and reused when a recycled view comes back. The drop-down rows
 * read the spinner set through setSelectionListener so they can color the selected row
 * differently.
 */
package com.vk.attachpicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.vk.attachpicker.UiThread2;
import com.vk.attachpicker.widget.AlbumSpinner;
import com.vk.attachpicker.widget.LocalImageView;
import com.vk.attachpicker.widget.ViewBinder;
import com.vk.core.util.Screen;
import com.vk.mediastore.MediaAlbum;

import java.util.ArrayList;

import sova.x.R;

public final class AlbumSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    /**
     * Sentinel entries appended after the real albums. DropDownHolder compares them by identity
     * (==), so only these exact instances get the built-in icons. Their titles are read once,
     * through the app context, when the class loads.
     */
    public final static MediaAlbum otherPhotoItem = new MediaAlbum(-100, UiThread2.appContext().getString(R.string.picker_other_photo));
    public final static MediaAlbum otherVideoItem = new MediaAlbum(-200, UiThread2.appContext().getString(R.string.picker_other_video));
    private final static int padding = Screen.dp(18);

    private final ArrayList<MediaAlbum> items = new ArrayList<>();
    private final ArrayList<MediaAlbum> sourceItems;
    private Context context;
    private AlbumSpinner selectionListener;

    /**
     * The adapter shows a copy of the given albums plus extras picked by opts: 111 appends both
     * sentinels, 222 appends only the photo one, 333 only the video one, and any other value adds
     * nothing. For example, 3 albums with opts 222 give a count of 4, with otherPhotoItem at
     * position 3.
     */
    public AlbumSpinnerAdapter(Context context, ArrayList<MediaAlbum> items, int opts) {
        this.context = context;
        this.sourceItems = items;

        this.items.addAll(this.sourceItems);

        if (opts == 111) {
            this.items.add(otherPhotoItem);
            this.items.add(otherVideoItem);
        } else if (opts == 222) {
            this.items.add(otherPhotoItem);
        } else if (opts == 333) {
            this.items.add(otherVideoItem);
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    public final MediaAlbum getEntry(int position) {
        return items.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDownHolder holder = null;
        // A recycled view with no tag gets a new holder. Otherwise the holder stored in its tag is
        // reused for the new position.
        if ((convertView == null) || (convertView.getTag() == null)) {
            holder = new DropDownHolder();
        } else {
            holder = (DropDownHolder) convertView.getTag();
        }

        return holder.getView2(context, convertView, position, 0, items.get(position));
    }

    public final void setSelectionListener(AlbumSpinner v) {
        selectionListener = v;
    }

    @Override
    public final View getView(int position, View v, ViewGroup parent) {
        // The collapsed spinner ignores the position it is asked for when its parent is an
        // AdapterView. It uses the selected position instead, so it always shows the current
        // choice's title.
        if (parent instanceof AdapterView) {
            position = ((AdapterView) parent).getSelectedItemPosition();
        }

        SelectedHolder holder = null;

        if ((null == v) || (null == v.getTag())) {
            holder = new SelectedHolder(parent);
        } else {
            holder = (SelectedHolder) v.getTag();
        }

        return holder.getView2(context, v, position, 0, items.get(position));
    }

    private final class SelectedHolder extends ViewBinder {
        private final ViewGroup parent;
        private View view;
        private TextView titleView;

        public SelectedHolder(ViewGroup parent) {
            this.parent = parent;
        }

        @Override
        public final void bindView(Context context, int pos, int glob, Object obj) {
            MediaAlbum entry = (MediaAlbum) obj;

            if (null != entry) {
                titleView.setText(entry.getTitle());
            }
        }

        @Override
        public final View createView(Context context) {
            view = LayoutInflater.from(context).inflate(R.layout.picker_adapter_album_spinner_selected, parent, false);
            // The collapsed view wraps its text horizontally and fills the spinner's height.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));

            titleView = (TextView) view.findViewById(R.id.tv_title);

            return view;
        }
    }

    private final class DropDownHolder extends ViewBinder {
        private TextView countView;
        private TextView titleView;
        private LocalImageView imageView;
        private LinearLayout layout;

        @Override
        public final void bindView(Context context, int pos, int glob, Object obj) {
            MediaAlbum entry = (MediaAlbum) obj;

            if (null != entry) {
                titleView.setText(entry.getTitle());
                countView.setText(String.valueOf(entry.getCount()));

                // Identity checks mean a different MediaAlbum with the same id or title still
                // loads a cover instead of a built-in icon.
                if (entry == otherPhotoItem) {
                    imageView.setImageResource(R.drawable.picker_ic_gallery_more_photos);
                } else if (entry == otherVideoItem) {
                    imageView.setImageResource(R.drawable.picker_ic_gallery_more_videos);
                } else {
                    imageView.setImage(entry.getCover(), false);
                }

            }

            // The row whose position matches the spinner's selected position gets the first text
            // color and every other row the second. With no listener set, all rows get the second
            // color.
            if (null != selectionListener && selectionListener.getSelectedItemPosition() == pos) {
                titleView.setTextColor(0xFF5181B8);
            } else {
                titleView.setTextColor(0xFF2E3033);
            }

            // A real album without a cover hides its image slot. The two sentinels always keep
            // theirs visible for their built-in icons.
            if (entry.getCover() == null && entry != otherPhotoItem && entry != otherVideoItem) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }

            // An album whose count is 0 shows no number at all, rather than "0".
            if (entry.getCount() == 0) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final View createView(Context context) {
            // The row is inflated without a parent, so the layout's root gets no parent layout
            // params here.
            layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.picker_adapter_album_spinner, null);

            titleView = (TextView) layout.findViewById(R.id.tv_title);
            countView = (TextView) layout.findViewById(R.id.tv_photos_count);
            imageView = (LocalImageView) layout.findViewById(R.id.tiv_album_image);

            return layout;
        }
    }
}

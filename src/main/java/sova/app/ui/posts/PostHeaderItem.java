/*
 * Builds a post's header row once and rebinds it for each post. createView lays out the photo, a
 * name and date column and the menu button, and keeps those views in a HeaderHolder set as the
 * row's tag. applyLayout reads that tag to fill in the entry's author, photo and date and to wire
 * the profile clicks, so it works only on rows made by createView.
 */
package sova.app.ui.posts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKCircleImageView;
import com.vk.profile.base.BaseProfileFragment;

import sova.x.NewsEntry;
import sova.x.R;
import sova.x.TimeUtils;

/**
 * The first row of a post in a feed list: the author's photo and name (they open the author's profile), the post's
 * date and the post's menu button (@id/iv_more, which the list gives its click). Keyed like the post's other rows,
 * so they group into one card.
 */
public final class PostHeaderItem extends FeedItem {

    public final NewsEntry entry;

    public PostHeaderItem(NewsEntry entry) {
        super(entry);
        this.entry = entry;
    }

    public static View createView(Context context) {
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The right padding is 4dp because the menu button adds its own 12dp of padding on each
        // side.
        header.setPadding(Screen.dp(12), Screen.dp(12), Screen.dp(4), 0);
        HeaderHolder holder = new HeaderHolder();
        holder.photo = new VKCircleImageView(context);
        header.addView(holder.photo, new LinearLayout.LayoutParams(Screen.dp(40), Screen.dp(40)));
        LinearLayout names = new LinearLayout(context);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(Screen.dp(12), 0, 0, 0);
        holder.author = new TextView(context);
        holder.date = new TextView(context);
        names.addView(holder.author);
        names.addView(holder.date);
        // Zero width with weight 1 lets the name column take all the space between the photo and
        // the button, which pins the button to the end.
        header.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        holder.more = new ImageView(context);
        holder.more.setId(R.id.iv_more);
        holder.more.setImageResource(R.drawable.ic_more_vertical_24);
        holder.more.setContentDescription(context.getString(R.string.more));
        holder.more.setPadding(Screen.dp(12), Screen.dp(12), Screen.dp(12), Screen.dp(12));
        header.addView(holder.more);
        header.setTag(holder);
        return header;
    }

    @Override
    public void applyLayout(View view, int position) {
        // Rebinding overwrites every field, so a recycled row keeps nothing of the post it showed
        // before.
        HeaderHolder holder = (HeaderHolder) view.getTag();
        if (entry.author != null) {
            holder.author.setText(entry.author.getName());
            holder.photo.load(entry.author.getPhoto());
        } else {
            holder.author.setText(null);
            // A post with no author clears the name and the photo.
            holder.photo.load((String) null);
        }
        holder.date.setText(TimeUtils.formatDate(entry.time, view.getContext()));
        // A new listener is made on each bind so that it reads the entry of this item; without an
        // author it opens the profile of the entry's sourceId.
        View.OnClickListener openAuthor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseProfileFragment.ProfileArgs(entry.author != null ? entry.author.getId() : entry.sourceId).open(v.getContext());
            }
        };
        holder.photo.setOnClickListener(openAuthor);
        holder.author.setOnClickListener(openAuthor);
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public int getSpanCount() {
        return 0;
    }

    @Override
    public String getCategory(int position) {
        return null;
    }

    /**
     * Holds the header's child views so that binding does no view lookups.
     */
    private static final class HeaderHolder {
        VKCircleImageView photo;
        TextView author;
        TextView date;
        ImageView more;
    }
}

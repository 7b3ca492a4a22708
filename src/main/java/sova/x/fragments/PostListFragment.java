package sova.x.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKCircleImageView;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.x.NewsEntry;
import sova.x.TimeUtils;

/**
 * A list of posts: one row per entry with the author's photo and name, the date and the text.
 * Pulling the list down calls onRefresh; scrolling near the end calls onLoadMore.
 */
public abstract class PostListFragment extends LoaderFragment {

    protected UsableRecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    /** The rows shown, in order. */
    protected final ArrayList<NewsEntry> displayItems = new ArrayList<>();
    private final PostAdapter adapter = new PostAdapter();

    /** Asks for the next page; does nothing by default. */
    protected void onLoadMore() {
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new UsableRecyclerView(inflater.getContext());
        final LinearLayoutManager manager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0 && manager.findLastVisibleItemPosition() >= displayItems.size() - 3) {
                    onLoadMore();
                }
            }
        });
        refreshLayout = new SwipeRefreshLayout(inflater.getContext());
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.addView(recyclerView);
        return refreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        refreshLayout = null;
    }

    /** Inserts the rows of the given entries at position. */
    public void addDisplayItems(List<NewsEntry> entries, int position) {
        displayItems.addAll(position, entries);
    }

    /** Shows the current rows. */
    public void updateList() {
        adapter.notifyDataSetChanged();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private final class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {
        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PostViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            holder.bind(displayItems.get(position));
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }
    }

    /** A post row: author photo, name and date on top, the text below. */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        final VKCircleImageView photo;
        final TextView author;
        final TextView date;
        final TextView text;

        public PostViewHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout column = (LinearLayout) itemView;
            column.setOrientation(LinearLayout.VERTICAL);
            column.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            column.setPadding(Screen.dp(12), Screen.dp(12), Screen.dp(12), Screen.dp(12));
            LinearLayout header = new LinearLayout(parent.getContext());
            header.setGravity(Gravity.CENTER_VERTICAL);
            photo = new VKCircleImageView(parent.getContext());
            header.addView(photo, new LinearLayout.LayoutParams(Screen.dp(40), Screen.dp(40)));
            LinearLayout names = new LinearLayout(parent.getContext());
            names.setOrientation(LinearLayout.VERTICAL);
            names.setPadding(Screen.dp(12), 0, 0, 0);
            author = new TextView(parent.getContext());
            date = new TextView(parent.getContext());
            names.addView(author);
            names.addView(date);
            header.addView(names);
            column.addView(header);
            text = new TextView(parent.getContext());
            text.setPadding(0, Screen.dp(8), 0, 0);
            column.addView(text);
        }

        public void bind(NewsEntry entry) {
            if (entry.author != null) {
                author.setText(entry.author.getName());
                photo.load(entry.author.getPhoto());
            } else {
                author.setText(null);
                photo.load((String) null);
            }
            date.setText(TimeUtils.formatDate(entry.time, itemView.getContext()));
            text.setText(entry.text);
        }
    }
}

/*
 * Shows a paged list of link attachments from one conversation. newInstance puts the conversation
 * id and the Type name into the arguments. loadPage turns that name back into a Type and, for
 * link, requests count items after the nextFrom cursor. It resets the cursor when offset is zero.
 * Loaded links go into the inherited data list, which the inner LinkAdapter reads for its item
 * count, binding and one image URL per row. onCreateContentView adds a thin divider that is inset
 * past the thumbnail column.
 */
package sova.x.fragments.messages;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.UsableRecyclerView;
import me.brasavel.appkit.views.DividerItemDecoration;

import sova.x.Link;
import sova.x.R;
import sova.api.ApiCallback2;
import sova.x.api.messages.MessagesGetHistoryAttachments;
import sova.x.data.VKList;
import sova.x.fragments.VKRecyclerFragment;
import sova.x.ui.g.links.LinkHolder;
import sova.x.ui.util.InsetColorDrawable;

public class ChatLinkAttachmentHistoryFragment extends VKRecyclerFragment<Link> {
    private LinkAdapter adapter = new LinkAdapter();
    /**
     * Paging cursor returned by the previous response; null means the next request starts at the
     * first page.
     */
    private String nextFrom = null;

    public enum Type {
        link,
        market
    }

    public static ChatLinkAttachmentHistoryFragment newInstance(final int id, final Type type) {
        final Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        // The enum is stored by name so loadPage can rebuild it with Type.valueOf, which throws if
        // the name is missing or unknown.
        bundle.putString("local_type", type.name());

        final ChatLinkAttachmentHistoryFragment fragment = new ChatLinkAttachmentHistoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ChatLinkAttachmentHistoryFragment() {
        super(50);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!ready) {
            showProgress();
            return;
        }

        startLoading();
    }

    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateContentView(inflater, container, savedInstanceState);

        final Resources r = inflater.getContext().getResources();
        final int img_w = Dimens.dp(96.0F);
        final int pad = r.getDimensionPixelOffset(R.dimen.standard_list_item_padding);

        // The inset is the 96dp thumbnail width plus the standard list padding, so the divider
        // starts under the text column rather than under the image.
        final InsetColorDrawable dr = new InsetColorDrawable(img_w + pad, 0x27000000);
        // The divider height is 1 / 2F dp; the float literal matters because the integer
        // expression 1 / 2 would give zero.
        final DividerItemDecoration dec = new DividerItemDecoration(dr, Dimens.dp(1 / 2F));
        // no divider below the last item
        dec.setItemFilter(new DividerItemDecoration.DividerFilter() {
            @Override
            public final boolean shouldShowDivider(int position) {
                // With five loaded items, positions 0 to 3 get a divider and position 4 does not.
                return position < data.size() - 1;
            }
        });
        list.addItemDecoration(dec);

        return v;
    }

    @Override
    protected final void loadPage(final int offset, final int count) {
        // The type is read again on every page, so every page of one fragment uses the same
        // request kind.
        final Type type = Type.valueOf(getArguments().getString("local_type"));

        // Offset zero means a fresh load, so the cursor from earlier pages must not be reused.
        if (offset == 0) {
            nextFrom = null;
        }

        switch (type) {
            case link: {
                currentRequest = MessagesGetHistoryAttachments
                        .create(Link.class, Link.PARSER, getArguments().getInt("id"), nextFrom, count)
                        .setCallback(new ApiCallback2<VKList<Link>>() {
                            @Override
                            public final void onSuccess(final VKList<Link> photos) {
                                // The cursor for the next page comes from the response. An empty
                                // cursor tells onDataLoaded there is nothing more.
                                nextFrom = MessagesGetHistoryAttachments.getNextFrom(photos);
                                ChatLinkAttachmentHistoryFragment.this.onDataLoaded(photos, !TextUtils.isEmpty(nextFrom));
                            }
                        })
                        .exec();
            }
            break;
        }
    }

    @Override
    protected final RecyclerView.Adapter getRecyclerAdapter() {
        return adapter;
    }

    private final class LinkAdapter extends UsableRecyclerView.Adapter {

        @Override
        public final int getImageCountForItem(final int position) {
            // Each row has exactly one image, so getImageURL ignores count and returns the
            // imageUrl of the item at position.
            return 1;
        }

        @Override
        public final String getImageURL(final int position, final int count) {
            return data.get(position).imageUrl;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Every row uses the same holder, so viewType is not consulted.
            return new LinkHolder(parent);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((LinkHolder) holder).setItem(data.get(position));
        }

        @Override
        public final int getItemCount() {
            return data.size();
        }
    }
}

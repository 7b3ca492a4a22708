/*
 * Pages through the document attachments of one conversation using a server cursor instead of a
 * numeric offset. newInstance stores the peer id in the arguments. onViewCreated shows progress
 * until the inherited ready flag is set, and otherwise starts loading. Each loadPage call asks for
 * count documents after the nextFrom cursor. On success the callback stores the new cursor,
 * rebuilds the options menu and passes the list to onDataLoaded.
 */
package sova.x.fragments.messages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.Document;
import sova.x.api.messages.MessagesGetHistoryAttachments;
import sova.x.data.VKList;
import sova.x.fragments.documents.DocumentsByTypeFragment;

public class ChatDocAttachmentHistoryFragment extends DocumentsByTypeFragment {
    /**
     * Cursor from the last successful page; null makes the next request start from the first page.
     */
    private String nextFrom = null;

    public static ChatDocAttachmentHistoryFragment newInstance(final int peer_id) {
        final Bundle bundle = new Bundle();
        bundle.putInt("peer_id", peer_id);
        final ChatDocAttachmentHistoryFragment fragment = new ChatDocAttachmentHistoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ChatDocAttachmentHistoryFragment() {
        super();
        setHasOptionsMenu(true);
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
    protected final void loadPage(final int offset, final int count) {
        // Loading is skipped while detached, because the success callback calls getActivity() to
        // rebuild the menu.
        if (getActivity() == null) return;

        // A reload from offset zero must drop the old cursor, or it would continue after the
        // previously loaded items.
        if (offset == 0) {
            nextFrom = null;
        }

        currentRequest = MessagesGetHistoryAttachments
                .create(Document.class, Document.PARSER, getArguments().getInt("peer_id"), nextFrom, count)
                .setCallback(new ApiCallback2<VKList<Document>>(this) {
                    @Override
                    public final void onSuccess(final VKList<Document> photos) {
                        nextFrom = MessagesGetHistoryAttachments.getNextFrom(photos);
                        ChatDocAttachmentHistoryFragment.this.getActivity().invalidateOptionsMenu();
                        // hasMore is true only while the response carried a non-empty cursor, so
                        // an empty or null cursor ends paging.
                        ChatDocAttachmentHistoryFragment.this.onDataLoaded(photos, !TextUtils.isEmpty(nextFrom));
                    }

                    @Override
                    public final void onError(final ApiRequest2.ApiError error) {
                        super.onError(error);
                    }
                })
                .exec();
    }
}

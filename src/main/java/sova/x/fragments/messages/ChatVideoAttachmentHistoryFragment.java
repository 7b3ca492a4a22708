/*
 * Supplies cursor-paged requests for the video attachments of one conversation to the inherited
 * video list. createRequest builds a request for the peer_id argument and sends no cursor when
 * offset is zero. onDataLoaded reads the next cursor from each response.
 */
package sova.x.fragments.messages;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.List;

import sova.api.ApiRequest2;
import sova.api.VideoFile;
import sova.x.api.messages.MessagesGetHistoryAttachments;
import sova.x.data.ResponseParser;
import sova.x.data.VKList;
import sova.x.fragments.videos.AbsVideoListFragment;

public class ChatVideoAttachmentHistoryFragment extends AbsVideoListFragment {

    private String nextFrom = null;

    @Override
    protected final int getLayoutResId() {
        return 0;
    }

    @NonNull
    @Override
    protected final ApiRequest2<VKList<VideoFile>> createRequest(int offset, int count) {
        ResponseParser<VideoFile> parser = VideoFile.PARSER;
        int peer_id = getArguments().getInt("peer_id");
        // The local variable shadows the field, so the request gets null on a fresh load and the
        // stored cursor on later pages.
        String nextFrom = offset == 0 ? null : this.nextFrom;
        return MessagesGetHistoryAttachments.create(VideoFile.class, parser, peer_id, nextFrom, count);
    }

    @Override
    public final void onDataLoaded(List<VideoFile> items, boolean hasMore) {
        nextFrom = MessagesGetHistoryAttachments.getNextFrom(items);
        // The hasMore passed in by the base class is replaced: paging continues only while the
        // response gave a non-empty cursor.
        super.onDataLoaded(items, !TextUtils.isEmpty(nextFrom));
    }

    @Override
    protected final String getSectionName() {
        return "news";
    }
}

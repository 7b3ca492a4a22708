/*
 * Represents a link in a post as a one-line row with an icon, a title and the host, and handles
 * taps on it. A tap opens a wiki page when wikiPageId is set and the network config is not
 * restricted, and otherwise opens the link itself. It then reports the click through the
 * PostInteract and NewsEntry set by setPostContext. A long press on a wiki link opens the plain
 * link instead. serializeTo writes the link, title, wikiPageId and caption, which the CREATOR
 * reads back in that order.
 */
package sova.x.attachments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.common.links.AwayLink;
import com.vk.core.network.Network;
import com.vk.core.serialize.Serializer;

import sova.x.NewsEntry;
import sova.x.R;
import sova.x.ViewUtils;
import sova.x.data.PostInteract;
import sova.x.data.StatsTracker;
import sova.x.fragments.WikiViewFragment;
import sova.app.utils.LinkOpener;

public class LinkAttachment extends Attachment implements View.OnClickListener, View.OnLongClickListener {
    public AwayLink link;
    public String title;
    public String caption;
    public String wikiPageId;
    public String wikiSource;
    /**
     * Marked transient and set only through setPostContext. While it is null, clicks are not
     * reported.
     */
    @Nullable
    private transient PostInteract interact;
    private NewsEntry newsEntry;

    public LinkAttachment(final AwayLink link, final String title, final String wikiPageId, final String caption) {
        super();
        this.link = link;
        this.title = title;
        this.wikiPageId = wikiPageId;
        this.caption = caption;
    }

    /**
     * The first string and the bundle build the AwayLink, and the other strings become title,
     * wikiPageId and caption.
     */
    public LinkAttachment(final String s, final String s2, final String s3, final String s4, final Bundle bundle) {
        this(new AwayLink(s, bundle), s2, s3, s4);
    }

    public LinkAttachment(final String s, final String s2, final String s3) {
        // Passes an empty caption and a null bundle, so openLink will use the vklink intent.
        this(s, s2, s3, "", null);
    }

    @Override
    public final View createView(final Context context) {
        return this.getView(context, null);
    }

    @Override
    public void serializeTo(final Serializer serializer) {
        serializer.writeParcelable(this.link);
        serializer.writeString(this.title);
        serializer.writeString(this.wikiPageId);
        serializer.writeString(this.caption);
    }

    @Override
    public void onClick(final View view) {
        if (!Network.getInstance().getConfig().isRestricted() && this.wikiPageId != null && this.wikiPageId.length() > 0) {
            // The id is the owner and the page joined by an underscore, so "-12_34" opens page 34
            // of owner -12. A value without an underscore, or with non-numeric parts, throws here.
            final String[] split = this.wikiPageId.split("_");
            new WikiViewFragment.Builder().setOwnerId(Integer.parseInt(split[0])).setPageId(Integer.parseInt(split[1])).setSource(this.wikiSource).setLinkMode(true).show(view.getContext());
        }
        else {
            this.openLink(view.getContext());
        }
        // Reporting runs after the open call, for both wiki and plain links.
        if (this.interact != null) {
            this.interact.report(PostInteract.Type.attached_link_click, this.link.getUrl());
        }
        if (this.newsEntry != null) {
            StatsTracker.trackPostEvent(this.newsEntry, "click_post_link");
        }
    }

    @Override
    public boolean onLongClick(final View view) {
        // Only wiki links handle a long press. Returning false for other links lets the view's
        // default long-press behavior run.
        if (this.wikiPageId != null && this.wikiPageId.length() > 0) {
            this.openLink(view.getContext());
            if (this.interact != null) {
                this.interact.report(PostInteract.Type.link_click, this.link.getUrl());
            }
            return true;
        }
        return false;
    }

    private void openLink(final Context context) {
        // With no caption, the URL goes into a vklink intent. With a caption, LinkOpener receives
        // the caption and the link's away parameters.
        if (TextUtils.isEmpty(this.caption)) {
            context.startActivity(new Intent("android.intent.action.VIEW",Uri.parse("vklink://view/?" + this.link.getUrl())));
        }
        else {
            LinkOpener.open(context, this.link.getUrl(), this.caption, this.link.getAwayParams());
        }
    }

    @Override
    public View getView(final Context context, final View view) {
        View itemView;
        if (view == null) {
            itemView = Attachment.obtainView(context, "common");
        }
        else {
            itemView = view;
        }
        ((ImageView)itemView.findViewById(R.id.attach_icon)).setImageResource(ViewUtils.resolveAttr(context, R.attr.ic_attach_link));
        ((TextView)itemView.findViewById(R.id.attach_title)).setText((this.title.length() > 0) ? this.title : context.getResources().getString(R.string.attach_link));
        ((TextView)itemView.findViewById(R.id.attach_subtitle)).setText(Uri.parse(this.link.getUrl()).getAuthority());
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        return itemView;
    }

    @Override
    public String toString() {
        final String url = this.link.getUrl();
        return (!url.startsWith("http:") && !url.startsWith("https:")) ? ("http://" + url) : url;
    }

    public final void setPostContext(final NewsEntry newsEntry,final PostInteract postInteract) {
        this.newsEntry = newsEntry;
        this.interact = postInteract;
    }

    public static final Serializer.Creator<LinkAttachment> CREATOR;

    static {
        CREATOR = new Serializer.CreatorAdapter() {
            @Override
            public final Object createFromSerializer(@NonNull final Serializer serializer) {
                // The read order matches serializeTo. Java evaluates arguments left to right, so the
                // three readString calls fill title, wikiPageId and caption in order.
                final AwayLink link = (AwayLink) serializer.readParcelable(AwayLink.class.getClassLoader());
                return new LinkAttachment(link, serializer.readString(), serializer.readString(), serializer.readString());
            }

            @Override
            public final Object[] newArray(final int n) {
                return new LinkAttachment[n];
            }
        };
    }
}

/*
 * Renders a market good as a full-width snippet row with its title, an optional subtitle and a
 * fixed "good" label, and opens the good's screen when the row or its button is tapped. getView
 * inflates or reuses the row and sets its texts and listeners; bindView loads the thumbnail
 * separately. Both choose their variant from the theme attribute is_messages_snippet. The static
 * source, changed through setSource, is shared by every instance and read only at tap time.
 * Serialization writes and reads back only the Good.
 */
package sova.x.attachments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vk.core.serialize.Serializer;
import com.vk.imageloader.view.VKSnippetImageView;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.data.Good;
import sova.x.fragments.market.GoodFragment;
import sova.x.ui.FlowLayout;

public class MarketAttachment extends Attachment implements AttachmentBinder {
    /**
     * A stored null Good gives a null attachment, so no instance is built with a null good.
     */
    public static final Serializer.Creator<MarketAttachment> CREATOR = new Serializer.CreatorAdapter<MarketAttachment>() {
        @Override
        public final MarketAttachment createFromSerializer(Serializer s) {
            Good g = (Good) s.readParcelable(Good.class.getClassLoader());
            if (g == null) {
                return null;
            }
            return new MarketAttachment(g);
        }

        @Override
        public final MarketAttachment[] newArray(int size) {
            return new MarketAttachment[size];
        }
    };
    /**
     * Shared by all instances, so setSource affects every later tap on any market attachment.
     */
    private static GoodFragment.Builder.Source source = GoodFragment.Builder.Source.link;
    @NonNull
    public final Good good;

    public static void setSource(@NonNull GoodFragment.Builder.Source source2) {
        source = source2;
    }

    public MarketAttachment(@NonNull Good good2) {
        this.good = good2;
    }

    @Override
    public final void serializeTo(Serializer s) {
        s.writeParcelable(this.good);
    }

    @Override
    public final View createView(Context context) {
        return getView(context, (View) null);
    }

    @Override
    public final View getView(Context context, View v) {
        int i;
        // The messages variant uses a smaller layout, an 80 rather than 114 minimum height, and in
        // bindView a different image type and placeholder.
        boolean isMessagesSnippet = ViewUtils.resolveBoolean(context, R.attr.is_messages_snippet);
        // A passed-in view is reused without inflating, and every field below is set again, so
        // values left from a previous good are overwritten.
        if (v == null) {
            if (isMessagesSnippet) {
                i = R.layout.attach_snippet_small_messages;
            } else {
                i = R.layout.attach_snippet_small;
            }
            v = View.inflate(context, i, null);
        }
        // Padding is cleared on each bind, so padding left on a reused view does not remain.
        v.setPadding(0, 0, 0, 0);
        v.findViewById(R.id.video_single_info).setMinimumHeight(me.brasavel.appkit.utils.Dimens.dp(isMessagesSnippet ? 80.0f : 114.0f));
        FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams();
        flowLayoutParams.width = FlowLayout.LayoutParams.MATCH_PARENT;
        flowLayoutParams.height = FlowLayout.LayoutParams.WRAP_CONTENT;
        // MATCH_PARENT width together with fullWidth makes the row span the whole flow layout
        // rather than sit beside other tiles.
        flowLayoutParams.fullWidth = true;
        v.setLayoutParams(flowLayoutParams);
        // TextUtils.isEmpty treats null and "" alike, so either one hides the subtitle view.
        v.findViewById(R.id.attach_subtitle).setVisibility(TextUtils.isEmpty(this.good.subtitle) ? View.GONE : View.VISIBLE);
        ((TextView) v.findViewById(R.id.attach_title)).setText(this.good.title);
        ((TextView) v.findViewById(R.id.attach_subtitle)).setText(this.good.subtitle);
        ((TextView) v.findViewById(R.id.attach_subsubtitle)).setText(R.string.good);
        // The button stays hidden, but it still receives the same click listener below.
        v.findViewById(R.id.attach_button).setVisibility(View.GONE);
        final View root = v;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The static source is read when the click happens, not when the view is built,
                // and the context comes from the captured root view.
                new GoodFragment.Builder(MarketAttachment.source, MarketAttachment.this.good.ownerId, MarketAttachment.this.good.id).open(root.getContext());
            }
        };
        v.setOnClickListener(clickListener);
        v.findViewById(R.id.attach_button).setOnClickListener(clickListener);
        v.findViewById(R.id.attach_rating).setVisibility(View.GONE);
        v.findViewById(R.id.attach_review_count).setVisibility(View.GONE);
        View ampView = v.findViewById(R.id.iv_amp);
        // Not every snippet layout contains iv_amp, so the view is hidden only when it is present.
        if (ampView != null) {
            ampView.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public final String getImageUrl() {
        return this.good.thumbUrl;
    }

    @Override
    public final void bindView(View v) {
        VKSnippetImageView imageView = (VKSnippetImageView) v.findViewById(R.id.snippet_image);
        // The attribute is resolved from the view's own context, so it matches the layout variant
        // that getView inflated for that context.
        if (ViewUtils.resolveBoolean(v.getContext(), R.attr.is_messages_snippet)) {
            imageView.setType(2);
            imageView.setPlaceholderImage(R.drawable.attach_snippet_small_message_placeholder);
        } else {
            imageView.setType(0);
            imageView.setPlaceholderImage(R.drawable.placeholder_snippet_medium);
        }
        imageView.load(this.good.thumbUrl);
    }

    @Override
    public String toString() {
        // Produces, for example, "market-5_7" for owner -5 and good 7.
        return "market" + this.good.ownerId + "_" + this.good.id;
    }
}

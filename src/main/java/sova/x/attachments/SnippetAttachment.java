/*
 * Models a link preview card and builds, binds and handles clicks on its Android view. Instances
 * come from the constructor or from CREATOR, and serializeTo writes the same fields back in the
 * same order. createView picks a big or small layout and records the choice in bigLayout. bindView
 * and getImageUrl later read bigLayout, so createView must run before them on the same instance.
 * onClick opens an AMP article, a wiki page, the button target or the link, and reports the tap
 * through the optional PostInteract first.
 */
package sova.x.attachments;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.articles.ArticleFragment;
import com.vk.articles.model.Article;
import com.vk.common.links.AwayLink;
import com.vk.core.serialize.Serializer;
import com.vk.dto.articles.AMP;
import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;
import com.vk.dto.newsfeed.Owner;
import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKSnippetImageView;

import java.util.ArrayList;
import java.util.List;

import sova.x.Density;
import sova.x.NewsEntry;
import sova.x.R;
import sova.x.ViewUtils;
import sova.api.ButtonAction;
import sova.x.data.PostInteract;
import sova.x.fragments.WikiViewFragment;
import sova.x.ui.FlowLayout;
import sova.x.ui.RatingView;
import sova.app.utils.AdStats;
import com.vk.dto.common.VerifyInfo;
import sova.app.utils.LinkOpener;

// Вложение — ссылка
public class SnippetAttachment extends Attachment implements View.OnClickListener, Image.ConvertToImage, AttachmentBinder, AttachmentLinkProvider, FullWidthAttachment {
    /**
     * Reads photo, amp and link first, then the constructor arguments. Java evaluates arguments
     * left to right, so the inline reads take title, subtitle, domain, referrer, the wideTitle
     * flag, button text and URL, rating, review count, wikiId and buttonAction in exactly the
     * order serializeTo writes them. Reordering either side shifts every later field. sourceRef,
     * compact and interact are not stored and come back as defaults.
     */
    public static final Serializer.Creator<SnippetAttachment> CREATOR = new Serializer.CreatorAdapter<SnippetAttachment>() {
        @Override
        public final SnippetAttachment createFromSerializer(Serializer serializer) {
            Photo ph = (Photo) serializer.readParcelable(Photo.class.getClassLoader());
            AMP amp = (AMP) serializer.readParcelable(AMP.class.getClassLoader());
            AwayLink lnk = (AwayLink) serializer.readParcelable(AwayLink.class.getClassLoader());
            return new SnippetAttachment(serializer.readString(), serializer.readString(), serializer.readString(), lnk, serializer.readString(), ph, amp, serializer.readInt() == 1, serializer.readString(), serializer.readString(), serializer.readFloat(), serializer.readInt(), serializer.readString(), (ButtonAction) serializer.readParcelable(ButtonAction.class.getClassLoader()));
        }

        @Override
        public final SnippetAttachment[] newArray(int size) {
            return new SnippetAttachment[size];
        }
    };
    public String title;
    public String subtitle;
    public String domain;
    public Photo photo;
    public AMP amp;
    public AwayLink link;
    public String referrer;
    public String sourceRef;
    public String wikiId;
    /**
     * Set to true only in createView's big branch, and read by getImageUrl and bindView to pick
     * the image size, view type and placeholder.
     */
    private boolean bigLayout;
    private boolean wideTitle;
    private String buttonText;
    private String buttonUrl;
    private float rating;
    private int reviewCount;
    @Nullable
    private transient PostInteract interact;
    /**
     * Set to the text area width by createView; nothing in this class reads it.
     */
    private int textWidth;
    private ButtonAction buttonAction;
    public boolean compact = false;

    /**
     * link must be non-null whenever domain or title is empty, because both fallbacks read
     * link.getUrl().
     */
    public SnippetAttachment(String title, String subtitle, String domain, AwayLink link, String referrer, Photo photo, AMP amp, boolean wideTitle, String buttonText, String buttonUrl, float rating, int reviewCount, String wikiId, ButtonAction buttonAction) {
        this.title = title;
        this.subtitle = subtitle;
        this.domain = domain;
        this.photo = photo;
        this.amp = amp;
        this.link = link;
        this.referrer = referrer;
        this.wideTitle = wideTitle;
        this.buttonText = buttonText;
        this.buttonUrl = buttonUrl;
        this.rating = rating;
        this.reviewCount = reviewCount;
        this.wikiId = wikiId;
        // An empty domain becomes the URL's authority, which is the host with any user info and
        // port. A URL that has no authority leaves domain null.
        if (TextUtils.isEmpty(domain)) {
            this.domain = Uri.parse(link.getUrl()).getAuthority();
        }

        if (TextUtils.isEmpty(title)) {
            this.title = link.getUrl();
        }

        if (buttonAction != null) {
            ButtonAction.isEnabled();
            this.buttonAction = buttonAction;
        }

    }

    @Override
    @Nullable
    public final Image getImage() {
        // Returns null for a missing photo or an empty size list; otherwise each Photo size is
        // copied in order into an ImageSize with the same URL, width and height.
        if (this.photo == null || this.photo.sizes == null || this.photo.sizes.isEmpty()) {
            return null;
        }
        List<ImageSize> sizes = new ArrayList<>();
        for (Photo.PhotoSize size : photo.sizes) {
            sizes.add(new ImageSize(size.url, size.width, size.height));
        }
        return new Image(sizes);
    }

    @Override
    public final Image.ConvertToImage.Type getType() {
        return Image.ConvertToImage.Type.image;
    }

    @Override
    public String toString() {
        // Throws when link is null.
        return this.link.getUrl();
    }

    public final void setInteract(@Nullable PostInteract interact) {
        this.interact = interact;
    }

    @Override
    public final View createView(Context context) {
        return this.createView(context, (View) null);
    }

    public final View createView(Context context, View view) {
        View inflated_view;
        boolean isMessages = ViewUtils.resolveBoolean(context, R.attr.is_messages_snippet);
        // The big layout is used only outside messages, when not compact, and for an 'l'/'x' size
        // of at least 537x240. Because of the short-circuit, photo is dereferenced only in that
        // case, and only when it is non-null.
        if (!isMessages && !compact && this.photo != null && this.photo.getSize('l', 'x') != null && this.photo.getSize('l', 'x').width >= 537 && this.photo.getSize('l', 'x').height >= 240) {
            this.bigLayout = true;
            inflated_view = View.inflate(context, R.layout.attach_snippet_big, null);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams();
            Photo.PhotoSize largeSize = this.photo.getSize('l', 'x');
            // The card spans the content width minus the side padding on both sides. The image
            // height keeps the photo's aspect ratio over the width less 8dp on each side. For
            // example, a 952px inner width with a 1074x480 photo gives round(952 * 480 / 1074) =
            // 425px.
            layoutParams.width = (NewsEntry.getContentWidth() - context.getResources().getDimensionPixelOffset(R.dimen.post_side_padding_btn) * 2);
            int imageHeight = Math.round(((float) (layoutParams.width - me.brasavel.appkit.utils.Dimens.dp(8.0F) * 2)) * ((float) largeSize.height / (float) largeSize.width));
            // The card grows with its text, while the image below gets a fixed
            // height at full width.
            layoutParams.height = FlowLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.breakBefore = true;
            inflated_view.setLayoutParams(layoutParams);
            inflated_view.findViewById(R.id.snippet_image).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageHeight));
            ((TextView) inflated_view.findViewById(R.id.attach_title)).setMaxLines(2);
            // If the title, measured as one line, is wider than the card less 12dp on each side,
            // it will wrap. Unless wideTitle is set, the subtitle is then hidden so the two-line
            // title has room; otherwise the subtitle shows only when non-empty.
            if (((TextView) inflated_view.findViewById(R.id.attach_title)).getPaint().measureText(this.title) > (float) (layoutParams.width - me.brasavel.appkit.utils.Dimens.dp(12.0F) * 2) && !this.wideTitle) {
                inflated_view.findViewById(R.id.attach_subtitle).setVisibility(View.GONE);
            } else {
                inflated_view.findViewById(R.id.attach_subtitle).setVisibility(!TextUtils.isEmpty(this.subtitle) ? View.VISIBLE : View.GONE);
            }
            this.textWidth = layoutParams.width - me.brasavel.appkit.utils.Dimens.dp(8.0F) * 2;
            // The button placement depends on wideTitle. When it is true, the button sits at the
            // bottom of the domain line and the title may span the full width. When it is false,
            // the button is centred vertically and the title stops to its left. The existing rules
            // are removed first so the inflated defaults do not conflict.
            if (!TextUtils.isEmpty(this.buttonText)) {
                View btn = inflated_view.findViewById(R.id.attach_button);
                RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
                RelativeLayout.LayoutParams paramsTxt = (RelativeLayout.LayoutParams) inflated_view.findViewById(R.id.attach_title).getLayoutParams();
                if (this.wideTitle) {
                    btnParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                    btnParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.attach_subsubtitle);
                    paramsTxt.removeRule(RelativeLayout.LEFT_OF);
                } else {
                    btnParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    paramsTxt.addRule(RelativeLayout.LEFT_OF, R.id.attach_button);
                }

                btn.setLayoutParams(btnParams);
                inflated_view.findViewById(R.id.attach_title).setLayoutParams(paramsTxt);
            }
        } else {
            inflated_view = View.inflate(context, isMessages ? R.layout.attach_snippet_small_messages : R.layout.attach_snippet_small, null);
            // Compact small cards drop all padding, and the messages variant does the same.
            if (compact) {
                inflated_view.setPadding(0, 0, 0, 0);
            }

            // Message snippets get an 80dp minimum info height, a borderless image of type 2 and
            // their own placeholder; bindView applies the same type and placeholder again.
            if (isMessages) {
                inflated_view.findViewById(R.id.video_single_info).setMinimumHeight(me.brasavel.appkit.utils.Dimens.dp(80.0F));
                (inflated_view).setPadding(0, 0, 0, 0);
                VKSnippetImageView img = (VKSnippetImageView) inflated_view.findViewById(R.id.snippet_image);
                img.setBorderColor(0);
                img.setBorderWidth(0.0F);
                img.setType(2);
                img.setPlaceholderImage(R.drawable.attach_snippet_small_message_placeholder);
            }

            FlowLayout.LayoutParams layoutParams2 = new FlowLayout.LayoutParams();
            layoutParams2.width = FlowLayout.LayoutParams.MATCH_PARENT;
            layoutParams2.height = FlowLayout.LayoutParams.WRAP_CONTENT;
            layoutParams2.breakBefore = true;
            inflated_view.setLayoutParams(layoutParams2);
            // In the small layouts the text width is a fixed thumbnail-sized value, 80dp in
            // messages and 114dp elsewhere.
            this.textWidth = me.brasavel.appkit.utils.Dimens.dp(isMessages ? 80.0F : 114.0F);
            inflated_view.findViewById(R.id.attach_subtitle).setVisibility(TextUtils.isEmpty(this.subtitle) ? View.GONE : View.VISIBLE);
        }

        ((TextView) inflated_view.findViewById(R.id.attach_title)).setText(this.title);
        ((TextView) inflated_view.findViewById(R.id.attach_subtitle)).setText(this.subtitle);
        ((TextView) inflated_view.findViewById(R.id.attach_subsubtitle)).setText(this.domain);
        // With no button text the button is hidden, but it still gets the click listener below.
        if (TextUtils.isEmpty(this.buttonText)) {
            inflated_view.findViewById(R.id.attach_button).setVisibility(View.GONE);
        } else {
            inflated_view.findViewById(R.id.attach_button).setVisibility(View.VISIBLE);
            ((TextView) inflated_view.findViewById(R.id.attach_button)).setText(this.buttonText);
        }

        // The root and the button share this listener; onClick tells them apart by view id.
        inflated_view.setOnClickListener(this);
        inflated_view.findViewById(R.id.attach_button).setOnClickListener(this);
        // Only some layouts contain the AMP icon, hence the null check.
        View ampIcon = inflated_view.findViewById(R.id.iv_amp);
        if (ampIcon != null) {
            if (this.amp == null) {
                ampIcon.setVisibility(View.GONE);
            } else {
                ampIcon.setVisibility(View.VISIBLE);
            }
        }

        // Rating and review count are shown only for a positive rating. The count is formatted by
        // Density.formatCount and wrapped in parentheses.
        if (this.rating > 0.0F) {
            inflated_view.findViewById(R.id.attach_rating).setVisibility(View.VISIBLE);
            ((RatingView) inflated_view.findViewById(R.id.attach_rating)).setRating(this.rating);
            inflated_view.findViewById(R.id.attach_review_count).setVisibility(View.VISIBLE);
            ((TextView) inflated_view.findViewById(R.id.attach_review_count)).setText("(" + Density.formatCount(this.reviewCount) + ")");
        } else {
            inflated_view.findViewById(R.id.attach_rating).setVisibility(View.GONE);
            inflated_view.findViewById(R.id.attach_review_count).setVisibility(View.GONE);
        }

        return inflated_view;
    }

    @Override
    public void onClick(View view) {
        // When AMP data exists, any tap, including on the button, opens the article view. The
        // Article is built from this snippet's title, subtitle, domain, link, AMP URL, photo, view
        // count and favourite flag, with 0 for the ids.
        if (this.amp != null) {
            Article article;
            if (this.amp == null) {
                article = null;
            } else {
                String articleTitle = this.title;
                String articleSubtitle = this.subtitle;
                Owner owner = new Owner(0, this.domain, (String) null, (VerifyInfo) null);
                String url = this.link.getUrl();
                article = new Article(0, 0, null, (long) 0, articleTitle, articleSubtitle, owner, url, this.amp.getUrl(), null, this.photo, this.amp.getViewCount(), this.amp.isFavorite());
            }

            if (article != null) {
                ArticleFragment.ArticleFragmentHelper helper = ArticleFragment.helper;
                ArticleFragment.ArticleFragmentHelper.open(view.getContext(), article, true);
            }
        } else {
            // Card taps with a wikiId open the wiki page instead of the link. The id must be two
            // integers joined by '_' (for example "-5_10" gives owner -5 and page 10); otherwise
            // parseInt or the array access throws. Button taps skip this path.
            if (this.wikiId != null && this.wikiId.length() > 0 && view.getId() != R.id.attach_button) {
                String[] ar = this.wikiId.split("_");
                new WikiViewFragment.Builder().setOwnerId(Integer.parseInt(ar[0])).setPageId(Integer.parseInt(ar[1])).setSource(this.sourceRef).setLinkMode(true).show(view.getContext());
                return;
            }

            // A button tap is reported before it is acted on. buttonAction takes priority over
            // buttonUrl, and if neither is set nothing opens.
            if (view.getId() == R.id.attach_button) {
                if (this.interact != null) {
                    this.interact.withLink(this.link.getUrl()).report(PostInteract.Type.snippet_button_action);
                }

                if (this.buttonAction != null) {
                    AdStats.performAction(view.getContext(), this.buttonAction, this.interact);
                } else if (!TextUtils.isEmpty(this.buttonUrl)) {
                    LinkOpener.open(view.getContext(), this.buttonUrl, this.referrer, this.link.getAwayParams());
                }
            } else {
                if (this.interact != null) {
                    this.interact.withLink(this.link.getUrl()).report(PostInteract.Type.snippet_action);
                }

                // A card tap reports snippet_action and then opens the link with the referrer and
                // the link's away parameters.
                LinkOpener.open(view.getContext(), this.link.getUrl(), this.referrer, this.link.getAwayParams());
            }
        }

    }

    @Override
    public final void serializeTo(Serializer serializer) {
        // The write order must match the read order in CREATOR; wideTitle is stored as 1 or 0 and
        // read back as true only for 1.
        serializer.writeParcelable(this.photo);
        serializer.writeParcelable(this.amp);
        serializer.writeParcelable(this.link);
        serializer.writeString(this.title);
        serializer.writeString(this.subtitle);
        serializer.writeString(this.domain);
        serializer.writeString(this.referrer);
        serializer.writeInt(this.wideTitle ? 1 : 0);
        serializer.writeString(this.buttonText);
        serializer.writeString(this.buttonUrl);
        serializer.writeFloat(this.rating);
        serializer.writeInt(this.reviewCount);
        serializer.writeString(this.wikiId);
        serializer.writeParcelable(this.buttonAction);
    }

    @Override
    public final String getImageUrl() {
        // Returns null without a photo or with no sizes. Any miss, or a chosen size of width 1,
        // falls back to the first size.
        if (this.photo == null || this.photo.sizes == null || this.photo.sizes.isEmpty()) {
            return null;
        }
        // The big layout uses the 'l'/'x' size, and other layouts pick by a 144dp width; bigLayout
        // is only true after createView chose the big card.
        Photo.PhotoSize size = this.bigLayout ? this.photo.getSize('l', 'x') : this.photo.getImageByWidth(me.brasavel.appkit.utils.Dimens.dp(144.0F));
        return (size == null || size.width == 1 ? (Photo.PhotoSize) this.photo.sizes.get(0) : size).url;
    }

    @Override
    public final void bindView(View view) {
        int placeholder;
        VKSnippetImageView imageView = (VKSnippetImageView) view.findViewById(R.id.snippet_image);
        // The image view type is 2 for messages, 1 for the big card and 0 otherwise, each with its
        // matching placeholder. The URL comes from getImageUrl, so it can be null when there is no
        // photo.
        if (ViewUtils.resolveBoolean(view.getContext(), R.attr.is_messages_snippet)) {
            imageView.setType(2);
            placeholder = R.drawable.attach_snippet_small_message_placeholder;
        } else {
            imageView.setType(this.bigLayout ? 1 : 0);
            placeholder = this.bigLayout ? R.drawable.placeholder_snippet_big : R.drawable.placeholder_snippet_medium;
        }

        imageView.setPlaceholderImage(placeholder);
        String url = this.getImageUrl();
        imageView.load(url);
    }

    @Override
    public final String getLinkUrl() {
        // Only the AMP URL is exposed. A plain link without AMP data yields null.
        return this.amp != null ? this.amp.getUrl() : null;
    }

}

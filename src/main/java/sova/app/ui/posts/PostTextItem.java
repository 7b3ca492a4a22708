/*
 * Shows a post's text, or its header, in an inflated LinkedTextView. createView builds the view
 * and caches a TextHolder in its tag, and it also reads the user's font-size offset into a static
 * field. applyLayout sets the text, the colour and one of two sizes and typefaces. Because the
 * font offset is static, every item uses the value read by the most recent createView call.
 */
package sova.app.ui.posts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.core.ui.Font;

import sova.x.Density;
import sova.x.GlobalText;
import sova.x.R;
import sova.x.data.PostInteract;
import sova.x.ui.LinkedTextView;

public final class PostTextItem extends FeedItem {

    /**
     * Offset in dip added to both base sizes, and read from the "fontSize" preference. parseInt
     * throws if the stored string is not an integer.
     */
    private static int fontSize;
    public final CharSequence text;
    private final String header;
    private final boolean headerStyle;
    private final Bundle extras;
    private boolean wide;
    private boolean dimmed;
    public final PostInteract interact;

    public PostTextItem(int postId, int type, CharSequence text, String header, boolean dimmed, boolean wide, PostInteract interact, boolean headerStyle) {
        this(postId, type, text, header, dimmed, wide, interact, headerStyle, null);
    }

    public PostTextItem(int postId, int type, CharSequence text, String header, boolean dimmed, boolean wide, PostInteract interact, boolean headerStyle, Bundle extras) {
        super(postId, type);
        this.text = text;
        this.dimmed = dimmed;
        this.wide = wide;
        this.header = header;
        this.interact = interact;
        this.headerStyle = headerStyle;
        this.extras = extras;
    }

    @Override
    public final int hashCode() {
        // Equal items share postId and type, so equals and hashCode agree; postId 10 and type 2
        // give 24.
        return postId + 7 * type;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof PostTextItem) {
            PostTextItem to = (PostTextItem) o;
            // Text is compared as content, with TextUtils.equals; two null texts count as equal.
            return to.postId == postId && to.type == type && TextUtils.equals(to.text, text);
        }
        return false;
    }

    /**
     * Creates the view for a text item and reads the font size preference.
     *
     * @param context
     * @param textIsSelectable
     * @return
     */
    public static View createView(final Context context, boolean textIsSelectable) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.news_item_text, null);
        TextHolder holder = new TextHolder();
        holder.textView = (LinkedTextView) v.findViewById(R.id.post_view);
        holder.textView.setCanShowMessageOptions(true);
        holder.textView.setTextIsSelectable(textIsSelectable);
        v.setTag(holder);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        String sizeValue = prefs.getString("fontSize", "0");
        fontSize = Integer.parseInt(sizeValue);
        return v;
    }

    @Override
    public final void applyLayout(View view, int position) {
        TextHolder holder = (TextHolder) view.getTag();
        // setText runs only when the shown text differs, so rebinding the same item leaves the
        // view's text alone.
        if (!TextUtils.equals(text, holder.textView.getText()))
            holder.textView.setText(text);
        if (dimmed)
            holder.textView.setTextColor(0x55000000);
        else
            holder.textView.setTextColor(0xFF000000);
        // Header styling applies only when the flag is set and the text is exactly the header:
        // fontSize 2 gives 24dip here, or 17dip for body text.
        if (headerStyle && TextUtils.equals(text, header)) {
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 + fontSize);
            holder.textView.setLineSpacing(me.brasavel.appkit.utils.Dimens.dp(2.0F), 1f);
            holder.textView.setTypeface(Font.Light.getTypeface());
        } else {
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 + fontSize);
            holder.textView.setLineSpacing(me.brasavel.appkit.utils.Dimens.dp(4.0F), 1f);
            holder.textView.setTypeface(Font.Regular.getTypeface());
        }
    }

    @Override
    public final int getSpanCount() {
        return 0;
    }

    @Override
    public final String getCategory(int position) {
        return null;
    }

    @Override
    public final int getViewType() {
        return 2;
    }

    public final PostTextItem copy() {
        // Formats the header into new text and passes null as header. The copy therefore takes the
        // header branch only if its text is also null.
        return new PostTextItem(postId, type, Density.process(GlobalText.format(header, 11, interact, extras)), null, dimmed, wide, interact, headerStyle, extras);
    }

    private static final class TextHolder {
        LinkedTextView textView;
    }
}

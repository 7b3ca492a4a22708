package sova.x;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text: a click goes to the listener, or opens the link through the app's link router
 * ("vklink://view/?" + link, as the attachments open theirs).
 */
public class LinkSpan extends ClickableSpan {

    public interface Listener {
        void onClick();
    }

    private final String link;
    private final Listener listener;
    private int color;

    public LinkSpan(String link) {
        this.link = link;
        this.listener = null;
    }

    public LinkSpan(Listener listener) {
        this.link = null;
        this.listener = listener;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        if (color != 0) paint.setColor(color);
        paint.setUnderlineText(false);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick();
        } else if (link != null) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + link)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}

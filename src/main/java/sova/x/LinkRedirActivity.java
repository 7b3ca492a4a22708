package sova.x;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vk.common.links.AwayLinkHandler;
import com.vk.common.links.LinkListener;
import com.vk.common.links.LinkRouter;

/**
 * Opens a link handed to the app and closes: a link to view (from a notification or another app)
 * goes through LinkRouter, and the custom tab's share button (ACTION_SEND with the page's address
 * as data) opens the app's share screen. It shows nothing of its own; it stays until the link's
 * screen has opened, since resolving a link may ask the server first.
 */
public class LinkRedirActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String text = data != null ? data.toString() : intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                AwayLinkHandler.openShareScreen(this, text);
            }
            finish();
            return;
        }
        if (data == null) {
            finish();
            return;
        }
        final String url = data.toString();
        final LinkRouter.LinkOptions options = new LinkRouter.LinkOptions(false, false, false);
        LinkRouter.tryOpenLink(this, url, options, new LinkListener() {
            @Override
            public void onSuccess() {
                // Resolved to nothing the app shows: the link opens as a web page.
                AwayLinkHandler.openUrl(LinkRedirActivity.this, url, options);
                finish();
            }

            @Override
            public void onError(Throwable error) {
                finish();
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
    }
}

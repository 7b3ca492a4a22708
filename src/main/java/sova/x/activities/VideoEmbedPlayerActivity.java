package sova.x.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sova.x.VKActivity;

/**
 * Plays a video from another site in its embedded web player: the page of the intent's data
 * fills the screen. HeadsetManager suppresses its music suggestion while this screen shows.
 */
public class VideoEmbedPlayerActivity extends VKActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		setContentView(webView);
		Uri data = getIntent().getData();
		if (data == null) {
			finish();
			return;
		}
		webView.loadUrl(getPlayerUrl(data));
	}

	/**
	 * The page that plays the video of the given link; here the link itself.
	 */
	protected String getPlayerUrl(Uri link) {
		return link.toString();
	}

	@Override
	protected void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}

/*
 * Both each navigation and each finished page go through handle, which reads the URL's fragment as
 * query parameters. Success, fail or cancel sets the outcome and finishes. The outcome reaches the
 * static field only in onDestroy while finishing, so a destroy for recreation reports nothing.
 */
package sova.x;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.auth.AuthSettings;

import sova.x.auth.AuthSession;

/**
 * Opens the validation page of extra "url". The page ends on a redirect whose fragment says
 * success=1 (with a fresh access_token/user_id/secret, stored in the session) or fail/cancel.
 * Callers wait on a background thread for result: 2 success, 1 anything else.
 */
public class ValidationActivity extends VKActivity {

	/**
	 * volatile, so a waiting background thread sees the value written on the main thread.
	 */
	public static volatile int result;

	/**
	 * Starts at 1, so backing out, or any finish without a recognised redirect, reports failure.
	 */
	private int outcome = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handle(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				handle(url);
			}
		});
		setContentView(web);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			web.loadUrl(url);
		}
	}

	final boolean handle(String url) {
		String fragment = Uri.parse(url).getFragment();
		if (fragment == null) {
			return false;
		}
		// The "?" prefix lets Uri parse a fragment like "success=1&access_token=..." as a query
		// string.
		Uri params = Uri.parse("?" + fragment);
		if ("1".equals(params.getQueryParameter("success"))) {
			String token = params.getQueryParameter("access_token");
			String uid = params.getQueryParameter("user_id");
			if (token != null && uid != null) {
				AuthSettings session = AuthSession.getCurrent();
				session.setAccessToken(token).setUserId(Integer.parseInt(uid));
				if (params.getQueryParameter("secret") != null) {
					session.setSecret(params.getQueryParameter("secret"));
				}
				AuthSession.setSettings(session);
			}
			outcome = 2;
			finish();
			return true;
		}
		if (params.getQueryParameter("fail") != null || params.getQueryParameter("cancel") != null) {
			outcome = 1;
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			result = outcome;
		}
	}
}

package sova.x.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.x.R;

/**
 * A web page in the app: the page of argument "url" in a WebView under a toolbar. The toolbar shows
 * "title", or the page's own title with "use_web_title". Its menu opens the page in the browser and
 * shares the link, unless "hide_menu" (or "no_share" for the share entry). With "in_app" links to
 * other sites stay in the view; otherwise they open in the browser. A page that reaches the
 * "redirect_url" closes the screen with RESULT_OK and the reached url as the data.
 */
public class WebViewFragment extends LoaderFragment {

    protected WebView webView;
    private boolean loadFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setTitle(args.getString("title"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // the page loads into the view, so once the view is there
        if (!loaded) {
            startLoading();
        }
        if (getToolbar() != null && !getArguments().getBoolean("hide_menu")) {
            onCreateOptionsMenu(getToolbar().getMenu(), null);
            getToolbar().setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
        }
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (args.getBoolean("use_web_title")) {
                    setTitle(title);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
                handleUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadFailed) {
                    dataLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                WebViewFragment.this.onError(description);
            }
        });
        return webView;
    }

    /** True when the url is handled here instead of being loaded in the view. */
    private boolean handleUrl(String url) {
        Bundle args = getArguments();
        String redirect = args.getString("redirect_url");
        if (!TextUtils.isEmpty(redirect) && url.startsWith(redirect) && !url.equals(args.getString("url"))) {
            getActivity().setResult(android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(url)));
            getActivity().finish();
            return true;
        }
        if (!args.getBoolean("in_app")) {
            Uri uri = Uri.parse(url);
            String host = Uri.parse(args.getString("url")).getHost();
            if (uri.getHost() != null && !uri.getHost().equals(host)) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void doLoadData() {
        webView.loadUrl(getArguments().getString("url"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        menu.add(0, R.id.open_in_browser, 0, R.string.open_in_browser);
        if (!getArguments().getBoolean("no_share")) {
            menu.add(0, R.id.share, 0, R.string.share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String url = webView != null && webView.getUrl() != null ? webView.getUrl() : getArguments().getString("url");
        if (item.getItemId() == R.id.open_in_browser) {
            if (url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return true;
        }
        if (item.getItemId() == R.id.share) {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Opens a page: new WebViewBuilder(url).setTitle(..).inApp().open(context).
     */
    public static class WebViewBuilder extends FragmentLauncher {

        public WebViewBuilder(String url) {
            super(WebViewFragment.class);
            args.putString("url", url);
        }

        public WebViewBuilder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        public WebViewBuilder useWebTitle() {
            args.putBoolean("use_web_title", true);
            return this;
        }

        public WebViewBuilder setRedirectUrl(String url) {
            args.putString("redirect_url", url);
            return this;
        }

        public WebViewBuilder hideMenu() {
            args.putBoolean("hide_menu", true);
            return this;
        }

        public WebViewBuilder disableMenu() {
            return hideMenu();
        }

        public WebViewBuilder disableShare() {
            args.putBoolean("no_share", true);
            return this;
        }

        public WebViewBuilder inApp() {
            args.putBoolean("in_app", true);
            return this;
        }

        /** The page is an app of the catalog (its id setAppId, its group setGroupId). */
        public WebViewBuilder setApp(boolean app) {
            args.putBoolean("is_app", app);
            return this;
        }

        public WebViewBuilder setAppId(int appId) {
            args.putInt("app_id", appId);
            return this;
        }

        public WebViewBuilder setGroupId(int groupId) {
            args.putInt("group_id", groupId);
            return this;
        }

        public WebViewBuilder setInternal(boolean internal) {
            args.putBoolean("internal", internal);
            return this;
        }

        /** The theme of the screen's activity (FragmentWrapperActivity reads "theme"). */
        public WebViewBuilder setTheme(int theme) {
            args.putInt("theme", theme);
            return this;
        }

        /** The page opens without the user's session (this view never sends it). */
        public WebViewBuilder noAuth() {
            return this;
        }

        /** The screen takes the theme of the given activity. */
        public WebViewBuilder themed(android.app.Activity activity) {
            try {
                return setTheme(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                return this;
            }
        }

        public void show(android.content.Context context) {
            startNow(context);
        }
    }
}

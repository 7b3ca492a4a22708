/*
 * Shows a payment page in a full-screen WebView and turns reaching the payment-success address
 * into an activity result. Builder stores the page address under "redirect_url", and onCreate
 * reads it back. onCreateView configures the WebView and attaches both clients, and onViewCreated
 * sets up the toolbar and starts the first load. The Chrome client drives the progress bar. The
 * view client watches navigations for success and swaps the page for a retry view when a load
 * fails.
 */
package sova.x.live.views.da;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.NavigationHandle;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.fragments.AppKitFragment;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.live.views.error.ErrorActions;
import sova.x.live.views.error.ErrorView;

public class DaMoneyFragment extends AppKitFragment implements NavigationHandle {

    private WebView webView;
    private MaterialProgressBar progressBar;
    private String redirectUrl;
    private ErrorView errorView;

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public final void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public final void onProgressChanged(WebView view, int newProgress) {
            // Page progress arrives as 0–100 and is multiplied by 100, so 42 sets the bar to 4200;
            // at exactly 100 the bar is hidden, and any lower value shows it again.
            progressBar.setProgress(newProgress * 100);
            Dimens.setVisibility(progressBar, newProgress == 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    };

    private final WebViewClient webClient = new WebViewClient() {

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches the success address by prefix under either scheme, so anything appended
            // after it still matches. On a match the hosting activity ends with RESULT_OK and an
            // intent whose action marks a completed donation.
            if (url.startsWith("http://www.donationalerts.ru/donation/response/moneymailru/success") || url.startsWith("https://www.donationalerts.ru/donation/response/moneymailru/success")) {
                final Intent result = new Intent();
                result.setAction("SHOW_DONATION_OK_ACTION");
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
            // Returning false on every path lets the WebView load each URL itself, including the
            // success address.
            return false;
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Any load error hides the page and shows the error view; its retry calls loadUrl,
            // which flips the visibility back and reloads the same address.
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            errorView.showError(getContext().getString(R.string.network_error_description), getContext().getString(R.string.live_retry), new ErrorActions.ErrorPresenter() {
                @Override
                public void onRetry() {
                    loadUrl();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one Builder writes; the address is kept for every retry.
        redirectUrl = getArguments().getString("redirect_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.da_money_fragment, container, false);
        webView = (WebView) v.findViewById(R.id.daViewMoneyWebView);

        progressBar = (MaterialProgressBar) v.findViewById(R.id.daMoneyViewProgress);
        errorView = (ErrorView) v.findViewById(R.id.daMoneyViewError);
        errorView.setStyle(ContextCompat.getColor(getContext(), R.color.black), Color.TRANSPARENT, false);
        final WebSettings websettings = webView.getSettings();
        websettings.setAllowFileAccess(true);
        websettings.setAppCacheEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        websettings.setLoadWithOverviewMode(true);
        websettings.setUseWideViewPort(true);
        websettings.setSupportZoom(false);
        // Mixed-content mode exists only from Lollipop, so older versions keep the platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        websettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = getToolbar();
        toolbar.setTitle(getContext().getString(R.string.live_da_web_pay));
        ViewUtils.setNavigationIcon(getToolbar(), R.drawable.ic_temp_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from the toolbar finishes without setting a result, unlike the success
                // path.
                getActivity().finish();
            }
        });
        loadUrl();
    }

    private void loadUrl() {
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(redirectUrl);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both clients are detached before destroy so no later WebView callback reaches this
        // fragment's views; the field is then cleared.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed and paused together with the fragment.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    public static final class Builder extends FragmentLauncher {

        /**
         * Packs the address into the launch arguments that onCreate reads back.
         */
        public Builder(String redirectUrl) {
            super(DaMoneyFragment.class);
            getArgs().putString("redirect_url", redirectUrl);
        }
    }
}

/*
 * Loads one wiki page through the API when the parent asks for data and puts the returned HTML
 * into the parent's web view. The request is kept in a field from creation until its callback
 * runs, so onDestroy can cancel one that is still pending; each callback clears it first. A title
 * passed through the builder wins; otherwise the page's own title is set once the page arrives.
 * The nested builder fills the same argument keys that doLoadData and onResult read.
 */
package sova.x.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.vk.navigation.FragmentLauncher;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.ResultListener;

/**
 * A wiki page (a note or a community page): pages.get of "owner_id"/"page_id" with its HTML, shown
 * in the in-app web view under the page's title.
 */
public class WikiViewFragment extends WebViewFragment {

    /**
     * Set while pages.get is pending and cleared by either callback, so onDestroy cancels only a
     * live request.
     */
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Forces the in-app web view whatever the launcher passed, and does so before the parent's
        // onCreate runs.
        getArguments().putBoolean("in_app", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doLoadData() {
        Bundle args = getArguments();
        // A missing owner_id or page_id argument reads as 0 from the Bundle; need_html asks for
        // the page body as HTML.
        request = new ApiRequest2<JSONObject>("pages.get")
                .param("owner_id", args.getInt("owner_id"))
                .param("page_id", args.getInt("page_id"))
                .param("need_html", 1)
                .setCallback(new ResultListener<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        request = null;
                        JSONObject page = result.optJSONObject("response");
                        // With no response object, or with the view already torn down, there is
                        // nothing to show, so the result is dropped.
                        if (page == null || webView == null) {
                            return;
                        }
                        // A title given through Builder.setTitle is kept; an empty or absent one
                        // is replaced by the page's title.
                        if (TextUtils.isEmpty(getArguments().getString("title"))) {
                            setTitle(page.optString("title"));
                        }
                        // view_url serves as the base so relative links in the HTML resolve
                        // against the page's address; without it the base is null.
                        webView.loadDataWithBaseURL(page.optString("view_url", null), page.optString("html"), "text/html", "utf-8", null);
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        request = null;
                        WikiViewFragment.this.onError(error.message);
                    }
                }).exec();
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens a page: new Builder().setOwnerId(..).setPageId(..).show(context).
     */
    public static class Builder extends FragmentLauncher {

        public Builder() {
            super(WikiViewFragment.class);
        }

        public Builder setOwnerId(int ownerId) {
            args.putInt("owner_id", ownerId);
            return this;
        }

        public Builder setPageId(int pageId) {
            args.putInt("page_id", pageId);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        /** Where the page was opened from (e.g. the link's source), for the statistics. */
        public Builder setSource(String source) {
            args.putString("source", source);
            return this;
        }

        /** The page was opened from a link rather than from a list of pages. */
        public Builder setLinkMode(boolean linkMode) {
            args.putBoolean("link_mode", linkMode);
            return this;
        }

        public void show(android.content.Context context) {
            startNow(context);
        }
    }
}

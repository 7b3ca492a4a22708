package sova.x.fragments.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.FragmentLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;

/**
 * A market item (market.getById of "owner_id"_"id"): its photo, title, price and description.
 */
public class GoodFragment extends LoaderFragment {

    private VKImageView photo;
    private TextView title;
    private TextView price;
    private TextView description;
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(R.string.good);
        M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16));
        photo = new VKImageView(inflater.getContext());
        content.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(240)));
        title = new TextView(inflater.getContext());
        title.setTextSize(20);
        content.addView(title);
        price = new TextView(inflater.getContext());
        content.addView(price);
        description = new TextView(inflater.getContext());
        content.addView(description);
        scroll.addView(content);
        return scroll;
    }

    @Override
    protected void a() {
        Bundle args = getArguments();
        request = new ApiRequest2<JSONObject>("market.getById")
                .param("item_ids", args.getInt("owner_id") + "_" + args.getInt("id"))
                .param("extended", 1)
                .setCallback(new ResultListener<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        request = null;
                        JSONObject r = result.optJSONObject("response");
                        JSONArray items = r != null ? r.optJSONArray("items") : null;
                        JSONObject good = items != null ? items.optJSONObject(0) : null;
                        if (good == null) {
                            GoodFragment.this.onError(getString(R.string.error));
                            return;
                        }
                        title.setText(good.optString("title"));
                        JSONObject p = good.optJSONObject("price");
                        price.setText(p != null ? p.optString("text") : null);
                        description.setText(good.optString("description"));
                        photo.load(good.optString("thumb_photo", null));
                        b();
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        request = null;
                        GoodFragment.this.onError(error.message);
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

    public static class Builder extends FragmentLauncher {

        /** Where the item was opened from. */
        public enum Source {
            link, market, wall
        }

        public Builder(Source source, int ownerId, int id) {
            super(GoodFragment.class);
            args.putString("source", source.name());
            args.putInt("owner_id", ownerId);
            args.putInt("id", id);
        }
    }
}

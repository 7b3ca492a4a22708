/*
 * Opens the editor for one stories privacy setting. It receives the setting key as the
 * "settings_key" intent extra and requests all privacy categories. It then looks in the "stories"
 * category for that key and replaces its content with StorySettingsFragment, which holds a copy of
 * the setting. Any other outcome, including an API error, finishes the activity. The request field
 * is shared with onDestroy, which cancels it while it is still pending. The nested fragment shows
 * the setting's title as a header and sends the edited value when saving.
 */
package com.vk.stories;

import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.attachpicker.util.PickerFonts;
import com.vk.core.util.Screen;
import com.vk.navigation.FragmentsLogic;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

import sova.x.R;
import sova.x.VKActivity;
import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.api.ApiTask;
import sova.x.api.account.GetPrivacySettings;
import sova.x.api.account.SetPrivacySettings;
import sova.x.data.PrivacyCategory;
import sova.x.data.PrivacySetting;
import sova.x.fragments.PrivacyEditFragment;

public class StoryPrivacySettingsActivity extends VKActivity {
    String settingsKey;
    ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsKey = getIntent().getStringExtra("settings_key");

        setContentView(R.layout.activity_story_privacy_settings);
        wrapper = (FrameLayout) findViewById(R.id.fragment_wrapper);

        // Whether stories may be posted is passed into the settings request.
        request = new GetPrivacySettings(StoriesController.canPostStories()).setCallback(new ApiCallback2(this) {
            @Override public void success(Object result) {
                ArrayList<PrivacyCategory> categories = (ArrayList<PrivacyCategory>) result;
                // Cleared on success so onDestroy does not cancel a request that has already
                // completed.
                request = null;
                if (categories != null) {
                    for (int i = 0; i < categories.size(); i++) {
                        // Only the "stories" category with at least one setting is searched; other
                        // categories are skipped.
                        if ("stories".equals(categories.get(i).id) && categories.get(i).settings != null && categories.get(i).settings.size() > 0) {
                            wrapper.removeAllViews();
                            PrivacySetting setting = null;
                            // The loop does not stop at a match, so if keys repeat the last
                            // matching setting is used.
                            for (int ii = 0; ii < categories.get(i).settings.size(); ii++) {
                                if (categories.get(i).settings.get(ii).key.equals(settingsKey)) {
                                    setting = categories.get(i).settings.get(ii);
                                }
                            }
                            if (setting != null) {
                                Bundle b = new Bundle();
                                // The fragment gets a copy built from the fetched setting, not the
                                // list's own object.
                                b.putParcelable("setting", new PrivacySetting(setting));
                                FragmentsLogic.Companion.getDefaultLogic().replaceFragment(StoryPrivacySettingsActivity.this, StorySettingsFragment.class, b);
                                // Returning skips the finish below; if no category yields a
                                // matching setting, the activity closes.
                                return;
                            }
                        }
                    }
                }
                finish();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                super.onError(error);
                // On error the base callback handles it first, then the activity closes.
                finish();
            }
        }).exec();
    }

    FrameLayout wrapper;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still set only if no success arrived before destruction: the answer is no longer wanted.
        if (request != null) {
            request.cancel();
        }
    }

    public static class StorySettingsFragment extends PrivacyEditFragment {
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The edit screen is shown in a loader layout without a shadow.
            setContentLayout(R.layout.appkit_loader_fragment_no_shadow);
        }

        @Override public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Toolbar toolbar = getToolbar();
            if (toolbar != null) {
                // The back icon is decoded from a resource and tinted with MULTIPLY to the dark
                // picker icon color.
                toolbar.setNavigationIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_back_24)));
                toolbar.getNavigationIcon()
                        .setColorFilter(ContextCompat.getColor(toolbar.getContext(), R.color.picker_dark_icon), PorterDuff.Mode.MULTIPLY);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        }

        /**
         * A single header row shows the title of the inherited setting in a medium typeface.
         */
        @Override protected final View[] createHeaderViews() {
            TextView tv = new TextView(getActivity());
            int hpadding = tv.getContext().getResources().getDimensionPixelSize(R.dimen.standard_list_item_padding);
            tv.setPadding(hpadding, Screen.dp(17), hpadding, Screen.dp(19));
            tv.setTextColor(0xFF5A5D61);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tv.setText(setting.title);
            tv.setTypeface(PickerFonts.getMedium());
            return new View[]{tv};
        }

        @Override protected final void onSaveClicked() {
            // When getSetting returns null nothing is sent.
            PrivacySetting setting = getSetting();
            if (setting != null) {
                ApiRequest2 request = new SetPrivacySettings(setting.key, setting.toApiValue());
                // Silent: no callback, so neither a result nor an error is shown.
                request.setCallback(null)
                        .exec();
            }
        }
    }
}

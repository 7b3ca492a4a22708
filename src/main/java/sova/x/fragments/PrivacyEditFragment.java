/*
 * Edits one privacy setting's rule as a single-choice list. onCreate reads the setting from the
 * arguments and fills the list at once from its supported values through loadPage. onViewCreated
 * then asks subclasses for header views and refreshes the list. RulesAdapter puts the headers
 * first and one radio row per value after them, checking each row whose key matches a rule in
 * setting.rules. Choosing a row replaces setting.rules and rebinds, and Done hands the setting
 * back through onSaveClicked before the screen closes.
 */
package sova.x.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vk.navigation.Navigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.brasavel.appkit.fragments.BaseRecyclerFragment;
import sova.x.R;
import sova.x.data.PrivacySetting;
import sova.x.ui.holders.RadioHolder;

/**
 * Edits one privacy setting (the argument "setting"): its title and header views above one radio row per supported value;
 * picking a row makes that value the setting's rule. Done calls onSaveClicked (by default the edited setting becomes the
 * screen's result "setting") and closes the screen.
 */
public class PrivacyEditFragment extends BaseRecyclerFragment<PrivacySetting.PrivacyRule>
        implements RadioHolder.RadioListener<PrivacySetting.PrivacyRule> {

    /**
     * View type of the radio rows; it is 0, so it never clashes with header types, which start at
     * 1.
     */
    private static final int TYPE_RULE = 0;

    protected PrivacySetting setting;
    /**
     * Starts empty so the adapter can count and bind rows before onViewCreated has built the real
     * headers.
     */
    private View[] headers = new View[0];
    private final RulesAdapter adapter = new RulesAdapter();

    public PrivacyEditFragment() {
        super(100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = getArguments().getParcelable("setting");
        setHasOptionsMenu(true);
        if (setting != null) {
            setTitle(setting.title);
        }
        // The rows need no request, so they are built here before the view exists; loadPage does
        // not use the offset or count.
        loadPage(0, perPage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Headers exist only once the view does; updateList is called after so the list picks up
        // the new header count above the rules already loaded.
        headers = createHeaderViews();
        updateList();
    }

    /** Views shown above the rules; none by default. */
    protected View[] createHeaderViews() {
        return new View[0];
    }

    public PrivacySetting getSetting() {
        return setting;
    }

    /** Hands the edited setting back to the screen that opened this one. */
    protected void onSaveClicked() {
        Intent data = new Intent();
        data.putExtra("setting", setting);
        getActivity().setResult(Activity.RESULT_OK, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.done, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            // The result is set before finish() so it is already in place when the screen closes.
            onSaveClicked();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The supported values are known: no request. */
    @Override
    protected void loadPage(int offset, int count) {
        List<PrivacySetting.PrivacyRule> rules = new ArrayList<>();
        if (setting != null) {
            for (String value : setting.supportedValues) {
                // A value with no matching string keeps the raw value as its title; see titleOf.
                rules.add(new PrivacySetting.PrivacyRule(value, titleOf(value)));
            }
        }
        onDataLoaded(rules);
    }

    private String titleOf(String value) {
        // Looks up the string named privacy_rule_ plus the value, so the value "friends" looks up
        // privacy_rule_friends; getIdentifier returns 0 when no such string exists, and then the
        // raw value is shown.
        int res = getResources().getIdentifier("privacy_rule_" + value, "string", getActivity().getPackageName());
        return res != 0 ? getString(res) : value;
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return false;
    }

    @Override
    protected RecyclerView.Adapter getRecyclerAdapter() {
        return adapter;
    }

    @Override
    public void onRuleSelected(PrivacySetting.PrivacyRule rule) {
        // Replaces any earlier rules with just this one, so a single value is selected;
        // Collections.singletonList cannot be changed, so it is copied into an ArrayList.
        setting.rules = new ArrayList<>(Collections.singletonList(rule));
        // Rebinds every row so the check moves from the old row to the new one.
        adapter.notifyDataSetChanged();
    }

    private boolean isSelected(PrivacySetting.PrivacyRule rule) {
        for (PrivacySetting.PrivacyRule r : setting.rules) {
            // Rules match by key, not by identity, so rules built in loadPage match the ones that
            // came with the setting.
            if (r.key().equals(rule.key())) {
                return true;
            }
        }
        return false;
    }

    private final class RulesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * With two headers, positions 0 and 1 get view types 1 and 2, and position 2 gets
         * TYPE_RULE.
         */
        @Override
        public int getItemViewType(int position) {
            // A header view is its own type: position + 1.
            return position < headers.length ? position + 1 : TYPE_RULE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_RULE) {
                return new RadioHolder(parent, PrivacyEditFragment.this);
            }
            // viewType - 1 turns a header's view type back into its index in headers.
            return new RecyclerView.ViewHolder(headers[viewType - 1]) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RadioHolder) {
                // Rows come after the headers, so the data index is the position minus the header
                // count; with two headers, position 2 binds data.get(0).
                PrivacySetting.PrivacyRule rule = data.get(position - headers.length);
                ((RadioHolder) holder).setChecked(isSelected(rule)).setItem(rule);
            }
        }

        @Override
        public int getItemCount() {
            return headers.length + data.size();
        }
    }

    /** Opens the editor for a setting; the edited setting comes back as the result "setting". */
    public static class PrivacyEditBuilder extends Navigator {

        public PrivacyEditBuilder() {
            super(PrivacyEditFragment.class);
        }

        public PrivacyEditBuilder setSetting(PrivacySetting setting) {
            // Stored under the same key that onCreate reads.
            getArgs().putParcelable("setting", setting);
            return this;
        }
    }
}

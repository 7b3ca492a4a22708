/*
 * Shows a profile's details as plain text rows in a scrolling vertical list. onCreateContentView
 * builds the list once from the "items" argument, and the toolbar title comes from "title".
 * Builder stores both arguments.
 */
package sova.x.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;
import com.vk.profile.data.DetailsItem;

import java.util.ArrayList;

import me.brasavel.appkit.fragments.ToolbarFragment;

/**
 * A profile's details ("items", DetailsItem rows) under its name ("title"): section headers and rows of a
 * title, the text, a subtitle and an extra line; a row with an intent starts it when tapped.
 */
public class ProfileDetailsFragment extends ToolbarFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getArguments().getString("title"));
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        ArrayList<DetailsItem> items = getArguments().getParcelableArrayList("items");
        for (final DetailsItem item : items) {
            TextView row = new TextView(inflater.getContext());
            // Headers get 16dp of top padding and other rows get 8dp, which sets sections apart.
            row.setPadding(Screen.dp(16), Screen.dp(item.isHeader() ? 16 : 8), Screen.dp(16), Screen.dp(8));
            StringBuilder text = new StringBuilder();
            // The four parts are joined with newlines and null or empty ones are skipped: a title
            // "Work" and a subtitle "City" with no text or extra give "Work\nCity".
            for (String line : new String[]{item.getTitle(), item.getText(), item.getSubtitle(), item.getExtra()}) {
                if (!TextUtils.isEmpty(line)) {
                    // A newline goes only between two parts, so a row never gets a leading or
                    // doubled break.
                    if (text.length() > 0) text.append('\n');
                    text.append(line);
                }
            }
            row.setText(text);
            // Only rows with an intent get a click listener; item is final so the listener can
            // read it.
            if (item.getIntent() != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(item.getIntent());
                    }
                });
            }
            list.addView(row);
        }
        // The list is wrapped in a ScrollView so long details can scroll.
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(list);
        return scroll;
    }

    public static class Builder extends FragmentLauncher {
        public Builder(ArrayList<DetailsItem> items, String title) {
            super(ProfileDetailsFragment.class);
            args.putParcelableArrayList("items", items);
            args.putString("title", title);
        }
    }
}

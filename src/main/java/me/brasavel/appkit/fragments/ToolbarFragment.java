package me.brasavel.appkit.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A screen with a toolbar above its content, which {@link #a(LayoutInflater, ViewGroup, Bundle)}
 * creates (or which comes from a layout resource given to the constructor).
 */
public abstract class ToolbarFragment extends AppKitFragment {

    private final int layout;

    public ToolbarFragment() {
        this(0);
    }

    public ToolbarFragment(int layout) {
        this.layout = layout;
    }

    /** Creates the content below the toolbar. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return layout != 0 ? inflater.inflate(layout, container, false) : new View(inflater.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(inflater.getContext());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setToolbar(toolbar);
        View content = wrapContent(inflater, a(inflater, root, savedInstanceState));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /** Puts the content created by a(...) into the view below the toolbar. */
    View wrapContent(LayoutInflater inflater, View content) {
        return content;
    }

    /** Sets the toolbar's navigation icon. */
    public void h(int iconRes) {
        if (I() != null) {
            I().setNavigationIcon(iconRes);
        }
    }
}

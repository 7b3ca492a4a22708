package me.brasavel.appkit.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import sova.x.R;

/**
 * A screen with a toolbar above its content, which {@link #onCreateContentView(LayoutInflater, ViewGroup, Bundle)}
 * creates (or which comes from a layout resource given to the constructor). A page nested in another
 * screen (a tab) has no toolbar of its own.
 */
public abstract class ToolbarFragment extends AppKitFragment {

    private final int layout;
    /** The window layout that frames the screen (a Toolbar @id/toolbar and a ViewGroup @id/window_content), or 0. */
    private int windowLayout;

    public ToolbarFragment() {
        this(0);
    }

    public ToolbarFragment(int layout) {
        this.layout = layout;
    }

    /** Frames the screen in the given window layout instead of the plain toolbar-over-content one. */
    protected void setWindowLayout(int layoutRes) {
        windowLayout = layoutRes;
    }

    /** Creates the content below the toolbar. */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return layout != 0 ? inflater.inflate(layout, container, false) : new View(inflater.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (windowLayout != 0) {
            View window = inflater.inflate(windowLayout, container, false);
            Toolbar toolbar = (Toolbar) window.findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            setToolbar(toolbar);
            ViewGroup frame = (ViewGroup) window.findViewById(R.id.window_content);
            frame.addView(wrapContent(inflater, onCreateContentView(inflater, frame, savedInstanceState)));
            return window;
        }
        if (getParentFragment() != null) {
            // a page of a tabbed screen: that screen's toolbar and tab strip stand above it
            return wrapContent(inflater, onCreateContentView(inflater, container, savedInstanceState));
        }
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
        View content = wrapContent(inflater, onCreateContentView(inflater, root, savedInstanceState));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /** Puts the content created by onCreateContentView(...) into the view below the toolbar. */
    View wrapContent(LayoutInflater inflater, View content) {
        return content;
    }

    /** Sets the toolbar's navigation icon. */
    public void setNavigationIcon(int iconRes) {
        if (getToolbar() != null) {
            getToolbar().setNavigationIcon(iconRes);
        }
    }
}

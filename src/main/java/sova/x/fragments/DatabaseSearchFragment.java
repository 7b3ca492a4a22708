/*
 * Shows a dialog with no title, holding a search field above a list whose adapter comes from the
 * subclass's createAdapter. Each edit of the field is run through the adapter's filter, so the
 * adapter must implement Filterable or the casts fail. Tapping a row passes that row's adapter
 * item to the selection listener, when one is set, and closes the dialog.
 */
package sova.x.fragments;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import sova.x.Density;

public abstract class DatabaseSearchFragment<T> extends DialogFragment {
    /**
     * Optional and set through setSelectionListener. While it is null, a tap only closes the
     * dialog.
     */
    private ItemSelectionListener<T> selectionListener;
    /**
     * Created in onCreateView and then read by both the text watcher and the click handler.
     */
    private ListAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    public abstract ListAdapter createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog, so the window setup is
        // skipped. ADJUST_RESIZE lets the keyboard shrink the window, and the window is pinned to
        // the top centre.
        if(getDialog() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText et = new EditText(getActivity());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if(getArguments() != null && getArguments().containsKey("hint")) {
            et.setHint(getArguments().getString("hint"));
        }
        final LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // All four margins of the search field are set to 10dp.
        etParams.leftMargin = (etParams.rightMargin = (etParams.bottomMargin = (etParams.topMargin = Density.dp(10.0f))));
        layout.addView(et, etParams);
        final ListView listView = new ListView(getActivity());
        // Before API 14 the list background and cache colour hint are set to opaque white.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            listView.setBackgroundColor(Color.WHITE);
            listView.setCacheColorHint(Color.WHITE);
        }
        layout.addView(listView);
        // The field is assigned here, before any listener that reads it is attached.
        listView.setAdapter(this.adapter = this.createAdapter());
        // Every finished edit re-filters the list. Right after the watcher is attached, a null
        // filter runs once, so the list is filled before any typing.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            }

            @Override
            public final void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            }

            @Override
            public final void afterTextChanged(final Editable editable) {
                ((Filterable) DatabaseSearchFragment.this.adapter).getFilter().filter((CharSequence)editable);
            }
        });
        ((Filterable) this.adapter).getFilter().filter((CharSequence) null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                // The tapped position n is looked up in the adapter, and the item is cast
                // unchecked to T.
                final T item = (T)DatabaseSearchFragment.this.adapter.getItem(n);
                if (DatabaseSearchFragment.this.selectionListener != null) {
                    DatabaseSearchFragment.this.selectionListener.onItemSelected(item);
                }
                // The dialog closes after every tap, whether or not a listener was notified.
                DatabaseSearchFragment.this.dismiss();
            }
        });
        return layout;
    }

    public final void setSelectionListener(final ItemSelectionListener<T> listener) {
        this.selectionListener = listener;
    }

    public interface ItemSelectionListener<T> {
        void onItemSelected(T item);
    }
}

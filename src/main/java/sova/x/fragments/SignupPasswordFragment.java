/*
 * Shows a signup step where the user enters a password, with a randomly generated example password
 * shown in accent styling. The host sets a SelectAction callback, which is notified when the
 * keyboard's editor action fires on the password field, and it reads the typed value back through
 * getPassword while the view exists. The view is built in onCreateView, the keyboard is opened
 * once layout has run, and the view reference is dropped in onDestroyView.
 */
package sova.x.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.core.ui.Font;
import com.vk.core.util.Screen;

import java.math.BigInteger;
import java.security.SecureRandom;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.callbacks.SelectAction;
import sova.x.ui.bubble.ShadowDrawable;

public class SignupPasswordFragment extends Fragment {
    /**
     * Creation time, restored from the "init_time" saved-state key on re-creation so it keeps its
     * first value.
     */
    private long initTime;
    private SelectAction callback;
    private String infoText;
    private View rootView;
    private SecureRandom random = new SecureRandom();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            initTime = savedInstanceState.getLong("init_time");
        } else {
            initTime = System.currentTimeMillis();
        }
    }


    public final void setCallback(SelectAction selectAction) {
        this.callback = selectAction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_password, null);

        TextView info2 = (TextView) rootView.findViewById(R.id.signup_text_info_2);
        // Forty random bits in base 32 give at most eight characters from 0-9 and a-v, fewer when
        // high digits are zero.
        info2.setText(getString(R.string.signup_example_pass, new BigInteger(40, random).toString(32)));

        View top_block = rootView.findViewById(R.id.top_block);
        // Padding is captured first because setting a background drawable replaces the view's
        // padding with the drawable's own.
        int topPadding = top_block.getPaddingLeft();
        int topPadding2 = top_block.getPaddingTop();
        int topPadding3 = top_block.getPaddingRight();
        int topPadding4 = top_block.getPaddingBottom();

        getResources();
        float px = Dimens.dp(2.0f);
        // Tablets get the bubble without its tail.
        boolean showTail = !Screen.isTablet(inflater.getContext());
        top_block.setBackgroundDrawable(new ShadowDrawable(0xffffffff, px, showTail));
        top_block.setPadding(topPadding, topPadding2, topPadding3, topPadding4);

        if (infoText != null) {
            TextView info = (TextView) rootView.findViewById(R.id.signup_text_info_1);
            info.setText(infoText);
        }

        rootView.findViewById(R.id.signup_pass_edit).requestFocus();

        ((EditText) rootView.findViewById(R.id.signup_pass_edit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Any editor action counts as done; returning false lets the default handling
                // still run.
                if (callback != null)
                    callback.onDone();
                return false;
            }
        });

        TextView tv = (TextView) rootView.findViewById(R.id.signup_text_info_2);

        String str = tv.getText().toString();
        // indexOf gives -1 when there is no colon, so char_pos is 0 and styling is skipped; for
        // "Example: ab12" char_pos is 8, leaving " ab12" to be styled.
        int char_pos = str.indexOf(":") + 1;
        // Also skips the case where the colon is the last character and nothing follows it.
        if (char_pos > 0 && char_pos < str.length()) {
            SpannableStringBuilder sb = new SpannableStringBuilder(str.substring(0, char_pos));

            Spannable spText = Spannable.Factory.getInstance().newSpannable(str.substring(char_pos, str.length()));

            spText.setSpan(new Font.TypefaceSpan(Font.Medium), 0, spText.length(), 0);

            int color = getResources().getColor(R.color.text_blue);

            spText.setSpan(new ForegroundColorSpan(color), 0, spText.length(), 0);

            sb.append(spText);

            // выставляем текст
            tv.setText(sb);
        }
        // Posting defers the focus and keyboard request until the view is attached; the null
        // checks cover the fragment being detached or its view destroyed before the post runs.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && rootView != null) {
                    rootView.findViewById(R.id.signup_pass_edit).requestFocus();
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(rootView.findViewById(R.id.signup_pass_edit), 0);
                }
            }
        });
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the posted runnable does nothing once the view is gone.
        rootView = null;
    }

    /**
     * Must be called between onCreateView and onDestroyView, because rootView is dereferenced
     * directly.
     */
    public final String getPassword() {
        TextView edit = (TextView) rootView.findViewById(R.id.signup_pass_edit);
        return edit.getText().toString();
    }

}

/*
 * Regroups a number in an EditText with spaces as thousands separators after every edit.
 * afterTextChanged strips existing spaces, parses the text with DecimalFormat, and writes back the
 * formatted number. It then moves the cursor by the change in length. Text that does not parse is
 * left as typed.
 */
package sova.x.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * Adds thousands separators (spaces) to text while user
 * typing or modifying existing content programmatically.
 */
public final class ThousandsSeparatorWatcher implements TextWatcher {

    private DecimalFormat formatter = new DecimalFormat();
    private EditText editText;

    public ThousandsSeparatorWatcher(EditText watchedEditText) {
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        editText = watchedEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Setting the text here would call afterTextChanged again, so the watcher detaches first
        // and reattaches at the end, even after a failed parse.
        editText.removeTextChangedListener(this);
        try {
            int inilen = editText.getText().length();
            String v = s.toString().replace(String.valueOf(formatter.getDecimalFormatSymbols().getGroupingSeparator()), "");
            // Empty text or text that does not begin with a number throws ParseException, which
            // skips the rewrite.
            Number n = formatter.parse(v);
            int cp = editText.getSelectionStart();
            editText.setText(formatter.format(n));
            int endlen = editText.getText().length();
            // Typing "1234" with the cursor at 4 becomes "1 234", one character longer, so the
            // cursor moves to 5.
            int sel = cp + (endlen - inilen);
            if (sel > 0 && sel <= editText.getText().length()) {
                editText.setSelection(sel);
            } else {
                editText.setSelection(editText.getText().length() - 1);
            }
        } catch (NumberFormatException | ParseException ignored) {
        }
        editText.addTextChangedListener(this);
    }
}

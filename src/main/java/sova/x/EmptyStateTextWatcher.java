package sova.x;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that reports only when the text turns empty or non-empty (and once for the first
 * change it sees).
 */
public abstract class EmptyStateTextWatcher implements TextWatcher {

    private Boolean empty;

    public abstract void onEmptyStateChanged(boolean empty);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean nowEmpty = s.length() == 0;
        if (empty == null || empty != nowEmpty) {
            empty = nowEmpty;
            onEmptyStateChanged(nowEmpty);
        }
    }
}

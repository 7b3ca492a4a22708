/*
 * Closes the hosting activity of the HtmlGameFragment when the bound view is clicked.
 */
package sova.x.fragments;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    final HtmlGameFragment this$0;

    FinishClickListener(HtmlGameFragment htmlGameFragment) {
        this.this$0 = htmlGameFragment;
    }

    @Override
    public final void onClick(View view) {
        this.this$0.getActivity().finish();
    }
}

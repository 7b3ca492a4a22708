package sova.x;

import android.app.Activity;
import android.widget.Toast;

import sova.app.utils.L;

/** Screen helpers shared by screens and attachments. */
public class Navigator {

    /** Tells the user that something could not be opened; finish closes the screen as well. */
    public static void showError(Activity activity, boolean finish) {
        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
        if (finish) {
            activity.finish();
        }
    }

    /** Names the screen the activity shows, for the statistics (kept in the log). */
    public static void setScreenName(Activity activity, String name) {
        L.d("screen", name);
    }
}

/*
 * Opens the postpone dialog through FragmentPostponeDialogLauncher on behalf of a Host fragment,
 * changes its time with the time picker, and taps Save. Host records the request code, result code
 * and data that onActivityResult receives, so the test can read what the dialog handed back.
 * Fragment transactions and dialog work stay pending until they are executed or the looper is
 * idled, so each step does one of these before reading views.
 */
package com.vk.newsfeed.posting.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.vk.core.util.AppContextHolder;
import com.vk.newsfeed.posting.viewpresenter.settings.FragmentPostponeDialogLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

import sova.x.R;

/**
 * The postpone dialog of a new post: it opens on the given date, a time picked within the allowed range
 * replaces the time, and Save hands the date back to the screen that opened it (request code 50).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostingPostponeSettingsDialogFragmentTest {

    /**
     * Has no view; it keeps only the last result it received.
     */
    public static class Host extends Fragment {
        int requestCode;
        int resultCode;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Test
    public void aPickedTimeIsSavedToTheOpeningScreen() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = app;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host();
        // Added by tag without a container, since it only has to exist as the target of the
        // dialog's result.
        activity.getFragmentManager().beginTransaction().add(host, "host").commitNow();

        // Two days ahead at 10:00, so the dialog opens showing 10:00.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        new FragmentPostponeDialogLauncher(host).showPostponeDialog(start.getTime());
        activity.getFragmentManager().executePendingTransactions();
        // The launcher adds the dialog under the tag PostingPostponeSettingsDialogFragment, and
        // the test looks it up by that tag.
        PostingPostponeSettingsDialogFragment dialog = (PostingPostponeSettingsDialogFragment)
                activity.getFragmentManager().findFragmentByTag("PostingPostponeSettingsDialogFragment");
        TextView time = dialog.getView().findViewById(R.id.posting_postpone_settings_time_text);
        assertEquals("10:00", time.getText().toString());

        time.performClick();
        activity.getFragmentManager().executePendingTransactions();
        // Tapping the time text opens a TimePickerDialog, which is the latest dialog Robolectric
        // has shown.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 12:30 on a day two days ahead is a time the dialog accepts, so the time text is expected
        // to change to 12:30.
        picker.updateTime(12, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the picker's answer reaches the time text before the text is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("12:30", time.getText().toString());

        dialog.getView().findViewById(R.id.posting_postpone_settings_save_button).performClick();
        assertEquals(50, host.requestCode);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        Calendar saved = Calendar.getInstance();
        // The date extra keeps the start's day but has the picked hour and minute; the day is
        // compared as the day of the year.
        saved.setTime((Date) host.data.getSerializableExtra("date"));
        assertEquals(start.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));
        // Idles again so the dialog's dismissal runs, after which the dialog is no longer added.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }
}

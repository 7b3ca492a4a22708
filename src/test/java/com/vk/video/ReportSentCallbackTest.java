/*
 * Feeds a single true value to a ReportSentCallback through an RxJava Observable and checks that
 * the latest toast shows the report_sent string. Robolectric's ShadowToast records the toast, so
 * no screen is needed.
 */
package com.vk.video;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.Observable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportSentCallbackTest {

    /** A report the server accepted tells the user so. */
    @Test
    public void acceptedReportShowsToast() {
        Application app = RuntimeEnvironment.getApplication();
        // Observable.just emits during subscribe, so the value reaches the callback before this
        // line returns. The application is passed as both constructor arguments.
        Observable.just(Boolean.TRUE).subscribe(new ReportSentCallback(app, app));
        assertEquals(app.getString(sova.x.R.string.report_sent), ShadowToast.getTextOfLatestToast());
    }
}

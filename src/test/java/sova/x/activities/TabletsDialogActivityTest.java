/*
 * Creates TabletsDialogActivity, replaces its content with a bare view, and checks that
 * setContentView places the view directly inside a FitSystemWindowsFragmentWrapperFrameLayout that
 * still sits in the window's decor view.
 */
package sova.x.activities;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.vk.core.view.FitSystemWindowsFragmentWrapperFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dialog activity shows its content inside a fit-system-windows frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabletsDialogActivityTest {

	@Test
	public void contentIsWrappedInFitSystemWindowsFrame() {
		TabletsDialogActivity a = Robolectric.buildActivity(TabletsDialogActivity.class).setup().get();
		View content = new View(a);
		a.setContentView(content);
		assertTrue(content.getParent() instanceof FitSystemWindowsFragmentWrapperFrameLayout);
		// The shared root shows the wrapper is attached to the window rather than left detached.
		assertSame(a.getWindow().getDecorView(), content.getRootView());
	}
}

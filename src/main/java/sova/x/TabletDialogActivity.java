/*
 * The activity takes its window settings and the fragment to host from the launching intent's
 * extras. onCreate applies an optional theme, installs a FrameLayout container and sizes the
 * window through applyWindowParams. Only on first creation does it instantiate the fragment class
 * from extra "class" with the "args" bundle. DialogArgs writes the "dialog_*" keys that
 * applyWindowParams reads back. Hosted screens register ActivityResultListeners here and receive
 * the results routed through onActivityResult.
 */
package sova.x;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vk.navigation.ActivityResultListener;
import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.ScreenRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the launched fragment in a window sized like a dialog: DialogArgs set its width, margin,
 * gravity, background and animations.
 */
public class TabletDialogActivity extends VKActivity implements View.OnClickListener, ScreenRegistry {

	/**
	 * Filled through the ScreenRegistry methods; onActivityResult walks a copy, so a listener may
	 * remove itself while it is being called.
	 */
	private final List<ActivityResultListener> resultListeners = new ArrayList<>();

	/**
	 * Each setter stores one key in the builder's args and returns this for chaining.
	 * setBackgroundColor and setBackgroundResource share "dialog_background", so the last call
	 * wins and the value always goes to setBackgroundDrawableResource.
	 */
	public static class DialogArgs extends FragmentLauncher.LaunchBuilder {

		public DialogArgs() {
			this(TabletDialogActivity.class);
		}

		public DialogArgs(Class<? extends Activity> activity) {
			super(activity);
		}

		public DialogArgs setGravity(int gravity) {
			args.putInt("dialog_gravity", gravity);
			return this;
		}

		public DialogArgs setSoftInputMode(int mode) {
			args.putInt("dialog_soft_input", mode);
			return this;
		}

		public DialogArgs setWidth(int width) {
			args.putInt("dialog_width", width);
			return this;
		}

		public DialogArgs setMaxWidth(int width) {
			args.putInt("dialog_max_width", width);
			return this;
		}

		public DialogArgs setMaxHeight(int height) {
			args.putInt("dialog_max_height", height);
			return this;
		}

		/** The least space left between the window and each side of the screen. */
		public DialogArgs setMargin(int margin) {
			args.putInt("dialog_margin", margin);
			return this;
		}

		public DialogArgs setBackgroundColor(int colorRes) {
			args.putInt("dialog_background", colorRes);
			return this;
		}

		public DialogArgs setBackgroundResource(int drawableRes) {
			args.putInt("dialog_background", drawableRes);
			return this;
		}

		public DialogArgs setWindowAnimations(int style) {
			args.putInt("dialog_animations", style);
			return this;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate for the theme to reach the window and its
		// views; 0 keeps the manifest's theme.
		int theme = getIntent().getIntExtra("theme", 0);
		if (theme != 0) {
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		FrameLayout wrapper = new FrameLayout(this);
		wrapper.setId(R.id.fragment_wrapper);
		setContentView(wrapper);
		// getExtras is null for an intent without extras; an empty bundle makes every lookup fall
		// back to its default.
		applyWindowParams(getWindow(), getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
		// After a recreation the fragment manager restores the hosted fragment itself, and showing
		// it again would add a duplicate.
		if (savedInstanceState == null) {
			Class<? extends Fragment> fragment = (Class<? extends Fragment>) getIntent().getSerializableExtra("class");
			if (fragment != null) {
				showFragment(fragment, getIntent().getBundleExtra("args"));
			}
		}
	}

	public final void showFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
		Fragment fragment;
		try {
			// Needs a public no-argument constructor; any reflection failure becomes an unchecked
			// RuntimeException.
			fragment = fragmentClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		fragment.setArguments(args);
		android.app.FragmentTransaction t = getFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, fragment);
		// A screen opened from a shown one goes back to it.
		if (getFragmentManager().findFragmentById(R.id.fragment_wrapper) != null) {
			t.addToBackStack(null);
		}
		t.commit();
	}

	/** Hands each activity result on to the hosted screens' listeners, in the order they were added. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityResultListener l : new ArrayList<>(resultListeners)) {
			l.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void addActivityResultListener(ActivityResultListener listener) {
		resultListeners.add(listener);
	}

	@Override
	public final void removeActivityResultListener(ActivityResultListener listener) {
		resultListeners.remove(listener);
	}

	/** The hosted screens' toolbar back arrow: back to the previous screen, from the first one out of the dialog. */
	@Override
	public void onClick(View v) {
		onBackPressed();
	}

	/**
	 * Example on a 1080 by 1920 screen with margin 48: the width defaults to 1080 - 96 = 984, a
	 * max width of 720 lowers it to 720, and an explicit width of 2000 is capped at 984. The
	 * height stays WRAP_CONTENT unless a max height is given; that replaces it with min(max, 1920
	 * - 96), so a max of 2000 gives 1824.
	 */
	private void applyWindowParams(Window window, Bundle b) {
		WindowManager.LayoutParams lp = window.getAttributes();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int margin = b.getInt("dialog_margin", 0);
		int width = b.getInt("dialog_width", screenWidth - 2 * margin);
		if (b.containsKey("dialog_max_width")) {
			width = Math.min(width, b.getInt("dialog_max_width"));
		}
		lp.width = Math.min(width, screenWidth - 2 * margin);
		int height = b.getInt("dialog_height", ViewGroup.LayoutParams.WRAP_CONTENT);
		if (b.containsKey("dialog_max_height")) {
			height = Math.min(b.getInt("dialog_max_height"), screenHeight - 2 * margin);
		}
		lp.height = height;
		lp.gravity = b.getInt("dialog_gravity", Gravity.CENTER);
		if (b.containsKey("dialog_soft_input")) {
			lp.softInputMode = b.getInt("dialog_soft_input");
		}
		if (b.containsKey("dialog_animations")) {
			lp.windowAnimations = b.getInt("dialog_animations");
		}
		// The attributes object was only read from the window, and the changes take effect once it
		// is set back.
		window.setAttributes(lp);
		if (b.containsKey("dialog_background")) {
			window.setBackgroundDrawableResource(b.getInt("dialog_background"));
		}
	}
}

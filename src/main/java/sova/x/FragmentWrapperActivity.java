/*
 * Hosts one fragment in a wrapper activity. onCreate reads an optional "args" bundle from the
 * launching intent to configure the window, orientation, transitions, theme and background. It
 * then installs a frame layout either through the navigation delegate or as the plain content
 * view, and places the fragment resolved from the intent extras into it. A lazily created listener
 * list forwards activity results to registered listeners. The withoutAnimation flag, set once in
 * onCreate and read in finish, suppresses the open and close transitions.
 */
package sova.x;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vk.core.view.FitSystemWindowsFragmentWrapperFrameLayout;
import com.vk.music.headset.HeadsetManager;
import com.vk.navigation.ActivityResultListener;
import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.NavigationDelegateActivity;
import com.vk.navigation.ScreenRegistry;

import java.util.ArrayList;
import java.util.List;

import sova.x.auth.AuthSession;
import sova.x.fragments.Selectable;

public class FragmentWrapperActivity extends NavigationDelegateActivity implements ScreenRegistry {

    /**
     * Stays null until the first listener is added, so both the dispatch and remove paths must
     * check for null.
     */
    private List<ActivityResultListener> resultListeners;
    private boolean withoutAnimation = false;

    public static final class Builder extends FragmentLauncher.LaunchBuilder {

        public Builder() {
            // Binds the launch builder to this activity class so launched intents target this
            // wrapper.
            super(FragmentWrapperActivity.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing "args" bundle skips every window option below, and the method still builds the
        // view and resolves the fragment.
        final Bundle args = getIntent().getBundleExtra("args");
        if (args != null && args.getBoolean("fullscreen", false)) {
            // Window features must be requested before any content is set, so this runs ahead of
            // the setContentView or setContent call below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (args != null && args.containsKey("orientation")) {
            // Value 0 selects landscape and 1 selects portrait; any other value leaves the
            // requested orientation unchanged.
            switch (args.getInt("orientation")) {
                case 0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    break;
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    break;
            }
        }
        if (args != null) {
            withoutAnimation = args.getBoolean("withoutAnimation", false);
            if (withoutAnimation) {
                // Zero enter and exit resources turn off the opening transition; finish later
                // reads the same flag to suppress the closing one.
                overridePendingTransition(0, 0);
            }
        }
        super.onCreate(savedInstanceState);
        if (args != null && args.containsKey("theme")) {
            setTheme(args.getInt("theme"));
        }
        if (args != null && args.containsKey("window_background")) {
            int res = args.getInt("window_background");
            getWindow().setBackgroundDrawableResource(res);
        }
        View v = new FitSystemWindowsFragmentWrapperFrameLayout(this);
        v.setId(R.id.fragment_wrapper);
        // The navigation delegate hosts the view only when none of the two low flag bits is set and it is enabled
        if ((AuthSession.getInstance().getFlags() & 3) == 0 && AuthSession.getInstance().isNavigationDelegateEnabled()) {
            getNavigator().setContent(v);
        } else {
            setContentView(v);
        }
        if (args != null && args.containsKey("fit_system_window")) {
            ViewCompat.setFitsSystemWindows(v, args.getBoolean("fit_system_window"));
        }
        FragmentLauncher.ResolvedTarget target = FragmentLauncher.resolveTarget(getIntent().getExtras());
        // When savedInstanceState is non-null the activity is being recreated and the fragment is
        // not replaced again here, which avoids stacking a second copy.
        if (savedInstanceState == null && target != null && target.getFragmentClass() != null) {
            getNavigator().getFragmentNavigator().replaceFragment(this, target.getFragmentClass(), target.getArgs());
        }
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        Fragment f = getNavigator().getCurrentFragment();
        // Returns true in both cases, so a current Selectable fragment that reports isSelected
        // consumes the item without going back.
        if (!(f instanceof Selectable) || !((Selectable) f).isSelected()) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected final boolean isDrawerAllowed() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.resultListeners != null) {
            // Every registered listener receives each result in the order it was added, after the
            // superclass has handled it.
            for (ActivityResultListener l : this.resultListeners) {
                l.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void addActivityResultListener(ActivityResultListener listener) {
        if (this.resultListeners == null) {
            this.resultListeners = new ArrayList();
        }
        // Duplicates are not filtered, so adding the same listener twice makes it receive each
        // result twice.
        this.resultListeners.add(listener);
    }

    @Override
    public final void removeActivityResultListener(ActivityResultListener listener) {
        if (this.resultListeners != null) {
            this.resultListeners.remove(listener);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (this.withoutAnimation) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected final void onNavigationFinished(boolean handled) {
        Class cls = null;
        Class<?> clazz = getClass();
        // Resolves the target from the intent extras again; when it has no fragment class, null is
        // passed as the class.
        FragmentLauncher.ResolvedTarget target = FragmentLauncher.resolveTarget(getIntent().getExtras());
        if (!(target == null || target.getFragmentClass() == null)) {
            cls = target.getFragmentClass();
        }
        HeadsetManager.updateVisibility(handled, clazz, cls);
    }

    public final void finishWithoutAnimation() {
        finish();
        // Overriding the transition right after finish replaces the exit animation with none, even
        // when withoutAnimation is false.
        overridePendingTransition(0, 0);
    }
}

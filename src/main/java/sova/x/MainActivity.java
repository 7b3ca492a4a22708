/*
 * Hosts the main navigation screen and decides at creation whether to open content or send the
 * user to sign in. With a logged-in session it runs startup tasks, opens the fragment resolved
 * from the intent extras (or the news screen) and may open suggestions. Otherwise it starts the
 * login activity, and onActivityResult completes the sign-in: it gives the messaging engine the
 * new credentials, starts background services, reloads data, and sets a flag that the next
 * onResume uses to reload news. Every activity result is then passed on to the listeners
 * registered through the ScreenRegistry methods.
 */
package sova.x;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.analytics.HockeyAppHelper;
import com.vk.auth.AuthSettings;
import com.vk.core.network.Network;
import com.vk.core.util.Screen;
import com.vk.discover.promo.NavigationPromoFragment;
import com.vk.im.engine.ImConfig;
import com.vk.im.engine.models.credentials.UserCredentials;
import com.vk.navigation.ActivityResultListener;
import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.NavigationDelegateActivity;
import com.vk.navigation.ScreenRegistry;
import com.vk.rxbinding.EventBus;
import com.vk.stickers.StickerCache;
import com.vk.voip.VoipCallActivity;
import com.vk.voip.VoipViewModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import sova.x.activities.LogoutReceiver;
import sova.x.auth.AuthSession;
import sova.x.data.Friends;
import sova.x.data.Groups;
import sova.x.fragments.NewsFragment;
import sova.im.ImManager;
import sova.im.ImSyncScheduler;
import sova.x.im.sound.NotifierHolder;
import sova.sync.online.OnlineManager;
import sova.app.utils.L;

public class MainActivity extends NavigationDelegateActivity implements ScreenRegistry
{
	/**
	 * Runs once, when the class loads, and only ever marks the network as online; if no network is
	 * available nothing is changed.
	 */
	static 
	{
		ConnectivityManager cm = (ConnectivityManager) VKApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable())
		{
			NetworkStateReceiver.online = true;
			NetworkStateReceiver.update(VKApplication.appContext);
		}
	}
	
    /**
     * Request codes that let onActivityResult tell the login result from the suggestions result.
     */
    private static final int REQUEST_LOGIN = 100;
    private static final int REQUEST_SUGGESTIONS = 101;
    /**
     * Set after a successful login and cleared by the next onResume, which replaces the current
     * screen with news.
     */
    private boolean newsReloadPending = false;
    /**
     * Starts at 0, so the first onResume always loads counters.
     */
    private long lastCheckMillis = 0;
	/**
	 * Stays null until the first listener is added.
	 */
	private List<ActivityResultListener> resultListeners;
	/**
	 * After a sign-in, waits for the account info (CountersLoader stores its intro flags and tells COUNTERS_CHANGED),
	 * then opens the suggestions that the flags ask for.
	 */
	private BroadcastReceiver suggestionsReceiver;

	/**
	 * Assigned in onCreate, so hideVoipBar only works after that point.
	 */
	private View voipBarContainer;

	@Override
	protected final boolean isDrawerAllowed()
	{
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// A launcher start into a task whose root is another activity just finishes; the early
		// return skips all setup, so voipBarContainer stays null.
		if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN))
		{
			finish();
			return;
		}

        if (VKApplication.isEnabled())
        {
            // Crash reporting is enabled on a fresh start and disabled when the activity is
            // recreated from saved state.
            HockeyAppHelper.instance.setEnabled(savedInstanceState == null);
        }

        View content = LayoutInflater.from(this).inflate(R.layout.main_content_container, null);
        getNavigator().setContent(content);

        voipBarContainer = findViewById(R.id.voip_bar_container);
        voipBarContainer.setOnClickListener(new View.OnClickListener()
        {
	        @Override
	        public void onClick(View v)
	        {
		        VoipViewModel.INSTANCE.showCallUIOnScreen(v.getContext(), false);
	        }
        });
        // The subscription is handed to addDisposable; it filters for call-ended events and hides
        // the bar on the main thread, where view changes must happen.
        addDisposable(EventBus.getInstance().observe().filter(new Predicate<Object>()
        {
	        @Override
	        public final boolean test(Object t) throws Exception
	        {
		        return t instanceof VoipCallActivity.CallEndedEvent;
	        }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>()
        {
	        @Override
	        public void accept(Object o) throws Exception
	        {
		        hideVoipBar();
	        }
        }));
		hideVoipBar();

		// Open the requested screen when logged in, otherwise ask to log in
        if (AuthSession.getCurrent().isLoggedIn())
        {
            StartupTasks.Runner.instance.run(this);
	        final FragmentLauncher.ResolvedTarget target = FragmentLauncher.resolveTarget(getIntent().getExtras());
			// With no target, only a fresh start loads news, so a recreated activity keeps the
			// screen it already had.
			if (target == null || target.getFragmentClass() == null)
			{
				//Load main view
				if (savedInstanceState == null)
					getNavigator().getFragmentNavigator().replaceFragment(this, NewsFragment.class, new Bundle());
			}
			else
			{
				// An explicit target is opened even when the activity is recreated.
				getNavigator().getFragmentNavigator().replaceFragment(this, target.getFragmentClass(), target.getArgs());
			}
			showNavigationPromo();

            Network.getInstance().warmUp("http://m.vk.com/counters.php");
			openSuggestionsIfNeeded();
        }
        else
        {
            // The result comes back to onActivityResult with REQUEST_LOGIN; any result other than
            // OK finishes this activity.
            startActivityForResult(new Intent(this, AuthActivity.class), REQUEST_LOGIN);
        }
    }

	final void hideVoipBar() {
		voipBarContainer.setVisibility(View.GONE);
	}

	private void showNavigationPromo()
    {
        // Shown only while the session says the promo has not been shown, and never on tablets.
        if (!AuthSession.getCurrent().isNavigationPromoShown() && !Screen.isTablet(this))
        {
            new NavigationPromoFragment.NavigationPromoFragmentWrapper().open(this);
        }
    }

	@Override
	public void onResume()
	{
		super.onResume();

		if (VKApplication.isEnabled() && AuthSession.getCurrent().isTester())
			HockeyAppHelper.instance.checkUpdatesAndCrashes(this);

		if (newsReloadPending)
		{
			newsReloadPending = false;
			getNavigator().getFragmentNavigator().replaceFragment(this, NewsFragment.class, null);
		}
        // Counters load at most once every 10 000 ms; resuming 4 s after the last load skips them.
        // The load done in onActivityResult does not update this timestamp.
        if(System.currentTimeMillis() - lastCheckMillis > 10 * 1000)
        {
            CountersLoader.loadCounters();

            lastCheckMillis = System.currentTimeMillis();
        }
		
		// Refreshes the network state first so that listeners are notified with the current value.
		NetworkStateReceiver.refresh(this);
		NetworkStateReceiver.notifyListeners(this);
	}

    private void openSuggestionsIfNeeded()
    {
        // Bit 1 asks for groups and bit 2 for users. With flags 2, openGroups is false, so the
        // intent gets groups=true; with 1 or 3 it gets no extra; with 0 nothing is opened.
        int restoreSuggestions = AuthSession.getCurrent().getSuggestionFlags();
        boolean openGroups = (restoreSuggestions & 1) > 0;
        boolean openUsers = (restoreSuggestions & 2) > 0;
        if (openGroups || openUsers)
        {
            Intent suggestions = new Intent(this, SuggestionsActivity.class);
            if (!openGroups)
                suggestions.putExtra("groups", true);
            startActivityForResult(suggestions, REQUEST_SUGGESTIONS);
        }
    }

	/**
	 * Notifies the logout receivers and restarts the app in a new task.
	 */
	public final void logout() {
		// Finishes every activity in the task before notifying the receivers, then starts a fresh
		// MainActivity.
		finishAffinity();
		LogoutReceiver.notifyLogout();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
	}

	@Override
	protected void onDestroy()
	{
		// Non-null only while a post-login wait for suggestion flags is still pending.
		if (suggestionsReceiver != null)
			unregisterReceiver(suggestionsReceiver);
		super.onDestroy();
	}

	/**
	 * When this intent reaches a running instance, onNewIntent sees key_logout and calls logout.
	 */
	public static Intent createLogoutIntent(Context context) {
		return new Intent(context, MainActivity.class).putExtra("key_logout", true);
	}

	@Override
	protected void onNewIntent(@NonNull Intent intent)
	{
		super.onNewIntent(intent);
		if(intent.getBooleanExtra("key_logout", false))
		{
			logout();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_LOGIN)
		{
			if(resultCode == RESULT_OK)
			{
                L.e(AuthSession.getCurrent());

                NetworkStateReceiver.update(this);
                updateLeftMenu();

                PostLoginTasks.run();

				AuthSettings credentials = AuthSession.getCurrent();
				if(credentials.isLoggedIn())
				{
                    // A null token or secret is replaced by an empty string.
                    UserCredentials userCredentials = new UserCredentials(credentials.getUserId(), credentials.getAccessToken() == null ? "" : credentials.getAccessToken(), credentials.getSecret() == null ? "" : credentials.getSecret());

					// Copies the current engine config and changes only its credentials.
					ImManager.getEngine().changeConfig(new ImConfig.ImConfigBuilder().copyFrom(ImManager.getEngineConfig()).setCredentials(userCredentials).build());
	                NotifierHolder.start(getApplicationContext());
					OnlineManager.getInstance().start();
                    ImSyncScheduler.syncNow();
				}

                // The news reload itself happens in the onResume that follows this result.
                newsReloadPending = true;
                Friends.reload(false);
				Groups.reload(false);
				StickerCache.getInstance().refresh();
                CountersLoader.loadCounters();
				openSuggestionsIfNeeded();
				// If the flags are already set, openSuggestionsIfNeeded has just handled them;
				// otherwise a receiver waits for the counters broadcast. The null check keeps a
				// second login from registering a second receiver.
				if (suggestionsReceiver == null && AuthSession.getCurrent().getSuggestionFlags() == 0)
				{
					suggestionsReceiver = new BroadcastReceiver()
					{
						@Override
						public void onReceive(Context context, Intent intent)
						{
							// a broadcast already on its way may still come after the first one opened them
							if (suggestionsReceiver == this && AuthSession.getCurrent().getSuggestionFlags() != 0)
							{
								// The receiver is unregistered and cleared before suggestions
								// open, so only one broadcast can open them.
								unregisterReceiver(this);
								suggestionsReceiver = null;
								openSuggestionsIfNeeded();
							}
						}
					};
					// Only senders that hold this permission can deliver the broadcast.
					registerReceiver(suggestionsReceiver, new IntentFilter(Counters.COUNTERS_CHANGED), "sova.x.permission.ACCESS_DATA", null);
				}

				showNavigationPromo();
				
				// The navigator is told about the login only after every other post-login step.
				getNavigator().onLoggedIn();
			}
			else
				finish();
		}
		// Leaving suggestions without OK closes the main screen too.
		if(requestCode == REQUEST_SUGGESTIONS && resultCode != RESULT_OK)
			finish();

		// Every result, including the login and suggestions results handled above, is passed on,
		// even when finish was just called.
		if (resultListeners != null)
			for (ActivityResultListener listener : resultListeners) {
				listener.onActivityResult(requestCode, resultCode, data);
			}
    }

	@Override
	public final void addActivityResultListener(ActivityResultListener listener) {
		// The list is created on first use; adding the same listener twice stores it twice.
		if (resultListeners == null)
			resultListeners = new ArrayList<>();
    		resultListeners.add(listener);
	}

	@Override
	public final void removeActivityResultListener(ActivityResultListener listener) {
		// Removes only the first matching entry.
		if (resultListeners != null)
			resultListeners.remove(listener);
	}
}

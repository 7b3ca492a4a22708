package sova.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.drainStarted;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.next;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.ListView;

import com.vk.dto.stories.model.GetStoriesResponse;
import com.vk.menu.GamesMenuCache;
import com.vk.pushes.PushOpenActivity;
import com.vk.search.SearchJobsTest;
import com.vk.servertime.ServerTimeProvider;
import com.vk.webapp.PrivacyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;

import receivers.TimeSyncRequestedReceiver;
import sova.api.APIException;
import sova.sync.online.VkOnlineService;
import sova.x.api.account.ConfirmActionRequest;
import sova.x.api.stories.GetStories;
import sova.x.auth.AuthSession;
import sova.x.data.Groups;

/** The shell's jobs from the start: the menu, the toolbar's actions, settings, sign-out, links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class ShellJobsTest {

    /** Signs in, waits for the account's info (the menu reads it when it opens) and opens the menu tab. */
    private static MainActivity menu(String login, String password) throws Exception {
        MainActivity main = signIn(login, password);
        drainStarted(main);
        for (int i = 0; i < 60 && !AuthSession.getCurrent().isVkAppsEnabled(); i++) {
            idle(50);
        }
        JobRun.menu(main);
        return main;
    }

    /** Opens the drawer; the pane slides on the window's frames, which are drawn here (Robolectric's window draws none). */
    private static SlidingPaneLayout drawer(MainActivity main) throws Exception {
        SlidingPaneLayout pane = (SlidingPaneLayout) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        pane.openPane();
        for (int i = 0; i < 50 && !pane.isOpen(); i++) {
            main.getWindow().getDecorView().draw(new Canvas());
            idle(20);
        }
        return pane;
    }

    /** The shown toolbar of the screen in the main screen's frame. */
    private static Toolbar profileToolbar(MainActivity main) {
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(main.findViewById(R.id.fragment_wrapper));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof Toolbar && view.isShown()) {
                return (Toolbar) view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /** Opens the settings from the menu's toolbar. */
    private static void settings(MainActivity main) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.app_bar_layout).findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle(500);
    }

    /** Settings, Log out (the online service stopped), and the sign-in screen of the new start as another user; the new main screen. */
    private static MainActivity signOutAndIn(MainActivity main, ServiceController<VkOnlineService> online, String login, String password) throws Exception {
        JobRun.menu(main);
        settings(main);
        TestViews.touch(await(main, "Log out", 3000));
        // the online service stops with the session (its pings would fail without one)
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals(VkOnlineService.class.getName(), stopped == null ? null : stopped.getComponent().getClassName());
        // the system runs the stop of the service that ran (online) after the tap returned
        if (online != null) {
            online.destroy();
        }
        JobRun.main.newIntent(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
        JobRun.main = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(AuthActivity.class.getName(), shadowOf(JobRun.main.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        return JobRun.signInForm(login, password);
    }

    /** The community's story, opened from a link, is reported seen for the signed-in user. */
    private static boolean storyReportedSeen() throws Exception {
        Activity viewer = next(Robolectric.buildActivity(LinkRedirActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/story-1_402"))).setup().get());
        boolean seen = false;
        for (int i = 0; i < 50 && !(seen = ((GetStoriesResponse) new GetStories(-1).execSync()).stories.get(0).stories.get(0).seen); i++) {
            idle(100);
        }
        viewer.finish();
        return seen;
    }

    /** The Messages tab lists the user's conversations (one shows the text), none of the previous user's (the other). */
    private static void messagesShow(MainActivity main, String text, String previous) throws Exception {
        TestViews.openClickLock();
        JobRun.openMessages(main);
        assertNotNull(await(main, text, 5000));
        assertNull(JobRun.find(main.getWindow().getDecorView(), previous));
    }

    @Test
    public void signOutShowsTheSignInForAnotherUser() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        // the online service that the main screen started runs as the system runs it, and marks Anna online
        ServiceController<VkOnlineService> online = Robolectric.buildService(VkOnlineService.class).create().startCommand(0, 1);
        // the engine's sync service (the long poll) brings Anna a message of Boris's: its notification shows, she swipes it
        // away; Clara's then shows, and goes with her sign-out
        messagesShow(main, "The kettle is on.", "Anna Lind");
        assertTrue(storyReportedSeen());
        JobRun.call("boris@example.org", "owl-day", "messages.send", "peer_id=1&message=Lantern+lit&random_id=8");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
            idle(50);
        }
        StatusBarNotification swiped = notifications.getActiveNotifications()[0];
        notifications.cancel(swiped.getTag(), swiped.getId());
        JobRun.call("clara@example.org", "owl-dawn", "messages.send", "peer_id=1&message=Kettle+boiling&random_id=10");
        for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
            idle(50);
        }
        assertEquals(1, shadowOf(notifications).size());
        main = signOutAndIn(main, online, "boris@example.org", "owl-day");
        assertEquals(2, AuthSession.getCurrent().getUserId());
        assertEquals(0, shadowOf(notifications).size());
        // the news shows Boris's feed, nothing of Anna's (Clara's post is in hers only)
        assertNull(await(main, "Tea is ready.", 1000));
        assertNotNull(await(main, "Meeting on Friday", 3000));
        // Anna went offline with her sign-out: Boris's search shows her without the online mark
        Activity search = SearchJobsTest.search(main);
        SearchJobsTest.field(search.getWindow().getDecorView()).setText("Anna");
        assertFalse(((View) await(search, "Anna Lind", 3000).getParent().getParent()).findViewById(R.id.online).isShown());
        // not Anna's unread count on the menu's row, nor her conversations ("Clara Berg"); the story she saw is reported
        // for him
        JobRun.menu(main);
        assertFalse(((View) await(main, "Messages", 3000).getParent()).findViewById(R.id.counter).isShown());
        messagesShow(main, "Anna Lind", "Clara Berg");
        assertTrue(storyReportedSeen());
        main = signOutAndIn(main, null, "clara@example.org", "owl-dawn");
        messagesShow(main, "You: Kettle boiling", "Yes, with tea.");
        // Boris's message shows Clara a notification with its own line, none of Anna's from him ("Lantern lit")
        JobRun.call("boris@example.org", "owl-day", "messages.send", "peer_id=3&message=Owls+at+dusk&random_id=9");
        for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
            idle(50);
        }
        assertEquals("[Owls at dusk]", java.util.Arrays.toString(
                shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }

    @Test
    public void theDrawerMenuOpensItsRows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableDrawer", true).commit();
        MainActivity main = signIn();
        SlidingPaneLayout pane = drawer(main);
        // the rows of her account's flags, which came after the menu was built
        assertNotNull(await(main, "Live", 3000));
        View friends = await(main, "Friends", 3000);
        // her friend request's count beside the row's title, and the row's icon
        TextView count = ((View) friends.getParent()).findViewById(R.id.leftmenu_counter);
        assertTrue(count.isShown() && count.getAlpha() == 1 && "1".contentEquals(count.getText()));
        assertNotNull(((ImageView) ((View) friends.getParent()).findViewById(R.id.leftmenu_icon)).getDrawable());
        // the header shows the user's name, which came after the menu was built
        assertNotNull(JobRun.find(pane.getChildAt(0), "Anna Lind"));
        TestViews.touch(friends);
        await(main, "Clara Berg", 3000);
        assertNotNull(JobRun.find(main.findViewById(R.id.fragment_wrapper), "Friends"));
    }

    @Test
    public void theDrawerMenuHidesTheRowsTheAccountLacks() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableDrawer", true).commit();
        MainActivity main = signIn("boris@example.org", "owl-day");
        drawer(main);
        assertNotNull(await(main, "Videos", 3000));
        assertNull(await(main, "Live", 500));
        assertNull(await(main, "Money transfers", 50));
    }

    @Test
    public void theScreensOptionsMenuIsInItsToolbar() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        tap(await(main, "Documents", 3000));
        assertNotNull(await(main, "Add", 3000));
        main.findViewById(R.id.documents_search).performClick();
        Activity search = next(main);
        assertNotNull(search.findViewById(R.id.documents_search_root_layout));
    }

    @Test
    public void theMenuShowsTheRowsTheAccountHas() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        View live = await(main, "Live", 3000);
        assertNotNull(((ImageView) ((View) live.getParent()).findViewById(R.id.icon)).getDrawable());
        assertNotNull(await(main, "Money transfers", 100));
    }

    @Test
    public void aGameRowsButtonOpensTheGamesCard() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        RecyclerView list = main.findViewById(R.id.recycle);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        View title = await(main, "Owl Chess", 3000);
        ((View) title.getParent().getParent()).findViewById(R.id.send_gift).performClick();
        assertEquals(GameCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The games loaded again while the menu is shown (as a game added to or taken out of the menu loads them) stay in it. */
    @Test
    public void theMenusGamesLoadedAgainStayInIt() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        GamesMenuCache.INSTANCE.refreshGames();
        idle(1500);
        RecyclerView list = main.findViewById(R.id.recycle);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertNotNull(await(main, "Owl Chess", 3000));
    }

    /** The menu's list is told of the game rows taken out and put in, where they stand. */
    @Test
    public void theMenuTellsItsListOfTheGameRowsItReplaces() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        RecyclerView list = main.findViewById(R.id.recycle);
        // the games' header and Owl Chess close the list
        int games = list.getAdapter().getItemCount() - 2;
        StringBuilder told = new StringBuilder();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeChanged(int start, int count) { told.append(" changed ").append(start).append('+').append(count); }
            @Override public void onItemRangeInserted(int start, int count) { told.append(" inserted ").append(start).append('+').append(count); }
            @Override public void onItemRangeRemoved(int start, int count) { told.append(" removed ").append(start).append('+').append(count); }
        });
        GamesMenuCache.INSTANCE.refreshGames();
        idle(1500);
        assertEquals(" removed " + games + "+2 inserted " + games + "+2", told.toString());
    }

    @Test
    public void theSuggestionsOpenAfterTheSignInAndEndTheIntro() throws Exception {
        MainActivity main = signIn("clara@example.org", "owl-dawn");
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        while (opened != null && !SuggestionsActivity.class.getName().equals(opened.intent.getComponent().getClassName())) {
            opened = shadowOf(main).getNextStartedActivityForResult();
        }
        SuggestionsActivity suggestions = Robolectric.buildActivity(SuggestionsActivity.class, opened.intent).setup().get();
        // the friends page lists her recommendation and marks it viewed while she reads it: the counters' reload (with the
        // intro flags as they were) brings the menu's notifications badge down before she moves on
        assertNotNull(await(suggestions, "Boris Holm", 3000));
        for (int i = 0; i < 100 && Counters.getMenuNotificationsBadge() != 0; i++) {
            idle(50);
        }
        assertEquals(0, Counters.getMenuNotificationsBadge());
        tap(await(suggestions, "Next", 3000));
        // the recommended pages: the community Clara is not in, and the people who are not her friends
        View owls = await(suggestions, "Night owls", 3000);
        assertNotNull(await(suggestions, "Boris Holm", 100));
        ((View) owls.getParent().getParent()).findViewById(R.id.flist_item_online).performClick();
        idle(500);
        tap(await(suggestions, "Next", 3000));
        assertTrue(suggestions.isFinishing());
        assertEquals(0, AuthSession.getCurrent().getSuggestionFlags());
        idle(1000);
        // she joined the community
        assertNotNull(Groups.getById(1));
        // and her news loads again: its posts come among hers, in date order
        assertTrue(JobRun.newsInOrder(main, "Tea is ready.", "Meeting on Friday", "Dawn and dusk", "Vote for Friday", "Tea for Friday."));
    }

    @Test
    public void theServerTimeSyncs() throws Exception {
        signIn();
        // the provider keeps the preferences of the first application of the process (an earlier test's); its periodic
        // alarm asks again, and the answer goes to this application's
        Field cached = ServerTimeProvider.class.getDeclaredField("prefs");
        cached.setAccessible(true);
        cached.set(null, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), TimeSyncRequestedReceiver.class));
        SharedPreferences time = RuntimeEnvironment.getApplication().getSharedPreferences("ServerTimeProvider_LIB_TIME_CONFIG", 0);
        for (int i = 0; i < 60 && !time.contains("ServerTimeProvider_KEY_TIME_DIFF"); i++) {
            idle(50);
        }
        assertTrue(time.contains("ServerTimeProvider_KEY_TIME_DIFF"));
    }

    @Test
    public void theSettingsOpenGeneralAndPrivacy() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        settings(main);
        TestViews.touch(await(main, "General", 3000));
        assertNotNull(await(next(main), "Suggest music", 3000));
        TestViews.touch(await(main, "Privacy", 3000));
        assertEquals(PrivacyFragment.class, shadowOf(main).peekNextStartedActivity().getSerializableExtra("class"));
        // the page is served (as a device's browser fetches it); its load finishes and its script's bridge call comes
        WebView page = next(main).findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        String served = PreferenceManager.getDefaultSharedPreferences(main).getString("apiHost", "") + "/web/" + url.replaceAll("^https://|\\?.*$", "");
        assertEquals(200, ((HttpURLConnection) new URL(served).openConnection()).getResponseCode());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("VKWebAppInit", String.class).invoke(bridge, "{}");
        idle(500);
        assertTrue(page.isShown());
    }

    @Test
    public void aLinkOpensWhatItNames() throws Exception {
        signIn();
        LinkRedirActivity link = Robolectric.buildActivity(LinkRedirActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/owls"))).setup().get();
        idle(1000);
        assertNotNull(await(next(link), "Night owls", 3000));
    }

    @Test
    public void aNotificationsOpenShowsThePostItLinks() throws Exception {
        MainActivity main = signIn();
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class,
                NotificationActivity.createIntent(main, "New post", "Boris wrote", "Open", "https://vk.com/wall2_10")).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        Intent post = shadowOf(notification).getNextStartedActivity();
        assertEquals("First light over the lake.", post.getBundleExtra("args").getString("text"));
    }

    @Test
    public void aPushWithItsStatOpensItsLink() throws Exception {
        signIn();
        PushOpenActivity push = Robolectric.buildActivity(PushOpenActivity.class, PushOpenActivity.Companion
                .createIntent(RuntimeEnvironment.getApplication(), "tag", "open_url", "url", "{\"id\":7}").putExtra("url", "https://vk.com/id2")).setup().get();
        assertEquals(LinkRedirActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingThePasswordTakesTheOldOneFirst() throws Exception {
        signIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText("owl-nights");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("owl-evening");
        ((EditText) dialog.findViewById(R.id.new_password2)).setText("owl-evening");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(change.getString(R.string.old_password_incorrect), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.old_password)).setText("owl-night");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
    }

    @Test
    public void aConfirmedActionIsAnswered() throws Exception {
        MainActivity main = signIn();
        ConfirmActionActivity.start(main, "c0ffee42", "Sign in from a new device in Lakeside");
        ConfirmActionActivity confirm = Robolectric.buildActivity(ConfirmActionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(confirm.isFinishing());
        try {
            new ConfirmActionRequest("c0ffee42", true).execSync();
            fail("the action waits no more");
        } catch (APIException answeredAlready) {
            assertEquals(100, answeredAlready.code);
        }
    }

    @Test
    public void theProfilesReportSendsAReport() throws Exception {
        MainActivity main = menu("anna@example.org", "owl-night");
        TestViews.touch(await(main, "Anna Lind", 3000));
        await(main, "Posts by Anna", 3000);
        profileToolbar(main).getMenu().performIdentifierAction(R.id.report, 0);
        ReportContentActivity report = (ReportContentActivity) next(main);
        ListView reasons = (ListView) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0);
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        idle(1000);
        assertEquals(report.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstScreensReadAsPlainWords() throws Exception {
        MainActivity main = signIn();
        Activity promo = next(main);
        assertNotNull(await(promo, "A new design", 3000));
        assertNotNull(await(promo, "Next", 100));
    }
}

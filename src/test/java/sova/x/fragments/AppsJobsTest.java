package sova.x.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.drainStarted;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.menu;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.vk.voip.VoipCallActivity;
import com.vk.voip.VoipCallView;
import com.vk.voip.VoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sova.sync.im.VkImSyncService;
import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

/**
 * The apps part's jobs from the start (sign-in as Anna on the stand-in's data, then the menu): the games catalog and a
 * game's card, an HTML game through its bridge (its leaderboard, its share to the wall), game requests, community
 * administration, a community's links, creating a community, the own gifts from a gift's notification, Pay, a money
 * transfer, a mini app, a profile's call (left for its small window), a chat's call and an incoming call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class AppsJobsTest {

    @Test
    public void gameCardShowsTheLeaderboardAndKeepsTheNotificationSwitch() throws Exception {
        Activity card = gameCard();
        assertNotNull(await(card, "300 points", 5000));
        assertNotNull(await(card, "2 friends played", 1000));
        Switch notify = (Switch) card.findViewById(R.id.switchWidget);
        assertFalse(notify.isChecked());
        TestViews.touch(await(card, "Notifications", 3000));
        idle(1500);
        assertTrue(notify.isChecked());
        // the card of the game, opened again, reads the choice from the server
        Activity again = Robolectric.buildActivity(card.getClass(), card.getIntent()).setup().get();
        idle(1500);
        assertTrue(((Switch) again.findViewById(R.id.switchWidget)).isChecked());
    }

    @Test
    public void gameCardTurnsTheNotificationsOffAgain() throws Exception {
        Activity card = gameCard();
        assertNotNull(await(card, "300 points", 5000));
        Switch notify = (Switch) card.findViewById(R.id.switchWidget);
        TestViews.touch(await(card, "Notifications", 3000));
        idle(1500);
        TestViews.touch(await(card, "Notifications", 1000));
        idle(1500);
        assertFalse(notify.isChecked());
        // opened again, the card reads from the server that the game no longer notifies
        Activity again = Robolectric.buildActivity(card.getClass(), card.getIntent()).setup().get();
        idle(1500);
        assertFalse(((Switch) again.findViewById(R.id.switchWidget)).isChecked());
    }

    @Test
    public void gameCardShowsTheOneFriendWhoPlayed() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Games");
        RecyclerView catalog = (RecyclerView) row(await(main, "Clara Berg invites you to play", 5000)).getParent();
        catalog.scrollBy(0, 2000);
        tap(await(main, "Arcade", 2000));
        // the genre's list, below the requests that name the game too
        View list = await(main, "Moth Race", 1000);
        while (!(list instanceof sova.ui.widget.ListContainer)) {
            list = (View) list.getParent();
        }
        TestViews.touch(JobRun.find(list, "Night Flight", true));
        Activity card = open(main);
        assertNotNull(await(card, "Clara Berg", 5000));
        assertNotNull(await(card, "1 friend played", 1000));
    }

    @Test
    public void htmlGameShowsTheLeaderboardItsPageAsksFor() throws Exception {
        Activity card = gameCard();
        tap(await(card, "Play", 3000));
        idle(1000);
        Activity game = open(card);
        browse(game);
        Dialog leaderboard = ShadowDialog.getLatestDialog();
        assertTrue(leaderboard.isShowing());
        assertNotNull(JobRun.find(leaderboard.getWindow().getDecorView(), "You got 150 points"));
        assertNotNull(JobRun.find(leaderboard.getWindow().getDecorView(), "Boris Holm"));
    }

    @Test
    public void gameRequestsOpenFromTheCatalog() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Games");
        View clara = await(main, "Clara Berg invites you to play", 5000);
        // "My games" shows the game's tile, not a thin bar
        assertTrue(main.findViewById(R.id.app_image).getWidth() >= 48 * main.getResources().getDisplayMetrics().density);
        // a genre's tab is chosen below; its rows are clear until pressed
        RecyclerView catalog = (RecyclerView) row(clara).getParent();
        catalog.scrollBy(0, 2000);
        tap(await(main, "Arcade", 2000));
        View moth = await(main, "Moth Race", 1000);
        while (!(moth.getParent() instanceof sova.ui.widget.ListContainer)) {
            moth = (View) moth.getParent();
        }
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) moth.getBackground().getCurrent()).getAlpha());
        moth.setPressed(true);
        assertTrue(((android.graphics.drawable.ColorDrawable) moth.getBackground().getCurrent()).getAlpha() > 0);
        catalog.scrollToPosition(0);
        // Hide takes the request out of the catalog, which keeps the chosen tab
        clara = await(main, "Clara Berg invites you to play", 1000);
        while (clara.findViewById(R.id.hide_button) == null) {
            clara = (View) clara.getParent();
        }
        tap(clara.findViewById(R.id.hide_button));
        assertNull(await(main, "Clara Berg invites you to play", 500));
        catalog.scrollBy(0, 2000);
        assertNotNull(await(main, "Moth Race", 1000));
        catalog.scrollToPosition(0);
        TestViews.touch(await(main, "All requests", 3000));
        Activity requests = open(main);
        View request = await(requests, "A rematch tonight?", 3000);
        // the rows take the list's width
        assertEquals(((View) row(request).getParent()).getWidth(), row(request).getWidth());
    }

    /** The row of a list that holds the view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void htmlGameSharesItsPhotosToTheWall() throws Exception {
        Activity card = gameCard();
        tap(await(card, "Play", 3000));
        idle(1000);
        WebView view = webView(open(card));
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidBridge");
        java.lang.reflect.Method share = bridge.getClass().getMethod("showShareBox", String.class, String.class, String.class);
        share.setAccessible(true);
        // neither a text nor a photo that exists: nothing is posted
        share.invoke(bridge, "wall", "", "1_99");
        idle(1500);
        assertEquals("javascript:onShareResult(\"fail\")", shadowOf(view).getLastLoadedUrl());
        share.invoke(bridge, "wall", "I won at Owl Chess", "1_20,1_21");
        idle(1500);
        assertEquals("javascript:onShareResult(\"success\")", shadowOf(view).getLastLoadedUrl());
        // the post stands on Anna's wall, and the news shows it
        MainActivity main = JobRun.main.get();
        TestViews.openClickLock();
        main.findViewById(R.id.menu_newsfeed).performClick();
        assertNotNull(await(main, "I won at Owl Chess", 3000));
    }

    @Test
    public void friendsProfileCallsThroughItsMenu() throws Exception {
        Activity card = gameCard();
        TestViews.touch(await(card, "Boris Holm", 3000));
        Activity profile = open(card);
        idle(1000);
        assertTrue(optionsMenu(profile).findItem(R.id.call).isVisible());
        shadowOf(profile.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        shadowOf(profile).clickMenuItem(R.id.call);
        idle(500);
        ActivityController<VoipCallActivity> screen = Robolectric.buildActivity(VoipCallActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
        assertNotNull(await(screen.get(), "Boris Holm", 2000));
        // leaving the call's screen needs the overlay permission: the dialog opens its settings, where it is given
        screen.get().onBackPressed();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        screen.pause().stop();
        idle(300);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        screen.restart();
        shadowOf(screen.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        screen.resume();
        // the screen closes and the call goes on in the small window over other apps; a tap on it brings the screen back
        View window = callWindow(screen);
        assertNotNull(JobRun.find(window, "Boris"));
        drainStarted(screen.get());
        TestViews.touch(window);
        screen = Robolectric.buildActivity(VoipCallActivity.class, shadowOf(profile.getApplication()).getNextStartedActivity()).setup();
        idle(300);
        assertFalse(window.isAttachedToWindow());
        // back, with the permission, goes to the window at once; its drop ends the call, and the window goes
        screen.get().onBackPressed();
        window = callWindow(screen);
        TestViews.touch(JobRun.find(window, profile.getString(R.string.voip_call_notification_decline)));
        for (int i = 0; i < 60 && window.isAttachedToWindow(); i++) {
            idle(50);
        }
        assertFalse(window.isAttachedToWindow());
        assertTrue(com.vk.voip.VoipViewModel.INSTANCE.isIdle());
    }

    /** Closes the call's finished screen as the system does and gives the call's window that shows then. */
    private static View callWindow(ActivityController<VoipCallActivity> screen) throws Exception {
        idle(500);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        idle(500);
        android.view.WindowManager wm = (android.view.WindowManager) screen.get().getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        View window = null;
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            window = v instanceof VoipCallView ? v : window;
        }
        assertNotNull(window);
        return window;
    }

    @Test
    public void chatCallsItsUserFromTheHeader() throws Exception {
        Activity chat = JobRun.openChat(JobRun.openMessages(signIn()), "Boris Holm");
        // the header offers the call once Boris's profile (can_call) is loaded
        assertNotNull(await(chat, "Yes, with tea.", 3000));
        View call = chat.findViewById(R.id.vkim_header_call);
        for (int i = 0; i < 40 && !(call.isShown() && call.isEnabled()); i++) {
            idle(50);
        }
        assertTrue(call.isShown() && call.isEnabled());
        call.performClick();
        idle(500);
        Activity voip = open(chat);
        assertNotNull(await(voip, "Boris Holm", 2000));
        hangUp(voip);
    }

    /** Ends the call as its user does, with a tap on hang-up; the screen closes once the call is over. */
    private static void hangUp(Activity call) throws Exception {
        call.findViewById(R.id.btn_decline).performClick();
        ended(call);
    }

    /** Waits until the call's screen has closed, after the finished call's short pause. */
    private static void ended(Activity call) throws Exception {
        for (int i = 0; i < 60 && !call.isFinishing(); i++) {
            idle(50);
        }
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingCallRingsThroughTheNotification() throws Exception {
        MainActivity main = signIn();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        ring(main);
        // with the call permissions no screen opens: the call service's notification rings
        assertNull(shadowOf(main).peekNextStartedActivity());
        ServiceController<VoipService> service = TestViews.started(main, VoipService.class);
        Notification ringing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Incoming call", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // its full-screen intent opens the call screen with Boris's name; its Decline ends the call
        ringing.fullScreenIntent.send();
        Activity call = open(main);
        assertNotNull(await(call, "Boris Holm", 2000));
        ringing.actions[0].actionIntent.send();
        ended(call);
        service.destroy();
        // called again: its Answer answers and opens the call screen (the stand-in engine has no media: it stays connecting)
        ring(main);
        service = TestViews.started(main, VoipService.class);
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle(500);
        call = open(main);
        assertNotNull(await(call, "Connecting", 1000));
        hangUp(call);
        service.destroy();
    }

    @Test
    public void incomingCallAsksForThePermissionsThenOneSwipeAnswers() throws Exception {
        MainActivity main = signIn();
        ring(main);
        Activity call = open(main);
        assertNotNull(await(call, "Boris Holm", 2000));
        ShadowActivity.IntentForResult prompt = shadowOf(call).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.getAction());
        String[] asked = {android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA};
        shadowOf(call.getApplication()).grantPermissions(asked);
        shadowOf(call).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent(prompt.intent.getAction())
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, 0}));
        // granted, the call still rings, also after a decline swipe let go short of the middle; one swipe answers
        swipe(call.findViewById(R.id.btn_decline), 0, 60);
        assertNotNull(await(call, "Incoming call", 100));
        swipe(call.findViewById(R.id.btn_accept), 480, 0);
        assertNotNull(await(call, "Connecting", 1000));
        hangUp(call);
    }

    /** Boris's app sends its call engine's invite to Anna through the long poll. */
    private static void ring(MainActivity main) throws Exception {
        drainStarted(main);
        // the engine's sync service (the long poll)
        TestViews.started(main, VkImSyncService.class);
        idle(1000);
        JobRun.call("boris@example.org", "owl-day", "messages.sendVoipEvent", "peer_id=1&random_id=5&message="
                + URLEncoder.encode("{\"type\":\"invite\",\"user_id\":\"1\",\"sessionGuid\":\"boris-1\"}", "UTF-8"));
        idle(2000);
    }

    private static void swipe(View button, float from, float to) throws Exception {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 10, 0));
        idle(500);
    }

    @Test
    public void administratorSeesMembersLinksAndStatistics() throws Exception {
        Activity community = JobRun.community(signIn());
        shadowOf(community).clickMenuItem(R.id.edit_group);
        Activity admin = open(community);
        tap(await(admin, admin.getString(R.string.group_members), 2000));
        Activity members = open(admin);
        assertNotNull(await(members, "Boris Holm", 3000));
        // the tabs that wait to be chosen load then
        TestViews.tab(members, members.getString(R.string.groups_invitations));
        assertNotNull(await(members, "Clara Berg", 3000));
        TestViews.tab(members, members.getString(R.string.group_managers));
        assertNotNull(await(members, members.getString(R.string.group_level_admin), 3000));
        // the tabs' pages stand under the screen's toolbar and tab strip, with no toolbar of their own
        assertEquals(1, toolbars(members.getWindow().getDecorView()));
        tap(await(admin, admin.getString(R.string.group_links), 1000));
        Activity links = open(admin);
        assertNotNull(await(links, "Club rules", 3000));
        assertEquals(1, toolbars(links.getWindow().getDecorView()));
        shadowOf(community).clickMenuItem(R.id.stats);
        Activity stats = open(community);
        assertNotNull(await(stats, "Unique visitors and views", 3000));
        assertNotNull(stats.findViewById(R.id.chart));
        assertFalse(stats.findViewById(R.id.error_retry).isShown());
        // a page left for another tab comes back
        TestViews.tab(stats, "Activity");
        TestViews.tab(stats, "Reach");
        assertNotNull(await(stats, "Full reach", 1000));
    }

    @Test
    public void communityLinksOpenTheWikiPageTheArticleAndTheGifts() throws Exception {
        Activity community = JobRun.community(signIn());
        tap(await(community, "Detailed information", 2000));
        Activity details = open(community);
        tap(await(details, "Club rules", 2000));
        Activity wiki = open(open(details));
        idle(1000);
        assertTrue(shadowOf(webView(wiki)).getLastLoadDataWithBaseURL().data.contains("Quiet after midnight."));
        tap(await(details, "A winter of owls", 1000));
        Activity article = open(open(details));
        assertTrue(browse(article).contains("Snow, tea and long nights."));
        tap(await(details, "Questions", 1000));
        Activity help = open(open(details));
        assertTrue(browse(help).contains("Questions and answers"));
        assertTrue(webView(help).isShown());
        tap(await(details, "Gifts of Boris", 1000));
        Activity redirect = open(details);
        idle(1000);
        Activity gifts = open(redirect);
        assertNotNull(await(gifts, "For the choir", 3000));
        assertNotNull(await(gifts, "Gifts of Boris", 1000));
    }

    @Test
    public void aGiftNotificationOpensTheOwnGiftsWhereADeleteAskedByMistakeKeepsTheGift() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        main.findViewById(R.id.menu_feedback).performClick();
        tap(await(main, "Boris Holm sent you a gift", 3000));
        idle(1000);
        Activity gifts = open(main);
        assertNotNull(await(gifts, gifts.getString(R.string.gifts_my), 3000));
        await(gifts, "Happy winter", 3000);
        deleteGift(gifts, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(await(gifts, "Thank you for the song", 1000));
        deleteGift(gifts, DialogInterface.BUTTON_POSITIVE);
        assertNull(await(gifts, "Thank you for the song", 1000));
        assertNotNull(await(gifts, "Happy winter", 1000));
    }

    /** Delete in the first gift's menu, answered with the given button. */
    private static void deleteGift(Activity gifts, int answer) throws Exception {
        tap(gifts.findViewById(R.id.actions));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.delete));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(answer).performClick();
        idle(1000);
    }

    @Test
    public void payScreenShowsItsPage() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Pay");
        Activity pay = shadowOf(main).peekNextStartedActivity() != null ? open(main) : main;
        assertTrue(browse(pay).contains("VK Pay"));
        assertTrue(webView(pay).isShown());
    }

    @Test
    public void moneyTransferOpensItsDetails() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Money transfers");
        TestViews.touch(await(main, "Clara Berg", 3000));
        Activity details = open(main);
        assertNotNull(await(details, "To Clara Berg", 2000));
        assertNotNull(await(details, "Waiting to be accepted", 1000));
    }

    @Test
    public void miniAppOpensItsPageFromTheCatalogue() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Services");
        assertNotNull(await(main, "Tea Timer", 3000));
        tap(await(main, "Star Map", 1000));
        idle(1000);
        Activity app = open(main);
        assertTrue(browse(app).contains("Orion is up"));
    }

    @Test
    public void communityIsCreatedFromTheGroupsScreen() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Communities");
        shadowOf(main).clickMenuItem(R.id.create);
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(android.R.id.button1);
        // no name yet: the dialog can't be confirmed
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.name)).setText("Tea club");
        dialog.findViewById(R.id.group).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle(1500);
        Activity created = open(main);
        assertNotNull(await(created, "Tea club", 3000));
        // nobody is invited to it yet: its Invitations say so
        shadowOf(created).clickMenuItem(R.id.edit_group);
        Activity admin = open(created);
        tap(await(admin, admin.getString(R.string.group_members), 2000));
        Activity members = open(admin);
        TestViews.tab(members, members.getString(R.string.groups_invitations));
        assertNotNull(await(members, members.getString(R.string.groups_no_invitations), 3000));
    }

    // ---- the way there

    private static Activity gameCard() throws Exception {
        MainActivity main = signIn();
        drainStarted(main);
        menu(main, "Games");
        tap(await(main, "Owl Chess", 5000));
        return open(main);
    }

    /** The activity the given one started last, as the system opens it (an implicit start goes to the activity it names). */
    private static Activity open(Activity from) throws Exception {
        Intent next = shadowOf(from).peekNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            ResolveInfo r = from.getPackageManager().resolveActivity(next, 0);
            next.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        }
        Activity a = JobRun.next(from);
        assertNotNull(a);
        return a;
    }

    private static android.view.Menu optionsMenu(Activity a) {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(a);
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            f.onCreateOptionsMenu(menu, a.getMenuInflater());
            f.onPrepareOptionsMenu(menu);
        }
        return menu;
    }

    /** The toolbars in the view's tree that are not hidden (a pager's pages beside the shown one count too). */
    private static int toolbars(View v) {
        int n = v.getVisibility() == View.VISIBLE && v instanceof Toolbar ? 1 : 0;
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += toolbars(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    private static WebView webView(Activity a) {
        return TestViews.find(a.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Plays the browser, which a device has and Robolectric has not: fetches the page the screen's web view was given
     * from the stand-in (its own address, or another site's host and path under /web/), finishes the load, and runs the
     * page script's calls of the app's bridge. Returns the page.
     */
    private static String browse(Activity a) throws Exception {
        WebView view = webView(a);
        String url = shadowOf(view).getLastLoadedUrl();
        String base = PreferenceManager.getDefaultSharedPreferences(a).getString("apiHost", "") + "/web/";
        String key = url.startsWith(base) ? url.substring(base.length()) : url.replaceFirst("^[a-z]+://", "");
        HttpURLConnection page = (HttpURLConnection) new URL(base + key.replaceFirst("[?#].*$", "")).openConnection();
        assertEquals(200, page.getResponseCode());
        String html;
        try (InputStream in = page.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (shadowOf(view).getWebViewClient() != null) {
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
        }
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\(\"((?:[^\"\\\\]|\\\\.)*)\"\\)").matcher(html.substring(html.indexOf("<script>")));
        while (call.find()) {
            Object bridge = shadowOf(view).getJavascriptInterface(call.group(1));
            java.lang.reflect.Method m = bridge.getClass().getMethod(call.group(2), String.class);
            m.setAccessible(true);
            m.invoke(bridge, call.group(3).replace("\\\"", "\""));
        }
        idle(1500);
        return html;
    }
}

/*
 * Runs messaging end to end against the test API, with each test signing the main account in and
 * most opening the Messages tab or a chat through the real activities. Other accounts act through
 * call, which issues an API method under their login and returns its JSON text. The same route
 * reads back what the app sent, through lastMessage and conversation. await returns the view
 * showing a text or null after its time limit; idle runs the app for some milliseconds. Capped
 * loops of idle(50) wait for state that arrives later. Picker screens are built by hand from
 * recorded intents, and their results are handed straight to the asking fragment.
 */
package sova.app.fragments.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.JobRun.await;
import static sova.x.JobRun.call;
import static sova.x.JobRun.find;
import static sova.x.JobRun.idle;
import static sova.x.JobRun.lastMessage;
import static sova.x.JobRun.layout;
import static sova.x.JobRun.next;
import static sova.x.JobRun.openChat;
import static sova.x.JobRun.openMessages;
import static sova.x.JobRun.signIn;
import static sova.x.JobRun.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.service.chooser.ChooserTarget;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.im.engine.models.ImageList;
import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.dialogs.ChatSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sova.app.fragments.messages.chat.ChatFragment;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.directshare.ImDirectShareService;

/**
 * Messaging from the start, as Anna (anna@example.org) runs it against the web API stand-in: the conversation list, a
 * chat's history and sending, messages of others arriving through the long poll (typing, the notification), the chat
 * header and settings, a chat's attachments, a message's actions, pinning, attaching a document, direct share. Boris and Clara act through the stand-in's
 * API as the other signed-in users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MessagingJobsTest {
    /**
     * Peer id of the group chat shared by the accounts; reads of it take chat_settings and
     * unread_count.
     */
    private static final int CHAT = 2000000001;

    @Test
    public void conversationListShowsEachLastMessage() throws Exception {
        // a sticker Anna sent to the Owl club from another device
        call("anna@example.org", "owl-night", "messages.send", "peer_id=" + CHAT + "&sticker_id=12&random_id=5");
        // The sticker was sent before sign-in, so it is already that chat's last message when the
        // list first loads.
        MainActivity main = openMessages(signIn());
        assertNotNull(await(main, "The kettle is on.", 5000));
        assertNotNull(await(main, "Owl club", 1000));
        // the row names the chat's last message, the sticker, that has no text
        assertNotNull(await(main, "You: Sticker", 1000));
        assertNotNull(await(main, "You: Yes, with tea.", 1000));
        // No row is expected to carry a draft marker.
        assertNull(find(main.getWindow().getDecorView(), "Draft"));
        // a chat that Boris creates with Anna meanwhile shows in the open list
        call("boris@example.org", "owl-day", "messages.createChat", "user_ids=1,3&title=Mill+walk");
        // The chat is created while the list is already open, so the wait is longer than for the
        // first load.
        assertNotNull(await(main, "Mill walk", 10000));
    }

    @Test
    public void chatShowsHistoryAndSends() throws Exception {
        Activity chat = openChat(openMessages(signIn()), "Boris Holm");
        assertNotNull(await(chat, "Are you coming on Friday?", 5000));
        // Clara typing to Anna leaves this chat's header as it was; Boris typing shows in it
        TextView subtitle = chat.findViewById(R.id.vkim_header_subtitle);
        // This typing is aimed at the main user from another account, not at this chat, so after a
        // second the header must still not say typing.
        call("clara@example.org", "owl-dawn", "messages.setActivity", "user_id=1&type=typing");
        idle(1000);
        assertFalse(subtitle.getText().toString().contains("typing"));
        call("boris@example.org", "owl-day", "messages.setActivity", "user_id=1&type=typing");
        // The view found must be the header subtitle itself, not some other view with the word.
        assertEquals(subtitle, await(chat, "typing", 5000));
        send(chat, "Lantern packed");
        // lastMessage reads back, as the other account, its latest message with user 1, which must
        // be the text just sent.
        assertEquals("Lantern packed", lastMessage("boris@example.org", "owl-day", 1).getString("text"));
    }

    @Test
    public void messagesOfOthersArriveReadAndTyping() throws Exception {
        MainActivity main = openMessages(signIn());
        Activity chat = openChat(main, "Owl club");
        call("boris@example.org", "owl-day", "messages.send", "peer_id=" + CHAT + "&message=Lantern+is+here&random_id=7");
        assertNotNull(await(chat, "Lantern is here", 8000));
        // seen in the open chat: read at the stand-in
        for (int i = 0; i < 100 && conversation("anna@example.org", "owl-night", CHAT).getInt("unread_count") > 0; i++) {
            idle(50);
        }
        assertEquals(0, conversation("anna@example.org", "owl-night", CHAT).getInt("unread_count"));
        // With the chat closed the list is in front again, so the next typing and message must
        // show in the list and raise a notification.
        chat.finish();
        call("clara@example.org", "owl-dawn", "messages.setActivity", "user_id=1&type=typing");
        assertNotNull(await(main, "typing", 5000));
        call("clara@example.org", "owl-dawn", "messages.send", "peer_id=1&message=Tea+is+ready&random_id=8");
        assertNotNull(await(main, "Tea is ready", 8000));
        // the notification names sender and text (the chat's message, read there, has none) and a tap opens the chat
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Waits for exactly one notification, titled with the sender; the group message read in
        // the open chat must not leave one of its own.
        for (int i = 0; i < 100 && (shown.size() != 1 || !"Clara Berg".equals(text(shown.get(0), Notification.EXTRA_TITLE))); i++) {
            idle(50);
            shown = shadowOf(notifications).getAllNotifications();
        }
        assertEquals(1, shown.size());
        assertEquals("Clara Berg", text(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals("Tea is ready", text(shown.get(0), Notification.EXTRA_TEXT));
        // The tap intent is kept now, since the notification is removed below.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // read on another device (a 1:1 message, read by its peer alone): the notification goes
        call("anna@example.org", "owl-night", "messages.markAsRead", "peer_id=3");
        // Polls until the notification manager holds none.
        for (int i = 0; i < 100 && !shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            idle(50);
        }
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Boris's two messages, only the first read on another device: his row counts one, his notification keeps the other
        int first = new JSONObject(call("boris@example.org", "owl-day", "messages.send", "peer_id=1&message=Owl+spotted&random_id=10")).getInt("response");
        call("boris@example.org", "owl-day", "messages.send", "peer_id=1&message=By+the+mill&random_id=11");
        // Both messages must first count as unread, 2, on that row before the partial read is
        // made.
        for (int i = 0; i < 100 && !"2".equals(counter(main, "By the mill")); i++) {
            idle(50);
        }
        // start_message_id is the first message's id, so only that one is read elsewhere and the
        // count should fall to 1.
        call("anna@example.org", "owl-night", "messages.markAsRead", "peer_id=2&start_message_id=" + first);
        for (int i = 0; i < 100 && !"1".equals(counter(main, "By the mill")); i++) {
            idle(50);
        }
        assertEquals("1", counter(main, "By the mill"));
        // lines gives -1 unless exactly one notification is shown, so this waits for one
        // notification listing one line, the still unread message.
        for (int i = 0; i < 100 && lines(notifications) != 1; i++) {
            idle(50);
        }
        assertEquals(1, lines(notifications));
        // The saved tap intent is built into its own activity class, which must show the
        // conversation's history.
        assertNotNull(await(Robolectric.buildActivity(FragmentWrapperActivityOf(open), open).setup().get(), "The kettle is on.", 5000));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text null instead of throwing, so a
        // comparison just fails.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** The unread count on the conversation row that shows the text. */
    private static String counter(Activity main, String text) throws Exception {
        // The counter is found under the parent of the view showing the text, after waiting up to
        // 8 s for that text.
        return ((TextView) ((View) await(main, text, 8000).getParent()).findViewById(R.id.vkim_dialog_counter)).getText().toString();
    }

    /** The lines of the one notification shown. */
    private static int lines(NotificationManager notifications) {
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Gives -1 when no notification or more than one is shown.
        return shown.size() != 1 ? -1 : shown.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length;
    }

    @Test
    public void scrollToBottomButtonShowsScrolledUpAndGoesAtTheBottom() throws Exception {
        // Anna's own messages from another device: a history longer than the screen, nothing unread
        for (int i = 0; i < 25; i++) {
            // 25 messages sent as the main account from elsewhere, with random ids 900 to 924, so
            // all are outgoing and none is unread.
            call("anna@example.org", "owl-night", "messages.send", "peer_id=2&message=Owl+note+" + i + "&random_id=" + (900 + i));
        }
        Activity chat = openChat(openMessages(signIn()), "Boris Holm");
        assertNotNull(await(chat, "Owl note 24", 5000));
        RecyclerView list = TestViews.findList(chat.findViewById(R.id.messages_list_container));
        View button = chat.findViewById(R.id.stb);
        // Scrolling up 400 px must show the button within 800 ms; scrolling down 2000 px, past the
        // end, must hide it again.
        list.scrollBy(0, -400);
        idle(800);
        assertEquals(View.VISIBLE, button.getVisibility());
        list.scrollBy(0, 2000);
        idle(800);
        assertFalse(button.isShown());
    }

    @Test
    public void attachmentsOfAChatFromItsHeaderMenu() throws Exception {
        Activity chat = openChat(openMessages(signIn()), "Boris Holm");
        // The text carries a URL-encoded link and the message a document attachment, which are
        // expected in two different tabs.
        call("boris@example.org", "owl-day", "messages.send", "peer_id=1&message=Map+at+https%3A%2F%2Fmaps.example.org%2Fmill&attachment=doc2_503&random_id=9");
        tap(chat.findViewById(R.id.vkim_header_menu));
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The menu dialog is laid out by hand so find can reach its Attachments item.
        layout(menu);
        tap(find(menu, "Attachments"));
        Activity attachments = next(chat);
        TabLayout tabs = TestViews.find(attachments.getWindow().getDecorView(), TabLayout.class);
        // Tab 2 is checked for the document's name and tab 3 for the link.
        tabs.getTabAt(2).select();
        assertNotNull(await(attachments, "Mill plan.txt", 5000));
        tabs.getTabAt(3).select();
        assertNotNull(await(attachments, "https://maps.example.org/mill", 5000));
    }

    @Test
    public void chatSettingsRenameRemoveAndShowTheInviteLink() throws Exception {
        Activity chat = openChat(openMessages(signIn()), "Owl club");
        tap(chat.findViewById(R.id.vkim_header_title));
        Activity settings = next(chat);
        // The title is found by its current text and cast to EditText, so the title must be an
        // editable field here.
        EditText title = (EditText) await(settings, "Owl club", 5000);
        title.requestFocus();
        title.setText("Owl club at night");
        // Runs the app up to 100 ms with the new text in place before tapping done.
        await(settings, "Owl club at night", 100);
        settings.findViewById(R.id.vkim_done).performClick();
        TextView clara = await(settings, "Clara Berg", 3000);
        // The kick button is looked up two levels above the name view.
        tap(((View) clara.getParent().getParent()).findViewById(R.id.kick));
        idle(1000);
        // Read back as another member: the new title, and active_ids of [1,2] without member 3,
        // show both changes reached the server.
        JSONObject chatSettings = conversation("boris@example.org", "owl-day", CHAT).getJSONObject("chat_settings");
        assertEquals("Owl club at night", chatSettings.getString("title"));
        assertEquals(new JSONArray("[1,2]").toString(), chatSettings.getJSONArray("active_ids").toString());
        tap(await(settings, "Invite link", 3000));
        Activity link = next(settings);
        TextView shown = await(link, "https://vk.me/join/", 5000);
        String first = shown.getText().toString();
        tap(await(link, "Copy link", 100));
        // Copy must put exactly the shown link on the clipboard.
        assertEquals(first, ((android.content.ClipboardManager) link.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // a new link only after the confirm: cancelled, the link stays (the buttons take a click in 400 ms at most)
        idle(400);
        tap(await(link, "New link", 100));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(first, shown.getText().toString());
        idle(400);
        tap(await(link, "New link", 100));
        button(DialogInterface.BUTTON_POSITIVE);
        // The current link, read from the server as another member, must differ from the first and
        // match what the screen now shows.
        String renewed = new JSONObject(call("boris@example.org", "owl-day", "messages.getInviteLink", "peer_id=" + CHAT)).getJSONObject("response").getString("link");
        assertFalse(first.equals(renewed));
        assertEquals(renewed, shown.getText().toString());
    }

    @Test
    public void chatActionsPanelOnATabletInLandscapeOpensTheAttachments() throws Exception {
        MainActivity main = openMessages(signIn());
        // Qualifiers switch after the list is open, so the chat opens in the tablet landscape
        // layout with an Attachments entry on screen.
        RuntimeEnvironment.setQualifiers("+sw720dp-land");
        Activity chat = openChat(main, "Owl club");
        tap(await(chat, "Attachments", 3000));
        assertNotNull(await(next(chat), "Photos", 3000));
    }

    @Test
    public void messageActionsReplyForwardAndDelete() throws Exception {
        Activity chat = openChat(openMessages(signIn()), "Boris Holm");
        // Tapping a message opens its action dialog; pick chooses an entry by its text.
        tap(await(chat, "Are you coming on Friday?", 5000));
        pick("Reply");
        send(chat, "Of course");
        JSONObject reply = lastMessage("boris@example.org", "owl-day", 1);
        // The reply goes out with the tapped message as its first forwarded message.
        assertEquals("Are you coming on Friday?", reply.getJSONArray("fwd_messages").getJSONObject(0).getString("text"));

        tap(await(chat, "Yes, with tea.", 3000));
        pick("Delete");
        button(DialogInterface.BUTTON_POSITIVE);
        // await gives null when the text does not show within 2 s, so the deleted message must be
        // gone.
        assertNull(await(chat, "Yes, with tea.", 2000));

        tap(await(chat, "Are you coming on Friday?", 3000));
        pick("Forward");
        // Forwarding starts the picker for a result; the test builds that activity from the
        // recorded intent.
        ShadowActivity.IntentForResult toPicker = shadowOf(chat).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FragmentWrapperActivityOf(toPicker.intent), toPicker.intent).setup().get();
        tap(await(picker, "Clara Berg", 5000));
        // The picker's result goes to the chat fragment, which is expected to open the chosen chat
        // with one forwarded message pending.
        resultToFragment(chat, toPicker.requestCode, picker);
        Activity clara = next(chat);
        assertNotNull(await(clara, "1 forwarded message", 5000));
        clara.findViewById(R.id.writebar_send).performClick();
        // Polls until the other account's latest message with user 1 carries a forwarded message.
        for (int i = 0; i < 100 && lastMessage("clara@example.org", "owl-dawn", 1).getJSONArray("fwd_messages").length() == 0; i++) {
            idle(50);
        }
        assertEquals("Are you coming on Friday?",
                lastMessage("clara@example.org", "owl-dawn", 1).getJSONArray("fwd_messages").getJSONObject(0).getString("text"));
    }

    @Test
    public void pinAndUnpinAChatMessage() throws Exception {
        Activity chat = openChat(openMessages(signIn()), "Owl club");
        // Looks for the message text only inside the message list container.
        tap(await(chat.findViewById(R.id.messages_list_container), false, 5000, "I bring the lantern."));
        pick("Pin");
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(await(chat, "pinned a message", 5000));
        // As another member sees it, the chat must hold the pinned text; after unpinning, the key
        // must be gone.
        assertEquals("I bring the lantern.", conversation("boris@example.org", "owl-day", CHAT)
                .getJSONObject("chat_settings").getJSONObject("pinned_message").getString("text"));
        tap(await(chat.findViewById(R.id.messages_list_container), false, 5000, "I bring the lantern."));
        pick("Unpin");
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(await(chat, "unpinned", 5000));
        assertFalse(conversation("boris@example.org", "owl-day", CHAT).getJSONObject("chat_settings").has("pinned_message"));
    }

    @Test
    public void channelBarOffersTheOppositeOfTheNotificationSetting() throws Exception {
        Activity chat = openChat(openMessages(signIn()), "Owl club");
        ChatFragment fragment = (ChatFragment) chat.getFragmentManager().findFragmentById(R.id.fragment_wrapper);
        // A hand-built model of the chat is applied straight to the fragment, so the disabled
        // write bar follows only the notification field set below.
        com.vk.im.engine.models.dialogs.Dialog channel = new com.vk.im.engine.models.dialogs.Dialog();
        channel.setDialogId(CHAT);
        channel.setChatSettings(new ChatSettings("Owl club", new ImageList(new ArrayList<>()), new Member(MemberType.USER, 1),
                3, Collections.emptyList(), true, false, false, false, false, false, false));
        // With -1 the bar offers turning notifications on; with 0 it offers turning them off.
        channel.setNotificationsDisabledUntil(-1);
        fragment.applyDialog(channel);
        assertNotNull(find(chat.findViewById(R.id.write_bar_disabled), "TURN ON NOTIFICATIONS"));
        channel.setNotificationsDisabledUntil(0);
        fragment.applyDialog(channel);
        assertNotNull(find(chat.findViewById(R.id.write_bar_disabled), "TURN OFF NOTIFICATIONS"));
    }

    @Test
    public void documentAttachedThroughThePickerIsUploadedAndSent() throws Exception {
        Activity chat = openChat(openMessages(signIn()), "Boris Holm");
        tap(chat.findViewById(R.id.writebar_attach));
        // Chooses an item of the attach popup by its menu id; the chooser it starts is built from
        // the recorded intent.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(10002, 0);
        ShadowActivity.IntentForResult toChooser = shadowOf(chat).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(FragmentWrapperActivityOf(toChooser.intent), toChooser.intent).setup().get();
        idle(1000);
        tap(chooser.findViewById(R.id.load_from_storage));
        ShadowActivity.IntentForResult toFiles = shadowOf(chooser).getNextStartedActivityForResult();
        Activity files = Robolectric.buildActivity(FragmentWrapperActivityOf(toFiles.intent), toFiles.intent).setup().get();
        // the device's file chooser hands back a file of its storage
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "owl-notes.txt");
        Files.write(file.toPath(), "Bring the lantern".getBytes(StandardCharsets.UTF_8));
        ShadowActivity.IntentForResult system = shadowOf(files).getNextStartedActivityForResult();
        // The files screen gets back a file URI for a 17-byte text file written to the cache
        // directory.
        shadowOf(files).receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Results go back innermost first: files to chooser, then chooser to chat.
        resultToFragment(chooser, toFiles.requestCode, files);
        resultToFragment(chat, toChooser.requestCode, chooser);
        assertNotNull(await(chat, "owl-notes.txt", 3000));
        chat.findViewById(R.id.writebar_send).performClick();
        // At most 200 tries, 50 ms each, for the upload and send to reach the other account.
        for (int i = 0; i < 200 && lastMessage("boris@example.org", "owl-day", 1).getJSONArray("attachments").length() == 0; i++) {
            idle(50);
        }
        JSONObject doc = lastMessage("boris@example.org", "owl-day", 1).getJSONArray("attachments").getJSONObject(0).getJSONObject("doc");
        assertEquals("owl-notes.txt", doc.getString("title"));
        // 17 is the byte length of the UTF-8 text written above.
        assertEquals(17, doc.getInt("size"));
    }

    @Test
    public void directShareOffersTheFriends() throws Exception {
        signIn();
        ImDirectShareService service = Robolectric.buildService(ImDirectShareService.class).create().get();
        // the system asks on a binder thread; the avatars are drawn on the main thread meanwhile
        List<List<ChooserTarget>> targets = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The call runs on its own thread while the loop below idles the main looper until that
        // thread ends, at most 100 times.
        Thread binder = new Thread(() -> targets.add(service.onGetChooserTargets(
                new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), new android.content.IntentFilter(Intent.ACTION_SEND))));
        binder.start();
        for (int i = 0; i < 100 && binder.isAlive(); i++) {
            idle(50);
        }
        // targets.get(0) holds the list the thread added; two targets are expected.
        assertEquals(2, targets.get(0).size());
    }

    // The start as Anna with the Messages tab open; the engine's sync service runs as the system would run it.
    @Test
    public void searchFindsAChatAndAMessageThatOpens() throws Exception {
        MainActivity main = openMessages(signIn());
        // the conversation list's search bar (the first) opens the search, whose own bar takes the query
        tap(searchBars(main.getWindow().getDecorView(), new java.util.ArrayList<>()).get(0));
        com.vk.core.view.ModernSearchView field = main.findViewById(R.id.vkim_search);
        // Results are looked for only within the search field's grandparent.
        View overlay = (View) field.getParent().getParent();
        field.setQuery("owl");
        assertNotNull(await(overlay, false, 5000, "Owl club"));
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.vkim_tabs)).getTabAt(1).select();
        field.setQuery("lantern");
        TextView hit = await(overlay, false, 5000, "I bring the lantern.");
        assertNotNull(hit);
        assertNull(find(overlay, "Meeting at the old mill"));
        tap(hit);
        // Tapping the hit must open the chat's history, including the message the search left out.
        assertNotNull(await(next(main), "Meeting at the old mill at eight.", 5000));
    }

    private static java.util.List<View> searchBars(View view, java.util.List<View> out) {
        // Adds the view before walking its children; for a view that is not a ViewGroup the loop
        // ends at once.
        if (view instanceof com.vk.core.view.ModernSearchView) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            searchBars(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void send(Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.writebar_edit)).setText(text);
        chat.findViewById(R.id.writebar_send).performClick();
        // Runs the app 2 s after tapping send, before the server is checked.
        idle(2000);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> FragmentWrapperActivityOf(Intent intent) throws Exception {
        // Loads the activity class named in the intent's component, so a recorded intent can be
        // built into a real activity.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    // Several picker screens are open at once: the finished one's result goes to the fragment that asked for it.
    private static void resultToFragment(Activity to, int requestCode, Activity finished) throws Exception {
        // The finished activity's result goes straight to the asking fragment with only the low 16
        // bits of the request code, then the app runs 1 s.
        to.getFragmentManager().findFragmentById(R.id.fragment_wrapper)
                .onActivityResult(requestCode & 0xffff, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle(1000);
    }

    /** Taps the item with the text in the latest dialog (a list, or the dialog's own view). */
    private static void pick(String text) throws Exception {
        idle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        // Accepts either the framework AlertDialog or the support one; each must expose a
        // ListView.
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.support.v7.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Clicks with the adapter's own view for that position, then runs the app 500 ms.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle(500);
                return;
            }
        }
        // Fails the test when no item's text matches.
        throw new AssertionError("no " + text);
    }

    private static void button(int which) throws Exception {
        idle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        idle(1500);
    }

    // The stand-in's API as another user of its data: that user's conversation with peer.
    private static JSONObject conversation(String login, String password, int peer) throws Exception {
        // Returns the first item of messages.getConversationsById for the peer, read as the given
        // account.
        return new JSONObject(call(login, password, "messages.getConversationsById", "peer_ids=" + peer))
                .getJSONObject("response").getJSONArray("items").getJSONObject(0);
    }
}

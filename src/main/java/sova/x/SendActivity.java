package sova.x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import sova.app.fragments.messages.chat.ChatFragment;
import sova.x.data.Friends;

/**
 * The share target: text shared into the app (from another app, the custom tab's share button or
 * a direct-share target of ImDirectShareService) goes to a chat with a friend, with the text in
 * the chat's write bar. A direct-share target names the friend and opens that chat at once;
 * otherwise the user picks the friend from a list.
 */
public class SendActivity extends Activity {

    private static final String EXTRA_RECIPIENT_UID = "sova.x.EXTRA_RECIPIENT_UID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        int recipient = getIntent().getIntExtra(EXTRA_RECIPIENT_UID, 0);
        if (recipient != 0) {
            openChat(recipient, text);
            return;
        }
        final ArrayList<UserProfile> friends = new ArrayList<>();
        Friends.getFriends(friends);
        CharSequence[] names = new CharSequence[friends.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = friends.get(i).fullName;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.send)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openChat(friends.get(which).uid, text);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void openChat(int peerId, String text) {
        new ChatFragment.Builder().withPeerId(peerId).withText(text).go(this);
        finish();
    }
}

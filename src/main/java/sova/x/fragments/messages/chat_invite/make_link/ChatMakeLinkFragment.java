package sova.x.fragments.messages.chat_invite.make_link;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;

import org.json.JSONObject;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;

/**
 * The invitation link of a chat ("peer_id"), from messages.getInviteLink: shown with a button that
 * copies it and one that replaces it with a new link (the old one stops working).
 */
public class ChatMakeLinkFragment extends LoaderFragment {

    private TextView link;
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(R.string.chat_invite_link);
        M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16));
        link = new TextView(inflater.getContext());
        link.setTextIsSelectable(true);
        content.addView(link);
        Button copy = new Button(inflater.getContext());
        copy.setText(R.string.chat_invite_link_copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText(null, link.getText()));
                Toast.makeText(v.getContext(), R.string.link_copied, Toast.LENGTH_SHORT).show();
            }
        });
        content.addView(copy);
        Button reset = new Button(inflater.getContext());
        reset.setText(R.string.chat_invite_link_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load(true);
            }
        });
        content.addView(reset);
        return content;
    }

    @Override
    protected void a() {
        load(false);
    }

    private void load(boolean reset) {
        if (request != null) {
            request.cancel();
        }
        ApiRequest2<JSONObject> r = new ApiRequest2<JSONObject>("messages.getInviteLink").param("peer_id", getArguments().getInt("peer_id"));
        if (reset) {
            r.param("reset", 1);
        }
        request = r.setCallback(new ResultListener<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                request = null;
                JSONObject response = result.optJSONObject("response");
                if (link != null) {
                    link.setText(response != null ? response.optString("link") : null);
                }
                b();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                ChatMakeLinkFragment.this.onError(error.message);
            }
        }).exec();
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /** Opens the link screen of a chat: new Builder().setPeerId(id).startNow(context). */
    public static class Builder extends FragmentLauncher {
        public Builder() {
            super(ChatMakeLinkFragment.class);
        }

        public Builder setPeerId(int peerId) {
            args.putInt("peer_id", peerId);
            return this;
        }
    }
}

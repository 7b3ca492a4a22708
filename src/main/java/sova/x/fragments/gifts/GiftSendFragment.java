/*
 * Reads the recipients and the gift from the arguments, shows the total cost beside the balance
 * passed in, and sends one GiftsSend request for all recipients when the send button is tapped.
 * Two entry points build the same argument bundle: open reuses an already open tablet dialog,
 * while show always starts a new one. On success the sorted recipient ids go out in a broadcast
 * limited by a permission, a toast confirms it, and the activity finishes.
 */
package sova.x.fragments.gifts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;
import java.util.Arrays;

import me.brasavel.appkit.fragments.ToolbarFragment;

import sova.api.ApiCallback2;
import sova.api.store.StoreGetCatalog;
import sova.x.R;
import sova.x.TabletDialogActivity;
import sova.x.api.gifts.GiftsGetCatalog;
import sova.x.api.gifts.GiftsSend;
import sova.x.api.models.CatalogedGift;
import sova.x.api.models.GiftSentResponse;

/**
 * Gives one gift to the chosen users: the gift, what it costs them all against the balance, a
 * message and the private switch. Once sent, ACTION_GIFT_SENT tells the catalogs (the gift and the
 * recipients, ids sorted) and the screen closes.
 */
public class GiftSendFragment extends ToolbarFragment {
    /**
     * The recipients as passed in; the cost shown and the send request both use all of them.
     */
    private ArrayList<Integer> userIds;
    private CatalogedGift gift;
    private EditText message;
    private CheckBox privateCheck;

    /** From the gift catalogs: inside their dialog the screen takes the dialog's place. */
    public static void open(Activity activity, ArrayList<Integer> userIds, CatalogedGift gift, int balance, String ref) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("uids", userIds);
        args.putParcelable("gift", gift);
        args.putInt("balance", balance);
        args.putString("ref", ref);
        // Already inside the tablet dialog: the fragment is shown in that dialog instead of
        // opening another over it.
        if (activity instanceof TabletDialogActivity) {
            ((TabletDialogActivity) activity).showFragment(GiftSendFragment.class, args);
        } else {
            new FragmentLauncher(GiftSendFragment.class, new TabletDialogActivity.DialogArgs()
                    .setBackgroundColor(R.color.gifts_dialog_bg), args).startNow(activity);
        }
    }

    /** From the sticker store: a pack given to the users the store was opened for. */
    public static void show(Context context, StoreGetCatalog.GiftInfo giftInfo, CatalogedGift gift, GiftsGetCatalog.Result catalogInfo, String ref) {
        Bundle args = new Bundle();
        // Missing user ids become an empty list, which leaves the send button disabled.
        args.putIntegerArrayList("uids", giftInfo.userIds != null ? giftInfo.userIds : new ArrayList<Integer>());
        args.putParcelable("gift", gift);
        args.putInt("balance", catalogInfo.balance);
        args.putString("ref", ref);
        new FragmentLauncher(GiftSendFragment.class, new TabletDialogActivity.DialogArgs()
                .setBackgroundColor(R.color.gifts_dialog_bg), args).startNow(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userIds = getArguments().getIntegerArrayList("uids");
        gift = getArguments().getParcelable("gift");
        setTitle(getString(R.string.gift_send_title));
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gift_send_fragment, container, false);
        ((VKImageView) view.findViewById(R.id.photo)).load(gift.gift.getImageUrl(256));
        // The cost for everyone: a gift priced 3 for 4 users shows 12, and the plural form is
        // chosen by the same total.
        int total = gift.price * userIds.size();
        ((TextView) view.findViewById(R.id.title)).setText(getResources().getQuantityString(R.plurals.balance_votes, total, total));
        int balance = getArguments().getInt("balance");
        ((TextView) view.findViewById(R.id.subtitle)).setText(getString(R.string.your_balance)
                + getResources().getQuantityString(R.plurals.balance_votes, balance, balance));
        message = (EditText) view.findViewById(R.id.message);
        privateCheck = (CheckBox) view.findViewById(R.id.private_check);
        View send = view.findViewById(R.id.send);
        // With no recipients the button is disabled, so send never runs on an empty list from this
        // screen.
        send.setEnabled(!userIds.isEmpty());
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return view;
    }

    final void send() {
        // The message and the private flag are read at tap time, not when the screen is built.
        new GiftsSend(userIds, gift.gift.id, message.getText().toString(), privateCheck.isChecked(), getArguments().getString("ref"))
                .setCallback(new ApiCallback2<GiftSentResponse>(this) {
                    @Override
                    public void success(GiftSentResponse result) {
                        onSent();
                    }
                })
                .wrapProgress(getActivity())
                .exec();
    }

    final void onSent() {
        // Copies the ids to an int array and sorts them: recipients [42, 7, 19] go out as [7, 19,
        // 42].
        int[] ids = new int[userIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = userIds.get(i);
        }
        Arrays.sort(ids);
        Intent intent = new Intent("sova.x.ACTION_GIFT_SENT");
        intent.putExtra("gift", gift);
        intent.putExtra("user_ids", ids);
        // Only receivers holding that permission get the broadcast.
        getActivity().sendBroadcast(intent, "sova.x.permission.ACCESS_DATA");
        Toast.makeText(getActivity(), R.string.gift_sent, Toast.LENGTH_SHORT).show();
        // Ends the activity hosting the screen once the send has been announced.
        getActivity().finish();
    }
}

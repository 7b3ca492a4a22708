/*
 * Builds a vertical form in code: an amount field and a comment field, both prefilled from the
 * arguments, and a send button. A tap sends money.sendTransfer with the receiver from "to_id" and
 * the fields' current text, wrapped in a progress display by wrapProgress. Only the success
 * callback calls finish. TransferArgs is the launcher that writes the arguments this form reads.
 */
package sova.x.fragments.money;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;

import me.brasavel.appkit.fragments.AppKitFragment;

import sova.api.ApiCallback2;
import sova.api.ApiRequest2;
import sova.x.R;

/**
 * The form of a new money transfer to the user "to_id": the amount and a comment, sent with
 * money.sendTransfer; the screen closes once the server took the transfer.
 */
public class CreateTransferFragment extends AppKitFragment {

    /** A form for toId, filled in with amount (the plain number the server took, not formattedAmount's text) and comment. */
    public static class TransferArgs extends FragmentLauncher {
        public TransferArgs(int toId, String amount, String formattedAmount, String comment) {
            super(CreateTransferFragment.class);
            args.putInt("to_id", toId);
            args.putString("amount", amount);
            args.putString("comment", comment);
        }

        /**
         * Starts this form over the given activity, using the arguments set in the constructor.
         */
        public void openForm(Activity activity) {
            startNow(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.money_transfer_send_money);
        LinearLayout form = new LinearLayout(inflater.getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16));
        final EditText amount = new EditText(inflater.getContext());
        // Number input with the decimal flag lets the keyboard offer a decimal separator, as in
        // "12.50"; the sign flag is not set.
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // These values only prefill the fields; the send button reads the fields at tap time, so
        // the user's edits are what get sent.
        amount.setText(getArguments().getString("amount"));
        form.addView(amount);
        final EditText comment = new EditText(inflater.getContext());
        comment.setText(getArguments().getString("comment"));
        form.addView(comment);
        Button send = new Button(inflater.getContext());
        send.setText(R.string.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is sent as the typed string without being parsed, so its format is
                // judged by the server.
                new ApiRequest2<Object>("money.sendTransfer")
                        .param("receiver_id", getArguments().getInt("to_id"))
                        .param("amount", amount.getText().toString())
                        .param("comment", comment.getText().toString())
                        .setCallback(new ApiCallback2<Object>(CreateTransferFragment.this) {
                            @Override
                            public void success(Object result) {
                                finish();
                            }
                        }).wrapProgress(getActivity()).exec();
            }
        });
        form.addView(send);
        return form;
    }
}

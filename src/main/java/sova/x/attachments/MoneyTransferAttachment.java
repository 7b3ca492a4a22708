/*
 * Shows a money transfer as a payment snippet card and, on tap, opens either a web page or the
 * transfer's details. isOpenable compares both user ids with the current session. The constructor
 * uses that check once to choose the button text, while createView's padding and onClick run it
 * again each time. Only the id, both user ids and the info text are serialized; the title and
 * button text are rebuilt from resources when the object is read back.
 */
package sova.x.attachments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.serialize.Serializer;
import com.vk.dto.money.MoneyTransfer;
import com.vk.imageloader.view.VKImageView;
import com.vk.imageloader.view.VKSnippetImageView;

import sova.x.Density;
import sova.x.R;
import sova.x.VKApplication;
import sova.x.auth.AuthSession;
import sova.x.fragments.money.MoneyTransferDetailsFragment;
import sova.x.fragments.money.MoneyWebViewFragment;

public class MoneyTransferAttachment extends Attachment implements View.OnClickListener, AttachmentBinder {
    public static final Serializer.Creator<MoneyTransferAttachment> CREATOR = new Serializer.CreatorAdapter<MoneyTransferAttachment>() {
        @Override
        public final MoneyTransferAttachment createFromSerializer(Serializer s) {
            // Java evaluates arguments left to right, so the three ints are read as id, fromId and
            // toId and then the string, the same order serializeTo writes them.
            return new MoneyTransferAttachment(s.readInt(), s.readInt(), s.readInt(), s.readString());
        }

        @Override
        public final MoneyTransferAttachment[] newArray(int size) {
            return new MoneyTransferAttachment[size];
        }
    };
    private int mFromUserId;
    private int mId;
    private String mInfoText;
    private String mSecondaryText;
    private String mTitle;
    private int mToUserId;

    // Opens the web view when neither side of the transfer matches the session check
    private boolean isOpenable() {
        return !AuthSession.isCurrentUser(this.mFromUserId) && !AuthSession.isCurrentUser(this.mToUserId);
    }

    public MoneyTransferAttachment(MoneyTransfer transfer) {
        // getInfoText is read once, so later changes to the transfer are not reflected in this
        // attachment.
        this(transfer.id, transfer.fromId, transfer.toId, transfer.getInfoText());
    }

    private MoneyTransferAttachment(int id, int fromId, int toId, String info) {
        this.mId = id;
        this.mFromUserId = fromId;
        this.mToUserId = toId;
        this.mInfoText = info;
        // Resources come from VKApplication.appContext, so that context must already exist when
        // the attachment is constructed or read back.
        this.mTitle = VKApplication.appContext.getResources().getString(R.string.money_transfer_money_transfer);
        // An openable transfer gets the info label and any other transfer gets the open label;
        // this is fixed at construction time.
        this.mSecondaryText = isOpenable() ? VKApplication.appContext.getResources().getString(R.string.money_transfer_info) : VKApplication.appContext.getResources().getString(R.string.money_transfer_open);
    }

    @Override
    public final void serializeTo(Serializer s) {
        s.writeInt(this.mId);
        s.writeInt(this.mFromUserId);
        s.writeInt(this.mToUserId);
        s.writeString(this.mInfoText);
    }

    @Override
    public final View createView(Context ctx) {
        View v = View.inflate(ctx, R.layout.attach_money_transfer, null);
        ((VKSnippetImageView) v.findViewById(R.id.snippet_image)).setType(2);
        ((TextView) v.findViewById(R.id.attach_title)).setText(this.mInfoText);
        ((TextView) v.findViewById(R.id.attach_subtitle)).setText(this.mTitle);
        ((TextView) v.findViewById(R.id.attach_button)).setText(this.mSecondaryText);
        ((ViewGroup) v.findViewById(R.id.money_attach_container)).setPadding(Density.dp(isOpenable() ? 0.0f : 8.0f), Density.dp(isOpenable() ? 0.0f : 8.0f), Density.dp(8.0f), Density.dp(6.0f));
        v.setOnClickListener(this);
        v.findViewById(R.id.attach_button).setOnClickListener(this);
        return v;
    }

    @Override
    public final View getView(Context context, View v) {
        // Always inflates a new card through createView, so the passed view is not reused.
        return createView(context);
    }

    @Override
    public final String getImageUrl() {
        // Builds a "res:/" URI from the drawable id, so the image loader reads the payment image
        // from app resources.
        return "res:/" + R.drawable.payment_snippet;
    }

    @Override
    public final void loadImage(View v) {
        ((VKImageView) v.findViewById(R.id.snippet_image)).load(getImageUrl());
    }

    @Override
    public void onClick(View v) {
        // The check runs again at tap time, so the target follows the current session even if the
        // button text was chosen under another one.
        if (isOpenable()) {
            MoneyWebViewFragment.open(v.getContext(), MoneyTransfer.getWebUrl());
        } else {
            MoneyTransferDetailsFragment.fetchAndOpenDetails(this.mId, this.mFromUserId, this.mToUserId, v.getContext());
        }
    }
}

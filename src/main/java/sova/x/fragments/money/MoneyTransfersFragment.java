/*
 * Lists the first 100 of the user's money transfers. RequestListFragment drives loading and
 * binding through the overrides here: createRequest supplies GetTransfers, while createHolder and
 * bindHolder build and fill TransferHolder rows. Each row keeps the transfer it was bound to, so
 * its click listener can open that transfer's details.
 */
package sova.x.fragments.money;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.dto.money.MoneyTransfer;
import com.vk.imageloader.view.VKCircleImageView;

import sova.api.ApiRequest2;
import sova.x.R;
import sova.x.fragments.RequestListFragment;
import sova.x.TimeUtils;
import sova.x.api.money.GetTransfers;
import sova.x.data.VKList;

/**
 * The menu's money transfers screen, in its plainest form: the user's transfers (money.getTransfers),
 * one row each with the other user's photo and name, the signed amount and the date; a tapped row opens the transfer's details.
 */
public class MoneyTransfersFragment extends RequestListFragment<MoneyTransfer, MoneyTransfersFragment.TransferHolder> {

    @Override
    protected int getTitleId() {
        return R.string.menu_payments;
    }

    @Override
    protected ApiRequest2<VKList<MoneyTransfer>> createRequest() {
        // Asks for offset 0 and count 100.
        return new GetTransfers(0, 100);
    }

    @Override
    protected TransferHolder createHolder(ViewGroup parent) {
        return new TransferHolder(parent);
    }

    @Override
    protected void bindHolder(TransferHolder holder, MoneyTransfer transfer) {
        holder.bind(transfer);
    }

    /**
     * A 64dp-high row built in code: a 40dp round photo, then the name above an info line. The
     * whole row is clickable.
     */
    static final class TransferHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final VKCircleImageView photo;
        final TextView name;
        final TextView info;
        /**
         * Set by bind; it is null only before the row's first bind, a case that onClick checks
         * for.
         */
        MoneyTransfer transfer;

        TransferHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(64)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Screen.dp(12), 0, Screen.dp(12), 0);
            photo = new VKCircleImageView(parent.getContext());
            row.addView(photo, new LinearLayout.LayoutParams(Screen.dp(40), Screen.dp(40)));
            LinearLayout texts = new LinearLayout(parent.getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(Screen.dp(12), 0, 0, 0);
            name = new TextView(parent.getContext());
            info = new TextView(parent.getContext());
            texts.addView(name);
            texts.addView(info);
            row.addView(texts);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row tapped before any bind has no transfer, so the tap does nothing.
            if (transfer != null) {
                MoneyTransferDetailsFragment.showDetails(transfer, v.getContext());
            }
        }

        void bind(MoneyTransfer t) {
            transfer = t;
            // When a transfer has no user, the name and the image are cleared so a recycled row
            // does not keep showing the previous user.
            if (t.getUser() != null) {
                name.setText(t.getUser().fullName);
                photo.load(t.getUser().photo);
            } else {
                name.setText(null);
                photo.load((String) null);
            }
            // Incoming transfers get "+", outgoing ones the Unicode minus sign U+2212 rather than
            // a hyphen. For example, an incoming amount formatted "500" with symbol S gives "+500
            // S · " followed by the date, where the separator is U+00B7.
            String sign = t.isIncoming() ? "+" : "\u2212";
            info.setText(sign + t.getFormattedAmount() + " " + t.getCurrencySymbol() + " \u00b7 " + TimeUtils.formatDate(t.date, false));
        }
    }
}

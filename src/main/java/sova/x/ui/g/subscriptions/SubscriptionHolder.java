/*
 * Binds a Subscription into a header row: its text fields and 40dp icon, a formatted next bill
 * date, and which of the buy and purchased blocks shows. bind() sets each view's content or
 * visibility on every call, so a reused row keeps nothing visible from the item it showed before.
 */
package sova.x.ui.g.subscriptions;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;

import java.util.Calendar;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.data.Subscription;
import sova.ui.holder.BaseHolder;

public final class SubscriptionHolder extends BaseHolder {
    private final TextView title = ((TextView) findView(R.id.title));
    private final TextView subtitle = ((TextView) findView(R.id.subtitle));
    private final TextView description = ((TextView) findView(R.id.description));
    private final TextView billType = ((TextView) findView(R.id.bill_type));
    private final TextView nextBill = ((TextView) findView(R.id.next_bill));
    private final View nextBillTitle = findView(R.id.next_bill_title);
    private final VKImageView image = ((VKImageView) findView(android.R.id.icon));
    private final View costBlock = findView(R.id.cost_block);
    private final View purchasedBlock = findView(R.id.purchased_block);
    private final TextView cost = ((TextView) findView(R.id.cost));

    @Override
    public final void bind(Object item) {
        int i;
        Subscription subscription = (Subscription) item;
        this.title.setText(subscription.title);
        ViewUtils.setText(this.subtitle, subscription.subtitle, true);
        this.description.setText(subscription.description);
        this.billType.setText(subscription.billType);
        Photo.Image photo = subscription.photo.getImage(Dimens.dp(40.0f));
        if (photo != null) {
            this.image.load(photo.url);
        } else {
            // Clearing the controller keeps the icon from showing an image loaded for an earlier
            // item when this subscription has none at the requested size.
            this.image.setController(null);
        }
        String nextBillText = null;
        if (subscription.nextBillDate > 0) {
            Calendar calendar = Calendar.getInstance();
            // The current year is read before the calendar is moved to the bill time. nextBillDate
            // is in seconds, hence the multiply by 1000.
            int year = calendar.get(1);
            calendar.setTimeInMillis(subscription.nextBillDate * 1000);
            int day = calendar.get(5);
            // The month is zero-based and is capped at 11 before it indexes months_full.
            i = calendar.get(2);
            int nextBillYear = calendar.get(1);
            // The year is added only when the bill falls in another year: day 5 gives "5 <month>"
            // this year and "5 <month> <year>" otherwise.
            if (year != nextBillYear) {
                nextBillText = String.format("%d %s %d", Integer.valueOf(day), getResources().getStringArray(R.array.months_full)[Math.min(11, i)], Integer.valueOf(nextBillYear));
            } else {
                nextBillText = String.format("%d %s", Integer.valueOf(day), getResources().getStringArray(R.array.months_full)[Math.min(11, i)]);
            }
        }
        if (nextBillText != null) {
            this.nextBill.setText(nextBillText);
            this.nextBill.setVisibility(0);
            this.nextBillTitle.setVisibility(0);
        } else {
            this.nextBill.setVisibility(8);
            this.nextBillTitle.setVisibility(8);
        }
        // The cost block shows only for an unpurchased subscription that can be bought, and the
        // purchased block only when it is purchased, so at most one of them is visible.
        this.costBlock.setVisibility((subscription.purchased || !subscription.canPurchase) ? 8 : 0);
        View view = this.purchasedBlock;
        if (subscription.purchased) {
            i = 0;
        } else {
            i = 8;
        }
        view.setVisibility(i);
        this.cost.setText(this.itemView.getContext().getString(R.string.music_subs_buy_price, subscription.price));
    }

    public SubscriptionHolder(Context context) {
        super(R.layout.subscription_header_holder, context);
    }
}

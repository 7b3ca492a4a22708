/*
 * Shows a good's seller block: the group name and icon, plus a subtitle with the good's date, view
 * count and category. The item is an Object[] of four entries in fixed order: the Good, the group
 * name, the group icon URL and the owner id as an Integer. The owner id is kept so that a tap can
 * open that profile.
 */
package sova.x.ui.holder.market;

import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;
import com.vk.profile.base.BaseProfileFragment;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.x.TimeUtils;
import sova.x.data.Good;
import sova.ui.holder.BaseHolder;

public final class GoodCategoryHolder extends BaseHolder<Object[]> implements UsableRecyclerView.Clickable {
    final VKImageView photoView = (VKImageView) findView(android.R.id.icon);
    final TextView titleView = (TextView) findView(android.R.id.text1);
    final TextView subtitleView = (TextView) findView(android.R.id.text2);
    int selectedOwnerId = 0;

    @Override
    public final void bind(Object[] item) {
        Object[] o = item;
        final Good good = (Good) o[0];
        final String groupName = (String) o[1];
        final String groupIcon = (String) o[2];
        // Unboxing throws if the fourth element is null; an id of 0 disables the click.
        selectedOwnerId = (Integer) o[3];
        titleView.setText(groupName);
        StringBuilder sb = new StringBuilder();
        sb.append(TimeUtils.formatDate(good.date, true));
        // Date and views are joined by a middle dot with a non-breaking space on each side, so the
        // separator never begins or ends a wrapped line. The category follows on a second line.
        sb.append('\u00A0');
        sb.append('\u00B7');
        sb.append('\u00A0');
        sb.append(itemView.getContext().getResources().getQuantityString(R.plurals.video_views,
                good.viewsCount, good.viewsCount));
        sb.append('\n');
        sb.append(itemView.getContext().getString(R.string.category, good.category));
        subtitleView.setText(sb);
        photoView.load(groupIcon);
    }

    @Override
    public final void onClick() {
        // 0 means no owner was supplied, so the tap is ignored.
        if (selectedOwnerId != 0) {
            new BaseProfileFragment.ProfileArgs(selectedOwnerId).go(itemView.getContext());
        }
    }

    public GoodCategoryHolder(ViewGroup parent) {
        super(R.layout.good_group_category_holder, parent);
    }
}

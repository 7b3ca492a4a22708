package sova.x.ui.g.links;

import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.common.links.LinkRouter;
import com.vk.imageloader.view.VKImageView;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.Link;
import sova.x.R;
import sova.ui.holder.BaseHolder;
import sova.app.utils.L;

/**
 * Binds a Link into the row and opens its url through LinkRouter when onClick() is called.
 */
public final class LinkHolder extends BaseHolder implements UsableRecyclerView.Clickable {
    private VKImageView image = ((VKImageView) findView(R.id.image));
    private final TextView title = ((TextView) findView(R.id.title));
    private final TextView link = ((TextView) findView(R.id.link));
    private final TextView thumbText = ((TextView) findView(R.id.thumb_text));

    @Override
    public final void onClick() {
        // Any exception from opening the link is logged and not rethrown, so a bad url never
        // escapes onClick().
        try {
            LinkRouter.openLink(this.itemView.getContext(), ((Link) getItem()).url);
        } catch (Exception e) {
            L.d(e, new Object[0]);
        }
    }

    @Override
    public final void bind(Object container) {
        // The bound item must be a Link; any other type throws ClassCastException here.
        Link link = (Link) container;
        this.image.load(link.imageUrl);
        this.title.setText(link.title);
        this.title.setText(link.getDisplayTitle());
        this.link.setText(link.url);
        this.thumbText.setText(link.thumbText);
    }

    public LinkHolder(ViewGroup root) {
        super(R.layout.link_holder, root);
    }
}

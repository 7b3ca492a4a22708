/*
 * Common base for comment rows: it passes a layout id and parent to BaseHolder and limits the item
 * type to CommentItem and its subclasses.
 */
package sova.x.ui.comments;

import android.support.annotation.LayoutRes;
import android.view.ViewGroup;

import sova.x.CommentItem;
import sova.ui.holder.BaseHolder;

public abstract class EntityHolder<T extends CommentItem> extends BaseHolder<T> {

    /**
     * Package-private, so only holders in this package can call it.
     */
    EntityHolder(@LayoutRes int layout, ViewGroup parent) {
	super(layout, parent);
    }
}

/*
 * Base for list row holders that keep one typed item and show it through the subclass's bind.
 * setItem stores the item before calling bind, so getItem already returns the new item while bind
 * runs. rebind2 repeats that with the stored item. The remaining helpers reach views, context and
 * resources through the row's root view. The parent is recorded only by the two constructors whose
 * second argument is a ViewGroup.
 */
package sova.ui.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.ViewUtils;

public abstract class BaseHolder<T> extends UsableRecyclerView.ViewHolder {
	protected T            item   = null;
	private   ViewGroup    parent = null;

	public BaseHolder(Context context, @LayoutRes int layout, ViewGroup parent) {
		super(LayoutInflater.from(context).inflate(layout, parent, false));
	}

	/**
	 * Re-runs bind on the stored item, for example after its fields changed; before any setItem it
	 * passes null to bind.
	 */
	public final void rebind2() {
		setItem(item);
	}

	public final void setItem(T item) {
		this.item = item;
		bind(item);
	}

	public abstract void bind(T item);

	/**
	 * This T is a new type variable that hides the class's T, so the return type follows the
	 * caller's target and no cast is written.
	 */
	public final <T extends View> T findView(@IdRes int id) {
		return itemView.findViewById(id);
	}

	/**
	 * Unchecked cast: asking for a Context subtype the view's context isn't fails with
	 * ClassCastException at the caller.
	 */
	@NonNull public final <T extends Context> T getContext2() {
		return (T) itemView.getContext();
	}

	public final ViewGroup getParent2() {
		return parent;
	}

	public final T getItem() {
		return item;
	}

	public final Resources getResources2() {
		return itemView.getContext().getResources();
	}

	public final String getString2(@StringRes int id) throws Resources.NotFoundException {
		return getResources2().getString(id);
	}

	public final String getFormattedString(@StringRes int id, Object... formatArgs) throws Resources.NotFoundException {
		return getResources2().getString(id, formatArgs);
	}

	public final String getQuantityString2(@PluralsRes int id, int quantity, Object... formatArgs) throws Resources.NotFoundException {
		return getResources2().getQuantityString(id, quantity, formatArgs);
	}

	public final Drawable getDrawable2(@DrawableRes int id) throws Resources.NotFoundException {
		return ViewUtils.getDrawable(itemView.getContext(), id);
	}

	/**
	 * Inflating with a null root means the layout's own root layout_ attributes are not applied.
	 */
	public BaseHolder(@LayoutRes int layout, @NonNull Context context) {
		this(LayoutInflater.from(context).inflate(layout, null));
	}

	public BaseHolder(View root, @NonNull ViewGroup parent) {
		super(root);
		this.parent = parent;
	}

	public BaseHolder(@LayoutRes int layout, @NonNull ViewGroup parent) {
		// The parent is used only for layout params; attachToRoot false leaves adding the view to
		// the list.
		this(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
		this.parent = parent;
	}

	/**
	 * Leaves parent null, so getParent2 returns null for holders built this way.
	 */
	public BaseHolder(View itemView) {
		super(itemView);
	}
}

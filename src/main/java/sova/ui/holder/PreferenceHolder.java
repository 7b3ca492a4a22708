/*
 * Holder whose item is a Binder: binding hands the holder to that binder, which fills the views in
 * onBind and keeps a weak reference back. getHolder later returns the holder, or null before any
 * attach or once it is collected.
 */
package sova.ui.holder;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import sova.x.R;

public class PreferenceHolder<T extends PreferenceHolder.Binder> extends BaseHolder {
	@Override
	public final void bind(Object item) {
		((Binder)item).attach(this);
	}

	public PreferenceHolder(@LayoutRes int layout, @NonNull ViewGroup parent) {
		super(layout, parent);
	}

	public static abstract class Binder<T extends PreferenceHolder> {
		private WeakReference<T> ref = null;

		/**
		 * The reference is set before onBind, so getHolder inside onBind already returns this
		 * holder.
		 */
		final void attach(T holder) {
			ref = new WeakReference<>(holder);
			onBind(holder);
		}

		public final T getHolder() {
			return ref == null ? null : ref.get();
		}

		protected abstract void onBind(@NonNull T holder);
	}
}

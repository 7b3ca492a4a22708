/*
 * A base ViewGroup for adapter-backed views that scroll along one axis chosen by setIsVertical. It
 * keeps the item count, the first visible position and two selection slots: the current one
 * (selectedPosition/selectedRowId) and a pending one (nextSelectedPosition/nextSelectedRowId).
 * Subclasses supply the adapter, the selection handling and the child layout. Before a data
 * change, rememberSyncState captures either the selected item or the first visible child, with its
 * pixel offset and the last laid-out size along the scroll axis. Effective focusability is forced
 * off while the adapter is null or has no items, while the requested values are kept.
 */
package sova.x.ui.twowaysgridview;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class TwoWaysAdapterView<T extends Adapter> extends ViewGroup {
    boolean anchorSet;
    boolean hasStableIds;
    protected boolean vertical;

    @ViewDebug.ExportedProperty
    int itemCount;
    @ViewDebug.ExportedProperty
    int nextSelectedPosition;
    long nextSelectedRowId;
    /**
     * Set by rememberSyncState when children exist; while it is true, setNextSelectedPositionInt
     * also moves the sync target in mode 0.
     */
    boolean needSync;
    // 0: sync to the selected item, 1: sync to the first visible child
    int syncMode;
    int syncPosition;
    long syncRowId;
    /**
     * The height or width from the last onLayout, taken along the scroll axis.
     */
    long syncSize;

    @ViewDebug.ExportedProperty
    int firstVisiblePosition;
    private View emptyView;
    int anchorPosition;
    long anchorRowId;
    private int layoutHeight;
    private int layoutWidth;
    /**
     * The focusable value callers asked for, kept even when the adapter is empty and super
     * receives false.
     */
    private boolean focusableWanted;
    private boolean touchFocusable;
    /**
     * Top (vertical) or left (horizontal) edge of the child captured by rememberSyncState.
     */
    int firstChildOffset;
    boolean layoutRequested;

    @ViewDebug.ExportedProperty
    int selectedPosition;

    long selectedRowId;

    protected void setIsVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public interface OnItemClickListener {
    }

    OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * Plays the click sound and returns true only when an item click listener is registered;
     * otherwise it returns false and plays nothing.
     */
    public final boolean performItemClick(View view, int position, long id) {
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            return true;
        }
        return false;
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick();
    }

    OnItemLongClickListener onItemLongClickListener;

    /**
     * Turns long-clicking on for the view before storing the listener.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        if (!isLongClickable()) {
            setLongClickable(true);
        }
        onItemLongClickListener = listener;
    }

    public final OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public interface OnItemSelectedListener {
    }

    OnItemSelectedListener onItemSelectedListener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public final OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T t);

    @Override
    protected void onLayout(boolean z, int left, int top, int right, int bottom) {
        // Only caches the size; rememberSyncState later reads these as syncSize.
        this.layoutHeight = getHeight();
        this.layoutWidth = getWidth();
    }

    @ViewDebug.CapturedViewProperty
    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @ViewDebug.CapturedViewProperty
    public long getSelectedItemId() {
        return selectedRowId;
    }

    public Object getSelectedItem() {
        T adapter = getAdapter();
        int selection = getSelectedItemPosition();
        // Returns null with no adapter, an empty adapter or no selection (negative position).
        if (adapter == null || adapter.getCount() <= 0 || selection < 0) {
            return null;
        }
        return adapter.getItem(selection);
    }

    @ViewDebug.CapturedViewProperty
    public int getCount() {
        return itemCount;
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    /**
     * For example, first visible position 5 with 3 children gives 7; with no children it gives
     * first visible minus one.
     */
    public int getLastVisiblePosition() {
        return (firstVisiblePosition + getChildCount()) - 1;
    }

    public abstract void setSelection(int i);

    public abstract View getSelectedView();

    /**
     * Shows exactly one of this view and the empty view, depending on whether the adapter is null
     * or empty.
     */
    public void setEmptyView(View view) {
        this.emptyView = view;
        T adapter = getAdapter();
        boolean empty = adapter == null || adapter.isEmpty();
        if (!empty) {
            if (this.emptyView != null) {
                this.emptyView.setVisibility(GONE);
            }
            setVisibility(VISIBLE);
        } else {
            // An empty adapter with an empty view present hides this view; without an empty view
            // this view stays visible.
            if (this.emptyView != null) {
                this.emptyView.setVisibility(VISIBLE);
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }
            // In the empty case, a pending layout request is served by calling onLayout directly
            // so the cached size stays current.
            if (this.layoutRequested) {
                onLayout(false, getLeft(), getTop(), getRight(), getBottom());
            }
        }
    }

    public View getEmptyView() {
        return emptyView;
    }

    @Override
    public void setFocusable(boolean focusable) {
        T adapter = getAdapter();
        boolean empty;
        if (adapter == null || adapter.getCount() == 0) {
            empty = true;
        } else {
            empty = false;
        }
        // The requested value is recorded first; turning focusable off also clears touch
        // focusability, and super receives false while the adapter is empty.
        focusableWanted = focusable;
        if (!focusable) {
            touchFocusable = false;
        }
        if (!focusable || empty) {
            focusable = false;
        }
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusable) {
        T adapter = getAdapter();
        boolean empty;
        if (adapter == null || adapter.getCount() == 0) {
            empty = true;
        } else {
            empty = false;
        }
        // Enabling touch focus also marks the view as wanting focus, mirroring setFocusable.
        touchFocusable = focusable;
        if (focusable) {
            focusableWanted = true;
        }

        if (!focusable || empty) {
            focusable = false;
        }
        super.setFocusableInTouchMode(focusable);
    }

    private long getItemIdAt(int position) {
        T adapter = getAdapter();
        // Long.MIN_VALUE marks "no id" when there is no adapter or the position is negative.
        if (adapter == null || position < 0) {
            return Long.MIN_VALUE;
        }
        return adapter.getItemId(position);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Always throws, so plain click listeners cannot be attached to this view.
        throw new RuntimeException("Don't call setOnClickListener for an AdapterView. You probably want setOnItemClickListener instead");
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves and restores only this view's own state; children are skipped.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Records the pending selection slot (nextSelectedPosition) and the adapter id at that
     * position.
     */
    void setSelectedPositionInt(int position) {
        nextSelectedPosition = position;
        nextSelectedRowId = getItemIdAt(position);
    }

    /**
     * Updates the current selection slot, and moves the sync target too when a sync is pending in
     * mode 0 and the position is non-negative.
     */
    void setNextSelectedPositionInt(int position) {
        selectedPosition = position;
        selectedRowId = getItemIdAt(position);
        if (!(!needSync || syncMode != 0 || position < 0)) {
            syncPosition = position;
            syncRowId = selectedRowId;
        }
    }

    /**
     * Does nothing when there are no children; otherwise it sets needSync and chooses sync mode 0
     * or 1.
     */
    final void rememberSyncState() {
        if (getChildCount() > 0) {
            needSync = true;
            if (vertical) {
                syncSize = (long) layoutHeight;
            } else {
                syncSize = (long) layoutWidth;
            }
            View child;
            T adapter;
            long newID = -1;
            if (nextSelectedPosition >= 0) {
                // The child index is relative to the first visible position: pending selection 12
                // with first visible 10 reads child 2.
                child = getChildAt(nextSelectedPosition - firstVisiblePosition);
                syncRowId = selectedRowId;
                syncPosition = selectedPosition;
                if (child != null) {
                    if (vertical) {
                        firstChildOffset = child.getTop();
                    } else {
                        firstChildOffset = child.getLeft();
                    }
                }
                syncMode = 0;
                return;
            }
            child = getChildAt(0);
            adapter = getAdapter();
            // A first visible position outside the adapter range stores -1 as the sync row id.
            if (firstVisiblePosition < 0 || firstVisiblePosition >= adapter.getCount()) {
                syncRowId = newID;
            } else {
                syncRowId = adapter.getItemId(firstVisiblePosition);
            }
            syncPosition = firstVisiblePosition;
            if (child != null) {
                if (vertical) {
                    firstChildOffset = child.getTop();
                } else {
                    firstChildOffset = child.getLeft();
                }
            }
            // Mode 1 means the sync target is the first visible child rather than the selected
            // item.
            syncMode = 1;
        }
    }

    static int identity(int x) {
        return x;
    }

    /**
     * Carries the view, adapter position and row id of the item a context menu was opened for.
     */
    public static final class AdapterContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public View view;
        public int position;
        public long id;

        public AdapterContextMenuInfo(View view, int position, long id) {
            this.view = view;
            this.position = position;
            this.id = id;
        }
    }

    protected TwoWaysAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Callbacks for a scroll offset, a selected position and clearing.
 */
package sova.x;

public interface Listener{
	void onScrolled(int scrollX);
	void onSelected(int selectedPosition);
	void onClear();
}

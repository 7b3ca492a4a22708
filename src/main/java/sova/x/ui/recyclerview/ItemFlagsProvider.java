package sova.x.ui.recyclerview;

/**
 * Adapters tell item decorations how each row sits in its card group: 1 a middle row, 2 opens a
 * group, 4 closes it, 6 a one-row group (ItemDividerDecoration reads the other bits).
 */
public interface ItemFlagsProvider {
	int getItemFlags(int position);
}

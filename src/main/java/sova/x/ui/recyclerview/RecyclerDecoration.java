package sova.x.ui.recyclerview;

/**
 * Decoration of a sectioned list.
 */
public class RecyclerDecoration {

	/** What a sectioned adapter tells about its rows. */
	public interface SectionProvider {
		/** The title of the section the position belongs to. */
		CharSequence getHeaderTitle(int position);

		/** True for a row of a section's last line when more sections follow. */
		boolean needsLoadMore(int position);

		/** Extra rows shown after the row at position. */
		int getExtraItemCount(int position);
	}
}

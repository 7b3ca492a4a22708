package sova.x.ui.recyclerview;

/**
 * Fast scrolling through a sectioned list.
 */
public class FastScroller {

	/** Names the section shown at a position while scrolling fast. */
	public interface SectionNameProvider {
		String getSectionName(int position, int offset);
	}
}

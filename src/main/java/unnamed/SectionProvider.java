/*
 * Takes an adapter position and returns the label of that row's section.
 */
package unnamed;

/**
 * An adapter that names the section of each position, shown by the fast scroller while dragging.
 */
public interface SectionProvider {

    String getSectionName(int position);

}

/*
 * Two callbacks marking the start and the end of a row's drag.
 */
package unnamed;

/**
 * A row that shows when it is picked up by a drag and when it is let go.
 */
public interface Highlightable {

    void onItemSelected();

    void onItemClear();

}

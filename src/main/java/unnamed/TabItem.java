/*
 * A plain mutable holder; TabsDialog flips enabled and reorders the items.
 */
package unnamed;

// One tab of the main screen, as stored under the "tabs" preference
public class TabItem {
    public int id;
    public int type;
    public int titleRes;
    public boolean enabled;
    public int position;
}

/*
 * Shared IntentFilter constant that matches the system's connectivity-change broadcast action.
 */
package unnamed;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

public interface ConnectivityIntents {

    public static final IntentFilter connectivityChangeFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
}

/*
 * Callback contract for objects that take a new Android Configuration.
 */
package unnamed;

import android.content.res.Configuration;

public interface ConfigurationListener {
    public void onConfigurationChanged(Configuration newConfig);
}

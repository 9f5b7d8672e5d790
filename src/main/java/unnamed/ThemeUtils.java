/*
 * Keeps the user's theme choice as a string preference and turns it into a style for setTheme. The
 * theme an activity actually runs is read back from its isLightTheme attribute, so the two can
 * differ until the activity is recreated. ThemeDialog compares them to decide whether a restart is
 * needed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;

public final class ThemeUtils {

    // Preference holding the id of the theme the user picked.
    public static final String PREF_THEME = "theme";

    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";

    private ThemeUtils() {
    }

    public static String getSelectedThemeId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_THEME, THEME_LIGHT);
    }

    // Style of the selected theme, to pass to setTheme before the views are made.
    public static int getThemeResId(Context context) {
        // Any stored value other than dark, including unknown ones, maps to the light AppTheme.
        return THEME_DARK.equals(getSelectedThemeId(context)) ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    // Id of the theme the activity was created with.
    public static String getCurrentThemeId(Activity activity) {
        return isLightTheme(activity) ? THEME_LIGHT : THEME_DARK;
    }

    // True when themeId names a theme, so the activity can be restarted with it.
    public static boolean applyTheme(Activity activity, String themeId) {
        return THEME_LIGHT.equals(themeId) || THEME_DARK.equals(themeId);
    }

    public static boolean isLightTheme(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.isLightTheme});
        try {
            // Falls back to false when the theme lacks the attribute, so such a context reads as
            // dark.
            return a.getBoolean(0, false);
        } finally {
            // The finally recycles the TypedArray even if getBoolean throws.
            a.recycle();
        }
    }

    public static boolean isDarkTheme(Context context) {
        return !isLightTheme(context);
    }

    // The colour with its alpha multiplied by alpha (0..1).
    public static int applyAlpha(int color, float alpha) {
        // For example, an opaque colour (alpha 255) with alpha 0.5 gives round(127.5) = 128, while
        // red, green and blue stay the same.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}

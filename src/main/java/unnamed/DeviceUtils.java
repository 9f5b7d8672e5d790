/*
 * Static helpers used across the app: package and device checks, a lazily cached ROM type, storage
 * permission requests, theme and view tweaks, intent extras wrapped in bundles, count and duration
 * formatting, and bitmap and cache sizing. No call order is needed; the only shared state is the
 * cached ROM type and the public mutable accent colour. Most platform failures are caught and
 * turned into a default value or a toast rather than thrown.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public final class DeviceUtils {

    /**
     * Vendor ROM detected from system properties; OTHER covers stock Android and any ROM not
     * recognised.
     */
    public enum RomType {
        EMUI, MIUI, OTHER
    }

    // Accent colour of the current theme, set by MainActivity; the notification colour.
    public static int accentColor = 0xFF009688;

    /**
     * Filled by getRomType on its first call and null until then; it is not guarded, so two
     * threads may both compute it, with the same result.
     */
    private static RomType romType;

    /**
     * The private constructor and final class leave only static members.
     */
    private DeviceUtils() {
    }

    //region App and device

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Any installed package resolves; a missing one throws NameNotFoundException, which is
            // reported as false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Cast needs Google Play services on the device.
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return isPackageInstalled(context, "com.google.android.gms");
    }

    // Installed from the Amazon store, where the Play store links do not apply.
    public static boolean isAmazonInstall(Context context) {
        try {
            // Calling equals on the constant means a null installer gives false, and any failure
            // of the lookup also counts as not an Amazon install.
            return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            // Gives an empty string when the app's own package info cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // The device's name: manufacturer and model, e.g. "Asus Nexus 7".
    public static String getDisplayName(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer (compared ignoring case), only the
        // model is used so the name is not doubled, e.g. "samsung" with "SAMSUNG-SM-G900" gives
        // "SAMSUNG-SM-G900", while "LGE" with "Nexus 5" gives "LGE Nexus 5". An empty manufacturer
        // also falls back to the model.
        if (TextUtils.isEmpty(manufacturer) || (model != null && model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Upper-cases only the first character and leaves the rest untouched; null or empty input
     * gives an empty string.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean hasBluetoothFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    public static RomType getRomType() {
        // Worked out once; EMUI is tested before MIUI, so a ROM reporting both properties counts
        // as EMUI.
        if (romType == null) {
            if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))) {
                romType = RomType.EMUI;
            } else if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
                romType = RomType.MIUI;
            } else {
                romType = RomType.OTHER;
            }
        }
        return romType;
    }

    /**
     * Reads a hidden platform property by reflection; any reflection or access failure gives null,
     * which getRomType treats the same as an absent property.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }

    // Android N or later without a vendor ROM: media-style notifications.
    public static boolean isStockAndroidN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getRomType() == RomType.OTHER;
    }

    public static void openInMarket(Context context, String packageName) {
        try {
            // Tries the store app first; NEW_TASK lets this start from a context that is not an
            // activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no store app installed it falls back to the web page, and if even that has no
            // handler a short toast reports the failure without logging it.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Throwable t) {
                showErrorToast(context, R.string.operation_failed, t, false);
            }
        }
    }

    // Shows the message (with the error's own message, if any); log sends the error to the log.
    public static void showErrorToast(Context context, int messageRes, Throwable e, boolean log) {
        if (log) {
            AppLog.logException(e);
        }
        String message = context.getString(messageRes);
        // e may be null, and then only the resource text is shown; otherwise its message is
        // appended, e.g. "X" with error message "timeout" gives "X: timeout".
        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
            message = message + ": " + e.getMessage();
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    //endregion

    //region Permissions

    public static void requestStoragePermissions(Activity activity, int requestCode) {
        // Below Android M permissions are granted at install, so nothing is asked; from M up, both
        // read and write are requested together when either one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    // True when every permission was granted; otherwise tells the user on a snackbar.
    public static boolean handlePermissionResult(Activity activity, View anchor, int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted) {
            // With no anchor the snackbar attaches to the activity's content root.
            View view = anchor != null ? anchor : activity.findViewById(android.R.id.content);
            Snackbar.make(view, R.string.storage_permission_denied, Snackbar.LENGTH_LONG).show();
        }
        return granted;
    }

    public static boolean isFragmentVisible(Fragment fragment) {
        Activity activity = fragment.getActivity();
        // True only when the fragment is attached to an activity that is not finishing and its
        // user-visible hint is set.
        return activity != null && !activity.isFinishing() && fragment.getUserVisibleHint();
    }

    //endregion

    //region Theme and views

    public static int getThemeAttrValue(Context context, int attr) {
        // Reads one attribute from the context's theme as a colour, 0 when unset; the TypedArray
        // is recycled even if reading throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        // mutate() keeps the tint from reaching other users of the same cached drawable.
        Drawable drawable = DrawableCompat.wrap(getDrawable(context, resId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    // Gives each tab a narrower horizontal padding so more titles fit.
    public static void applyTabPadding(TabLayout tabLayout) {
        // The code expects the first child to be the strip holding the tab views; if it is missing
        // or not a ViewGroup, nothing changes.
        if (tabLayout.getChildCount() == 0 || !(tabLayout.getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        // 12dp in pixels, e.g. 36px at density 3.0; the top and bottom padding are kept as they
        // are.
        int padding = (int) (12 * tabLayout.getResources().getDisplayMetrics().density);
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.setPadding(padding, tab.getPaddingTop(), padding, tab.getPaddingBottom());
        }
    }

    public static LinearLayoutManager createLinearLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    public static GridLayoutManager createGridLayoutManager(Context context, int spanCount) {
        return new GridLayoutManager(context, spanCount);
    }

    // About one column per 180dp of width, at least two.
    public static int getGridColumnCount(Configuration configuration) {
        // Integer division rounds down, e.g. 600dp gives 3 columns, while 320dp gives 1 and is
        // raised to 2.
        return Math.max(2, configuration.screenWidthDp / 180);
    }

    //endregion

    //region Intents

    // The parcelable travels inside its own bundle under the same key.
    public static void putParcelableInBundle(Intent intent, String key, Parcelable value) {
        // Wrapping the value in a Bundle lets the reader set a class loader before unparcelling.
        Bundle bundle = new Bundle();
        bundle.putParcelable(key, value);
        intent.putExtra(key, bundle);
    }

    public static Parcelable getParcelableFromBundle(Intent intent, String key) {
        Bundle bundle = intent.getBundleExtra(key);
        if (bundle == null) {
            return null;
        }
        // Without the app's class loader, the bundle may fail to find the app's own Parcelable
        // classes when unparcelling.
        bundle.setClassLoader(DeviceUtils.class.getClassLoader());
        return bundle.getParcelable(key);
    }

    //endregion

    //region Formatting

    // Bucket of a library size for analytics, e.g. "11-50".
    public static String formatCountRange(int count) {
        // Upper bound of each bucket; a bucket starts one above the bound before it.
        int[] bounds = {0, 10, 50, 100, 200, 500, 1000, 2000, 5000};
        if (count <= 0) {
            return "0";
        }
        // The first bound the count does not exceed closes its bucket, e.g. 10 gives "1-10", 5000
        // gives "2001-5000", and 5001 falls through to ">5000".
        for (int i = 1; i < bounds.length; i++) {
            if (count <= bounds[i]) {
                return (bounds[i - 1] + 1) + "-" + bounds[i];
            }
        }
        return ">" + bounds[bounds.length - 1];
    }

    // Milliseconds as m:ss, or h:mm:ss from an hour up.
    public static String formatDuration(long millis) {
        // Truncates to whole seconds, e.g. 3725999 ms gives 1:02:05 and 59999 ms gives 0:59;
        // Locale.US keeps the digits ASCII.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    //endregion

    //region Bitmaps and files

    // The bitmap itself when it fits in maxBytes, else a copy scaled down to fit.
    public static Bitmap scaleBitmapToMaxBytes(Bitmap bitmap, int maxBytes) {
        if (bitmap == null) {
            return null;
        }
        // Uses row stride times height, which can be more than width times pixel size because of
        // row padding.
        int bytes = bitmap.getRowBytes() * bitmap.getHeight();
        if (bytes <= maxBytes) {
            return bitmap;
        }
        // Both sides shrink by the square root of the byte ratio, so the area and the byte count
        // drop by about that ratio, e.g. 1000x1000 ARGB_8888 (4,000,000 bytes) with maxBytes
        // 1,000,000 gives scale 0.5 and 500x500; neither side drops below 1 pixel.
        double scale = Math.sqrt((double) maxBytes / bytes);
        int width = Math.max(1, (int) (bitmap.getWidth() * scale));
        int height = Math.max(1, (int) (bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // The bitmap itself when within maxWidth x maxHeight, else a copy scaled down to fit.
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller ratio keeps the aspect ratio and meets both limits, e.g. 1200x600 into
        // 600x600 takes min(0.5, 1.0) = 0.5 and gives 600x300.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * scale)),
                Math.max(1, (int) (height * scale)), true);
    }

    // A file path for a file:// or content:// uri (the media store's data column).
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file uri already carries the path.
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A content uri is queried for the media store's data column and the first row's value
            // is used; no cursor or no row gives null, and the cursor is closed in every case.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
        // Any other scheme, such as http, comes back as the uri text unchanged.
        return uri.toString();
    }

    public static File getPicassoCacheDir(Context context) {
        // Created on demand under the app's cache directory, using the application context.
        File dir = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // 2% of the disk, between 5 MB and 50 MB (as Picasso sizes its cache).
    public static long calculateCacheSize(File dir) {
        // Starts at the 5 MB floor so a failed StatFs still gives a usable size.
        long size = 5 * 1024 * 1024;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Total disk bytes, with the block count widened to long before multiplying so large
            // disks do not overflow an int; a fiftieth of that is 2%.
            long available = (long) statFs.getBlockCount() * statFs.getBlockSize();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Clamped to the 5–50 MB range, e.g. a 16 GiB disk gives about 343,000,000 bytes and is
        // cut to 50 MB, while a 100 MiB disk gives 2 MiB and is raised to 5 MB.
        return Math.max(Math.min(size, 50 * 1024 * 1024), 5 * 1024 * 1024);
    }

    //endregion
}

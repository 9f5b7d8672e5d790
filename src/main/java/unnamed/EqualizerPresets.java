/*
 * Builds one shared, lazily created description of the device equalizer: band count, gain range,
 * band frequency labels, and each preset's name, display label and band levels. It reads these
 * values from an Equalizer attached to a temporary MediaPlayer. If anything throws, it fills every
 * field from a fixed five-band, ten-preset table instead. Both paths append a final user entry to
 * the name and label arrays, so those arrays hold one more element than presetBandLevels.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;

import java.text.DecimalFormat;

public class EqualizerPresets {

    private static EqualizerPresets instance;

    public short bandCount;
    /**
     * Two values, minimum then maximum band level, in the millibels the Equalizer API uses.
     */
    public short[] bandLevelRange;
    public String[] bandFrequencyLabels;
    public short presetCount;
    public String[] presetLabels;
    /**
     * Raw preset names, with the literal User last; presetLabels holds the localized text where a
     * string resource matches.
     */
    public String[] presetNames;
    /**
     * Indexed [preset][band] with presetCount rows, so the appended user entry has no row here.
     */
    public short[][] presetBandLevels;

    /**
     * Synchronized so that concurrent first calls build only one instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized EqualizerPresets getInstance(Context context) {
        if (instance == null) {
            instance = new EqualizerPresets(context);
        }
        return instance;
    }

    private EqualizerPresets(Context context) {
        // Initialize some values based on 
        // current equalizer and its presets.
        MediaPlayer mp = null;
        Equalizer equalizer = null;
        try {
            mp = new MediaPlayer();
            // Priority 0 on the throwaway player's audio session. Both objects exist only to read
            // values and are released in the finally block.
            equalizer = new Equalizer(0, mp.getAudioSessionId());

            // retrieve number of bands
            bandCount = equalizer.getNumberOfBands();

            // retrieve the minimum and maximum gain
            bandLevelRange = equalizer.getBandLevelRange();

            // retrieve frequency labels
            bandFrequencyLabels = new String[bandCount];
            for (short i = 0; i < bandCount; i++) {
                bandFrequencyLabels[i] = formatFrequency(equalizer.getCenterFreq(i));
            }

            // retrieve number of presets
            presetCount = equalizer.getNumberOfPresets();

            // retrieve preset labels and their levels
            presetLabels = new String[presetCount + 1];
            // Append the user defined preset in the end.
            presetLabels[presetCount] = context.getString(R.string.eq_user);

            presetNames = new String[presetCount + 1];
            // Append the user defined preset in the end.
            presetNames[presetCount] = "User";

            presetBandLevels = new short[presetCount][bandCount];
            for (short i = 0; i < presetCount; i++) {
                String eqName = equalizer.getPresetName(i);
                presetNames[i] = eqName;
                int resId = getPresetStringId(eqName);
                if (resId != -1) {
                    presetLabels[i] = context.getString(resId);
                } else {
                    presetLabels[i] = eqName;
                }
                // A preset's band levels can only be read after the equalizer is switched to it,
                // so the presets are applied one at a time.
                equalizer.usePreset(i);
                for (short k = 0; k < bandCount; k++) {
                    presetBandLevels[i][k] = equalizer.getBandLevel(k);
                }
            }
        } catch (Throwable t) {
            AppLog.logException(t);
            // Any failure, even partway through, overwrites all seven fields with the static
            // defaults, so no half-filled state remains.
            applyDefaults(context);
        } finally {
            // These are released even on failure; either may still be null if its constructor
            // threw.
            if (equalizer != null)
                equalizer.release();
            if (mp != null)
                mp.release();
        }
    }

    private void applyDefaults(Context context) {
        // Initialize presets information with static values.
        bandCount = 5;
        bandLevelRange = new short[]{-1500, 1500};
        // Center frequencies in milliHertz, the same unit getCenterFreq returns, so
        // formatFrequency handles both paths alike.
        int[] bandFreqs = new int[]{60000, 230000, 910000, 3600000, 14000000};
        bandFrequencyLabels = new String[bandCount];
        for (short i = 0; i < bandCount; i++) {
            bandFrequencyLabels[i] = formatFrequency(bandFreqs[i]);
        }

        presetCount = 10;
        presetLabels = new String[presetCount + 1];
        // Append the user defined preset in the end.
        presetLabels[presetCount] = context.getString(R.string.eq_user);

        presetNames = new String[presetCount + 1];
        // Append the user defined preset in the end.
        presetNames[presetCount] = "User";

        presetBandLevels = new short[presetCount][bandCount];
        String[] presets = new String[]{"Normal", "Classical", "Dance", "Flat", "Folk",
                "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
        // Rows follow the order of the preset names above, with one level per band.
        short[][] presetValues = new short[][]{
                {300, 0, 0, 0, 300},
                {500, 300, -200, 400, 400},
                {600, 0, 200, 400, 100},
                {0, 0, 0, 0, 0},
                {300, 0, 0, 200, -100},
                {400, 100, 900, 300, 0},
                {500, 300, 0, 100, 300},
                {400, 200, -200, 200, 500},
                {-100, 200, 500, 100, -200},
                {500, 300, -100, 300, 500}
        };
        for (short i = 0; i < presetCount; i++) {
            String eqName = presets[i];
            presetNames[i] = eqName;
            int resId = getPresetStringId(eqName);
            if (resId != -1) {
                presetLabels[i] = context.getString(resId);
            } else {
                presetLabels[i] = eqName;
            }
            presetBandLevels[i] = presetValues[i];
        }
    }

    /**
     * At most one decimal, and a trailing zero is dropped, e.g. 14000 Hz prints as 14 kHz.
     */
    private static final DecimalFormat frequencyFormat = new DecimalFormat("#.#");

    /**
     * Integer division drops the sub-hertz part first. For example, 60000 gives 60 Hz and 910000
     * gives 910 Hz, while 3600000 gives 3600, which is above 1000, so it prints as 3.6 kHz.
     */
    private static String formatFrequency(int milliHz) {
        float hz = milliHz / 1000;
        if (hz > 1000) {
            return frequencyFormat.format(hz / 1000) + " kHz";
        } else {
            return frequencyFormat.format(hz) + " Hz";
        }
    }

    /**
     * Maps a preset name case-insensitively to a localized string resource. A result of -1 means
     * no match, and the caller then shows the raw name.
     */
    private int getPresetStringId(String eqName) {
        if ("normal".equalsIgnoreCase(eqName)) {
            return R.string.eq_normal;
        } else if ("classical".equalsIgnoreCase(eqName)) {
            return R.string.eq_classical;
        } else if ("dance".equalsIgnoreCase(eqName)) {
            return R.string.eq_dance;
        } else if ("flat".equalsIgnoreCase(eqName)) {
            return R.string.eq_flat;
        } else if ("folk".equalsIgnoreCase(eqName)) {
            return R.string.eq_folk;
        } else if ("heavy metal".equalsIgnoreCase(eqName)) {
            return R.string.eq_heavy_metal;
        } else if ("hip hop".equalsIgnoreCase(eqName)) {
            return R.string.eq_hip_hop;
        } else if ("jazz".equalsIgnoreCase(eqName)) {
            return R.string.eq_jazz;
        } else if ("pop".equalsIgnoreCase(eqName)) {
            return R.string.eq_pop;
        } else if ("rock".equalsIgnoreCase(eqName)) {
            return R.string.eq_rock;
        }
        return -1;
    }
}

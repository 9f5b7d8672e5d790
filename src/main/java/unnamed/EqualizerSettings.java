/*
 * Persists equalizer and audio-effect settings in a private SharedPreferences file named
 * equalizer. Band-level arrays are stored as comma-separated strings and parsed back on read.
 * Every setter writes with apply(), which commits asynchronously, so a value read right after a
 * set comes from the in-memory copy.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class EqualizerSettings {
	private final static String SETTINGS_NAME = "equalizer";

	/**
	 * Opened once per instance in the constructor; all getters and setters go through it.
	 */
	private final SharedPreferences prefs;

	public EqualizerSettings(Context context) {
		prefs = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	public void setEqualizerEnabled(boolean enabled) {
		prefs.edit().putBoolean("eq_enabled", enabled).apply();
	}

	public boolean isEqualizerEnabled() {
		// Defaults to disabled when nothing has been stored; the int getters below default to 0 in
		// the same way.
		return prefs.getBoolean("eq_enabled", false);
	}

	public void setUserEqLevels(short[] userEqLevels) {
		prefs.edit().putString("user_eq_levels", encodeLevels(userEqLevels)).apply();
	}

	public short[] getUserEqLevels() {
		// Returns null when no levels have been saved yet, as does getCurrentEqLevels.
		return decodeLevels(prefs.getString("user_eq_levels", null));
	}

	public void setCurrentEqLevels(short[] eqLevels) {
		prefs.edit().putString("current_eq_levels", encodeLevels(eqLevels)).apply();
	}

	public short[] getCurrentEqLevels() {
		return decodeLevels(prefs.getString("current_eq_levels", null));
	}

	public void setCurrentEqName(String eqName) {
		prefs.edit().putString("current_eq_name", eqName).apply();
	}

	public String getCurrentEqName() {
		return prefs.getString("current_eq_name", null);
	}

	public int getReverb() {
		return prefs.getInt("reverb", 0);
	}

	public void setReverb(int reverbLevel) {
		prefs.edit().putInt("reverb", reverbLevel).apply();
	}

	public int getLoudness() {
		return prefs.getInt("loudness", 0);
	}

	public void setLoudness(int loudnessLevel) {
		prefs.edit().putInt("loudness", loudnessLevel).apply();
	}

	public int getBass() {
		return prefs.getInt("bass", 0);
	}

	public void setBass(int bassLevel) {
		prefs.edit().putInt("bass", bassLevel).apply();
	}

	public int getVirtualizer() {
		return prefs.getInt("virtualizer", 0);
	}

	public void setVirtualizer(int virtualizerStrength) {
		prefs.edit().putInt("virtualizer", virtualizerStrength).apply();
	}

	/**
	 * Joins the levels with commas and no trailing comma, e.g. {300, 0, -200} becomes 300,0,-200.
	 */
	private String encodeLevels(short[] levels) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < levels.length; i++) {
			b.append(levels[i]);
			if (i != levels.length - 1)
				b.append(",");
		}
		return b.toString();
	}

	/**
	 * Null input stays null. Any piece that is not a valid short becomes 0, so an empty stored
	 * string decodes to a single 0 rather than to an empty array.
	 */
	private short[] decodeLevels(String levels) {
		if (levels == null)
			return null;

		String[] arr = levels.split(",");
		short[] result = new short[arr.length];
		for (int i = 0; i < arr.length; i++) {
			String s = arr[i];
			try {
				result[i] = Short.valueOf(s);
			} catch (NumberFormatException ex) {
				result[i] = 0;
			}
		}
		return result;
	}
}

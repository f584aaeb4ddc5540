/*
 * Reads scanning and export settings from the app's default SharedPreferences, each with a fixed
 * default used when the key is unset.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsPreferences {

	public SharedPreferences				prefs;
	public SharedPreferences.Editor	editor;

	/**
	 * If getting the preferences throws, prefs and editor stay null, and every getter then fails
	 * with a NullPointerException.
	 */
	public SettingsPreferences(Context context) {
		try {
			prefs	= PreferenceManager.getDefaultSharedPreferences(context);
			editor	= prefs.edit();
		} catch (Exception e) {
            // preferences stay unset when they cannot be obtained
        }
	}

	public double getBlurThresholdForAutoFocus() {
		// Numeric settings are stored as strings, so a stored value that is not a valid number
		// makes parseDouble or parseInt throw NumberFormatException.
		return Double.parseDouble(prefs.getString("blurThresholdForAutoFocus", "6.0"));
	}

	public double getBlurThresholdForTakePicture() {
		return Double.parseDouble(prefs.getString("blurThresholdForTakePicture", "6.0"));
	}

	public double getSizeOfNoise() {
		return Double.parseDouble(prefs.getString("sizeOfNoise", "18.0"));
	}

	public int getDetectionLoop() {
		return Integer.parseInt(prefs.getString("detectionLoop", "2"));
	}

	public boolean isTiffDenoise() {
		return prefs.getBoolean("tiffDenoise", true);
	}

	public int getTypeFile() {
		return Integer.parseInt(prefs.getString("typeFile", "1"));
	}

	public int getHeightExportPhoto() {
		return Integer.parseInt(prefs.getString("heightExportPhoto", "2307"));
	}

	public int getWidthExportPhoto() {
		return Integer.parseInt(prefs.getString("widthExportPhoto", "1654"));
	}

	public boolean isExamType() {
		return prefs.getBoolean("examType", false);
	}

	public boolean isPanorama() {
		return prefs.getBoolean("bPanorama", false);
	}

}

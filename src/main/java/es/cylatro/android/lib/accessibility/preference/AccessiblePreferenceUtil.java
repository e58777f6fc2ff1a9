/*
 * Returns the default shared preferences of the application context, so settings screens and
 * services read and write the same file whatever Context they pass.
 */
package es.cylatro.android.lib.accessibility.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The one preference file that the settings screens write and the services read.
 */
public class AccessiblePreferenceUtil {
	public static SharedPreferences getCommonSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
}

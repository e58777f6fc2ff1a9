/*
 * Adds to ListPreference an optional forced index that overrides the stored value when the
 * accessible editor picks which entry to show as selected.
 */
package es.cylatro.android.lib.accessibility.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference that the accessible preference screens edit with an accessible list of its
 * entries. A screen that keeps the value outside the preferences (for example in AudioManager)
 * tells it which entry to show as selected.
 */
public class AccessibleListPreference extends ListPreference
{
	/** Entry shown as selected when the list opens; -1 uses the stored value */
	private int forcedSelectedItem = -1;

	public AccessibleListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Any negative index, not only -1, goes back to the stored value, because getSelectedItem only
	 * tests for >= 0.
	 */
	public void setForcedSelectedItem(int index)
	{
		forcedSelectedItem = index;
	}

	/** Index of the entry to show as selected */
	int getSelectedItem()
	{
		// findIndexOfValue gives -1 for a null or unknown value, and the editor then selects
		// nothing.
		return (forcedSelectedItem >= 0) ? forcedSelectedItem : findIndexOfValue(getValue());
	}
}

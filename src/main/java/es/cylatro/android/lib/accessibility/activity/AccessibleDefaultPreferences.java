/*
 * Preference screen built from the XML resource ids in the "pref_pages" int array extra, which the
 * settings quick menu option sends. Pages are added in array order before the base class finishes
 * initializing, and for packages whose name contains "webbrowseren" the screen is then walked to
 * drop two entries.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceActivity;

public class AccessibleDefaultPreferences extends AccessiblePreferenceActivity
{

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void OnInitializeComplete()
	{
		int configPages[] = null;
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				configPages = extras.getIntArray("pref_pages");
			}
		}
		
		// With no pages to show, the activity closes at once and the base initialization is
		// skipped.
		if (configPages == null || configPages.length == 0)
		{
			finish();
			return;
		}
		else
		{
			for (int i=0;i<configPages.length;i++)
				addPreferencesFromResource(configPages[i]);
		}
		
		super.OnInitializeComplete();
		
		//Removing screenreader and braille preferences from webbrowser
		if (getPackageName().contains("webbrowseren"))
		{
			this.recursiveWalk(this.getPreferenceScreen());
		}
	}
	
	/**
	 * Removes matching keys in place, so later items shift down one and both the count and the
	 * index are lowered. With three items and a match at index 1, the count becomes 2 and i comes
	 * back to 1, now the former third item. Nested groups that are not removed are walked
	 * recursively.
	 */
	void recursiveWalk(PreferenceGroup prefGroup)
	{
		int prefCount = prefGroup.getPreferenceCount();
		for (int i=0;i<prefCount;i++)
		{
			Preference preference = prefGroup.getPreference(i);
			if (preference == null)
				continue;

			String preferencesToRemove[] ={
					"accessibility_commonpref_braille",
					"accessibility_commonpref_screenreader"
			};
				
			boolean lower = false;
			for (int l=0;l<preferencesToRemove.length;l++)
			{
				if (preference.getKey() != null && preference.getKey().equals(preferencesToRemove[l]))
				{
					if (prefGroup.removePreference(preference))
					{
						Log.i("Web", "Removing preference "+preference.getKey());
						prefCount--;
						i--;
						lower = true;
					}
					break;
				}
			}
			
			if (lower)
				continue;
			
			if (preference instanceof PreferenceGroup)
			{
				recursiveWalk((PreferenceGroup)preference);
			}
		}
	}
}

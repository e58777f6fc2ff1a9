package es.cylatro.android.app.ma.clock;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

/**
 * This is the application entry point. 
 */
public class MAClockApplication extends AccessibilityApplicationBase 
{
	// Nothing to do in this time
}

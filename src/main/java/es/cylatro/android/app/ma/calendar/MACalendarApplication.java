/*
 * Application class that adds nothing to the accessibility application base.
 */
package es.cylatro.android.app.ma.calendar;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MACalendarApplication extends AccessibilityApplicationBase {
}

package es.cylatro.android.app.ma.phone;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

/**
 * The global app class for the phone application.
 *
 */
public class MAPhoneApplication extends AccessibilityApplicationBase {

}

/*
 * Application class for this app; adds nothing to AccessibilityApplicationBase.
 */
package es.cylatro.android.app.ma.location;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MALocationApplication extends AccessibilityApplicationBase {
}

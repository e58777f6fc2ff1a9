/*
 * Application class that adds nothing to the accessibility base.
 */
package es.cylatro.android.app.ma.files;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MAFilesApplication extends AccessibilityApplicationBase {
}

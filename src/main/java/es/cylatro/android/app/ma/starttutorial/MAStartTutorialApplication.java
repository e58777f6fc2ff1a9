/*
 * Application class that adds nothing to AccessibilityApplicationBase and inherits all its
 * behaviour.
 */
package es.cylatro.android.app.ma.starttutorial;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MAStartTutorialApplication extends AccessibilityApplicationBase {
}

package es.cylatro.android.app.ma.apps;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

/**
 * MAApps Android application.
 */
public class MAAppsApplication extends AccessibilityApplicationBase {
}

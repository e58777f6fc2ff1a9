package es.cylatro.android.app.ma.settings;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

/*
 * Application class of MA.
 * */

public class MASettingsApplication extends AccessibilityApplicationBase
{


}

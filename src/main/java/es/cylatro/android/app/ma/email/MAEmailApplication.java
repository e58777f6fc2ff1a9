/*
 * Application class for the email app; all behaviour comes from its base.
 */
package es.cylatro.android.app.ma.email;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MAEmailApplication extends AccessibilityApplicationBase
{
}

/*
 * Application class for the SMS app, adding nothing to its base class.
 */
package es.cylatro.android.app.ma.sms;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MASMSApplication extends AccessibilityApplicationBase
{   
}

/*
 * Declares the app's Application class, which inherits everything from
 * AccessibilityApplicationBase.
 */
package es.cylatro.android.app.ma.web;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class WebBrowserApplication extends AccessibilityApplicationBase 
{
}

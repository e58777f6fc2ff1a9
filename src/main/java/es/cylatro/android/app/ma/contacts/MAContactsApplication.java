/*
 * Declares no members; all behaviour comes from AccessibilityApplicationBase.
 */
package es.cylatro.android.app.ma.contacts;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MAContactsApplication extends AccessibilityApplicationBase
{

}

/*
 * An empty Application subclass whose behaviour comes entirely from AccessibilityApplicationBase.
 */
package es.cylatro.android.app.ma.fileexplorer;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class MAFileExplorerApplication 
	extends 
		AccessibilityApplicationBase
{
    
}

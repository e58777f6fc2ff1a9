/*
 * Callbacks from the initialization screen for the work to run, its completion and its
 * cancellation.
 */
package es.cylatro.android.lib.accessibility.view;

public interface AccessibilityInitializationListener
{
   public void OnInitializeProgress();
   
   public void OnInitializeComplete();
   
   public void OnInitializeCancel();
}

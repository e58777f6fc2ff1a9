package es.cylatro.android.app.ma.apps;

public class MAAppCustomSort {
  /**
   * Returning true makes an app go above the alphabetical list.
   */
  public static boolean shouldBeOnTop(String packagename) {
    // Allows to set specific priorities to apps so that they appear on top of the list, even before the alphabet order.
    // Not used by default.

    return false;
  }

}

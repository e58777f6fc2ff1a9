package es.cylatro.android.app.ma.apps;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Represents an launchable application.
 */
class MAApplicationInfo {
  // The application name
  CharSequence                    title;

  // The intent used to start the application
  Intent                          intent;

  // Application icon
  Drawable                        icon;

  // When set, the adapter does not set the icon
  boolean                         filtered;

  /**
   * Creates the application intent based on a component name and various launch flags.
   *
   * @param className The ComponentName of the activity to launch.
   * @param launchFlags The launchFlags.
   */
  final void setActivity (ComponentName className, int launchFlags) {
    // Builds a launcher-style main intent aimed straight at one component, matching how the app
    // list found it.
    intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setComponent(className);
    intent.setFlags(launchFlags);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals (Object o) {
    boolean returnValue = true;
    if (this == o) {
      returnValue = true;
    } else if (!(o instanceof MAApplicationInfo)) {
      returnValue = false;
    } else {
      final MAApplicationInfo that = (MAApplicationInfo) o;
      // Two entries are equal when title and activity class match; package name is ignored, and a
      // null title or component throws.
      if (!title.equals(that.title) || !intent.getComponent().getClassName().equals(that.intent.getComponent().getClassName())) {
        returnValue = false;
      }
    }
    return returnValue;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode () {
    int result;
    // Uses the same fields as equals so equal entries hash alike, e.g. result = 31 * title hash +
    // class-name hash.
    result = (title != null ? title.hashCode() : 0);
    final String name = intent.getComponent().getClassName();
    result = 31 * result + (name != null ? name.hashCode() : 0);
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString () {
    return title.toString();
  }
}

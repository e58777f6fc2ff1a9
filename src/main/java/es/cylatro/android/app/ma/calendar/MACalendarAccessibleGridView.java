/*
 * Supplies the calendar's grid view, which adds nothing to AccessibleGridView except a
 * constructor.
 */
package es.cylatro.android.app.ma.calendar;

import android.content.Context;
import android.util.AttributeSet;

import es.cylatro.android.lib.accessibility.view.AccessibleGridView;

/** 
 * Accessible grid view used by the calendar.
 */
public class MACalendarAccessibleGridView extends AccessibleGridView {
  /**
   * The context-and-attributes signature lets layout inflation build this view from XML.
   */
  public MACalendarAccessibleGridView(Context context, AttributeSet attr) {
    super(context, attr);
  }

}

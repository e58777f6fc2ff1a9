package es.cylatro.android.lib.accessibility.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

import java.lang.reflect.Method;

/**
 * Accessibility UI utility methods.
 */
public class AccessibilityUIUtils {

   /**
    * Translate a raw x,y screen coordinate mapping to the right x,y coordinates
    * mapping according to the current screen orientation.
    * 
    * @param orig Original x,y coordinate mapping.
    * @param screenWidth Device screen width.
    * @param screenHeight Device screen height.
    * @param deviceAngle Device orientation angle.
    * @return Translated x,y coordinate mapping.
    */
   public static Point TranslatePoint (Point orig, int screenWidth, int screenHeight, int deviceAngle) {

      // Only the exact angles 0, 90, 180 and 270 are mapped; any other value returns an unchanged
      // copy.
      if (deviceAngle == 0)
         return new Point (orig.x, orig.y);
      else if (deviceAngle == 90)
         return new Point (screenHeight - orig.y, orig.x);
      else if (deviceAngle == 180)
         return new Point (screenWidth - orig.x, screenHeight - orig.y);
      else if (deviceAngle == 270)
         return new Point (orig.y, screenWidth - orig.x);

      return new Point (orig);

   }

   /**
    * Shows the notification bar if enabled.
    * 
    * @param context The application context.
    * @return <code>true</code> if notifications panel has been opened through the pre-API 17 method,
    * <code>false</code> otherwise.
    * <b>WARNING</b>: This method must be used carefully.
    */
   public static boolean showNotificationBar (Context context) {
      boolean ok = false;
      try {
         // The panel is opened via reflection on "expand" below API 17 and
         // "expandNotificationsPanel" from API 17; only the first path sets the return value to
         // true.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Object statusBar = context.getSystemService ("statusbar");
            Class<?> statusBarManager = Class.forName ("android.app.StatusBarManager");
            Method showNotifications = statusBarManager.getMethod ("expand");
            showNotifications.invoke (statusBar);
            ok = true;
         } else {
            Object statusBar = context.getSystemService ("statusbar");
            Class<?> statusBarManager = Class.forName ("android.app.StatusBarManager");
            Method showNotifications = statusBarManager.getMethod ("expandNotificationsPanel");
            showNotifications.invoke (statusBar);         
         }
      } catch (Exception e) {
         Log.d ("SR", "showNotificationBar Exception! : " + e.getMessage());
      }
      return ok;
   }

   private static void invalidateAccessibilityEvent (AccessibilityEvent event) {
      if (event != null) {
         // Clearing class name and description stops the system service from voicing this event.
         event.setClassName (null);
         event.setContentDescription (null);
      }
   }

   /**
    * Performs the default event population functionality.
    * 
    * @param context Application's context.
    * @param event Accessibility event to populate. Might be null, in which case nothing is done.
    * @return {@code true} if default event population has been performed, {@code false} otherwise.
    */
   public static boolean doDefaultPopulateAccessibilityEvent (Context context, AccessibilityEvent event) {
      boolean handled = false;

      // Only self-voiced apps without a non-MA system accessibility touch active get their events invalidated.
      if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive (context)) {
         if (AccessibilityApplicationBase.isSelfVoicedApp (context)) {

            invalidateAccessibilityEvent (event);

            handled = true;
         }
      }

      return handled;
   }

}

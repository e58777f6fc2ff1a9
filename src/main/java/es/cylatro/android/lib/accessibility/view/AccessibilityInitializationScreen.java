/*
 * Shows a full-screen dialog with an image and status text while the listener's
 * OnInitializeProgress runs on a separate thread. Starting the dialog posts the thread's creation
 * to the UI thread. When the work returns without a cancel, a posted task joins the thread,
 * dismisses the dialog and calls OnInitializeComplete. The worker can change the text or cancel
 * through the notify methods, which post to the UI thread. cancel sets a flag that the worker
 * checks before it reports completion.
 */
package es.cylatro.android.lib.accessibility.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.R;

public class AccessibilityInitializationScreen extends Dialog
{
   private AccessibilityInitializationListener listener = null;
   private String notificationText = null;
   private Thread initThread = null;
   /**
    * Written on the UI thread by cancel and read on the worker thread, which is why it is
    * volatile.
    */
   private volatile boolean canceled = false;

   public AccessibilityInitializationScreen( int drawable, Context context, AccessibilityInitializationListener listener)
   {
      super( context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

      this.listener = listener;
      this.setContentView( R.layout.accessibility_initialization_layout);
      ImageView iv = (ImageView) this.findViewById( R.id.access_init_image);
      iv.setImageResource( drawable);
   }

   @Override
   protected void onStart()
   {
      // Posting to the text view moves the start of the worker to a later turn of the UI thread's
      // queue, so onStart returns before OnInitializeProgress begins.
      findViewById( R.id.access_init_text).post( new Runnable()
         {
            public void run()
            {
               initThread = new Thread( new Runnable()
                  {
                     public void run()
                     {
                        listener.OnInitializeProgress();

                        if ( !canceled)
                           notifyProgressComplete();
                     }
                  });
               initThread.start();
            }
         });
   }

   @Override
   public void cancel()
   {
      // The flag is set after the dialog is cancelled and before the work thread is interrupted, so
      // the thread sees it when its work returns.
      super.cancel();
      this.canceled = true;
      listener.OnInitializeCancel();

      try {
         // Asks the work to stop without blocking the calling thread; initThread is null if cancel
         // runs before onStart's posted task, and the exception is ignored.
         initThread.interrupt();
      } catch (Exception e) {
      }
   }

   public void notifyProgressText( String text)
   {
      // The posted task reads this field only when it runs, so several quick updates show just the
      // latest text.
      this.notificationText = text;

      findViewById( R.id.access_init_text).post( new Runnable()
         {
            public void run()
            {
               TextView tv = (TextView) findViewById( R.id.access_init_text);
               tv.setText( notificationText);
            }
         });
   }

   public void notifyProgressCancel()
   {
      // Posts cancel to the UI thread so the worker thread can ask for it while the dialog calls
      // still run on the UI thread.
      findViewById( R.id.access_init_text).post( new Runnable()
         {
            public void run()
            {
               AccessibilityInitializationScreen.this.cancel();
            }
         });
   }

   public void notifyProgressComplete()
   {
      findViewById( R.id.access_init_text).post( new Runnable()
         {
            public void run()
            {
               try
               {
                  // When the worker posts this as its last step, the join waits only for that
                  // thread to return. Each step has its own catch, so a failure in one still lets
                  // the later ones run.
                  initThread.join();
               }
               catch ( Exception e)
               {
                  Log.e( "EDIT", "notifyProgressComplete EXCEPTION 1: " + e);
               }
               try
               {
                  AccessibilityInitializationScreen.this.dismiss();
               }
               catch ( Exception e)
               {
                  Log.e( "EDIT", "notifyProgressComplete EXCEPTION 2: " + e);
               }
               try
               {
                  listener.OnInitializeComplete();
               }
               catch ( Exception e)
               {
                  Log.e( "EDIT", "notifyProgressComplete EXCEPTION 3: " + e + " " + listener);
               }
            }
         });
   }
}

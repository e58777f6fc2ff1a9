/*
 * Extends a standard check box so it speaks its label and checked state, sends both to a braille
 * display and responds to a review cursor. Speech, braille, sound and preferences objects come
 * from setters, and speech, braille and sounds are each skipped while their object is null.
 * Directional focus triggers speech in onFocusChanged. The review cursor requests focus with a
 * private direction value, so that path stays silent and its handlers speak instead. Releasing the
 * center or enter key announces the new state.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

public class AccessibleCheckbox extends CheckBox implements AccessibleView, AccessibleReviewCursorElement
{
   // Custom focus direction for focus requests made by the review cursor
   private static final int FOCUS_TOUCH = 1234;

   private SpeechClient speaker = null;
   private Context context = null;
   private boolean speakOnCheckChange = true;
   private SoundManager soundManager = null;
   private BrailleClient brailleClient = null;
   private SharedPreferences preferences = null;

   public AccessibleCheckbox( Context context, AttributeSet attr)
   {
      super( context, attr);

      this.context = context;
      
      // Focus in touch mode is turned off while isNonMASystemAccessibilityTouchActive is true, and
      // on otherwise.
      if ( AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( context))
      {
         setFocusableInTouchMode( false);
      }
      else
      {
         setFocusableInTouchMode( true);
      }
   }
   
   
   public void setSharedPreferences( SharedPreferences preferences)
   {
      this.preferences = preferences;
   }

   
   public void setSoundManager( SoundManager soundManager)
   {
      this.soundManager = soundManager;
   }
   

   @Override
   public void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect)
   {
      super.onFocusChanged( gainFocus, direction, previouslyFocusedRect);      
      
      // Speaks only on gaining focus from a source other than the review cursor, and only while
      // isNonMASystemAccessibilityTouchActive is false.
      if ( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( context) && gainFocus && direction != FOCUS_TOUCH )
      {
         if ( speaker != null)
         {
            // Arrow-direction moves stop speech at 20 and others stop it at 10, then the check box
            // is spoken at 10.
            if ( direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_UP || direction == View.FOCUS_RIGHT )
            {
               speaker.stop( 20);
            }
            else
            {
               speaker.stop( 10);
            }
            speak( 10);
         }
      }
   }
   
   /* (non-Javadoc)
    * @see es.cylatro.android.lib.accessibility.view.AccessibleView#speak( int)
    */
   public void speak( int priority)
   {
      if ( speaker != null)
      {
         // Speaks one string that joins the label, the check box name and the checked or unchecked
         // word with spaces. Braille output follows even without a speaker.
         String s = getText().toString();
         s += (" " + context.getString( R.string.access_checkbox_name) + " ");
         s += ( isChecked() ?
            context.getString( R.string.access_checkbox_checked) :
            context.getString( R.string.access_checkbox_not_checked));
         speaker.speak( priority, s);
      }
      
      brailleOut();
   }
   
   
   public void brailleOut()
   {
      if ( brailleClient != null)
      {
         // Flags start at 1 when checked and 2 when not, and 0x100 is added for a disabled box, so
         // a disabled checked box sends 0x101.
         int flags = (isChecked() ? 1 : 2);

         if ( !isEnabled())
         {
            flags |= 0x100;
         }
      
         brailleClient.setBrailleStartPosition( 1);
         brailleClient.appendControl( getText().toString(), 4, -1, -1,
            flags, -1, -1, -1, -1, -1);
         brailleClient.render();
      }
   }


   public void setSpeechClient( SpeechClient client)
   {
      speaker = client;
   }
   
   
   public void setBrailleClient( BrailleClient client)
   {
      brailleClient = client;
   }

   /**
    * Each touch scroll method and the touch action return false, leaving the gesture unconsumed.
    */
   public boolean onTouchScrollDown( int pointerCount)
   {
      return false;
   }

   public boolean onTouchScrollUp( int pointerCount)
   {
      return false;
   }

   public boolean onTouchScrollLeft( int pointerCount)
   {
      return false;
   }

   public boolean onTouchScrollRight( int pointerCount)
   {
      return false;
   }

   public boolean onTouchAction()
   {
      return false;
   }

   public void onReviewMoveToPosition( int x, int y)
   {
      // Focus is requested with FOCUS_TOUCH so onFocusChanged stays silent, and the box is then
      // spoken directly. Unlike the button, there is no auto-press here.
      if ( soundManager != null)
         soundManager.notifyFocusChangeEvent();
      requestFocus( FOCUS_TOUCH);
      speak( 10);
   }

   /* (non-Javadoc)
    * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewCursorEnter()
    */
   public void onReviewCursorEnter()
   {
      if ( speaker != null)
      {
         // Stops earlier speech at the review-cursor-enter priority and announces with the review
         // name string instead of the focus one.
         speaker.stop( SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
         String s = getText().toString();
         s += (" " + context.getString( R.string.access_checkbox_review_name) + " ");

         s += ( isChecked() ?
            context.getString( R.string.access_checkbox_checked) :
            context.getString( R.string.access_checkbox_not_checked));
         speaker.speak( SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, s);
      }
      
      brailleOut();
      
      if ( soundManager != null)
      {
         soundManager.notifyFocusExploreEvent();
      }
   }

   public void onReviewCursorMove( int x, int y)
   {
   }

   public void onReviewCursorLeave()
   {
   }

   public void onReviewCursorDeactivated()
   {
      // When the review cursor is turned off, this only moves focus and refreshes braille; the box
      // is not toggled.
      requestFocus( FOCUS_TOUCH);
      brailleOut();
   }


   @Override
   public boolean onKeyUp( int keyCode, KeyEvent event)
   {
      // Calling super first lets the key release toggle the box, so isChecked below already holds
      // the new state. That state is spoken at priority 20 after speech is stopped at 20.
      boolean retVal = super.onKeyUp( keyCode, event);

      if ( ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ) && speaker != null && speakOnCheckChange)
      {
         speaker.stop( 20);
         
         if ( isChecked())
         {
            speaker.speak( 20, context.getString( R.string.access_checkbox_checked));
         }
         else
         {
            speaker.speak( 20, context.getString( R.string.access_checkbox_not_checked));
         }
      }

      return retVal;
   }
   
   
   /* (non-Javadoc)
    * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#getReviewList()
    */
   public AccessibleReviewList getReviewList()
   {
      return null;
   }
   
   
   public void populateQuickMenu( AccessibleOptionsMenu menu)
   {      
   }
   
   
   public boolean onHandleQuickMenuOptionSelected( int id)
   {
      return false;
   }   
   
   
   public void setSpeakOnCheckChange( boolean flag)
   {
      // Turns off only the state announcement in onKeyUp; focus and review speech still include
      // the state.
      speakOnCheckChange = flag;
   }
   
   
   @Override
   public boolean dispatchPopulateAccessibilityEvent( AccessibilityEvent event) 
   {
      // When the helper reports that it handled the event, true is returned and the box's standard
      // population is skipped.
      if ( !AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent( context, event))
      {
         return super.dispatchPopulateAccessibilityEvent( event);
      }
      else
      {
         return true;
      }       
   }
   
   
   public boolean onBrailleCommand( int command, int position)
   {
      return false;
   }   
}

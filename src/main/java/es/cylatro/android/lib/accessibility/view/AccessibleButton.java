/*
 * Extends a standard button so it speaks its label, sends it to a braille display and responds to
 * a review cursor. Speech, braille, sound and preferences objects are injected through setters,
 * and speech, braille and sound are each skipped while their object is null. Directional or
 * keyboard focus triggers speech in onFocusChanged. The review cursor requests focus with a
 * private direction value, so that path stays silent and the cursor handlers speak or click
 * instead. An alternative text, when set, replaces the label in both speech and braille.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

public class AccessibleButton extends Button implements AccessibleView, AccessibleReviewCursorElement
{
   // Custom focus direction for focus requests made by the review cursor
   private static final int FOCUS_TOUCH = 1234;

   private SpeechClient speaker = null;
   private Context context = null;
   private SoundManager soundManager = null;
   private OnClickListener clickListener = null;
   private boolean autoPressOnReview = false;
   private boolean speakPrompt = true;
   private String alternativeText = null;
   private BrailleClient brailleClient = null;
   private SharedPreferences preferences = null;

   /**
    * Focus in touch mode is turned on only when isNonMASystemAccessibilityTouchActive reports
    * false; otherwise the inherited setting is kept.
    */
   public AccessibleButton( Context context, AttributeSet attr)
   {
      super( context, attr);

      this.context = context;

      if ( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( context))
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
   
   
   public void setBrailleClient( BrailleClient client)
   {
      brailleClient = client;
   }

   @Override
   public void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect)
   {
      super.onFocusChanged( gainFocus, direction, previouslyFocusedRect);      
      
      // Speaks only on gaining focus from a source other than the review cursor, and only while
      // isNonMASystemAccessibilityTouchActive is false.
      if ( !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive( context) && gainFocus && direction != FOCUS_TOUCH )
      {
         if ( speaker != null )
         {
            // Arrow-direction moves stop speech at priority 20 and other focus sources stop it at
            // 10, before the button is spoken at 10.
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
    * @see es.cylatro.android.lib.accessibility.view.AccessibleView#speak()
    */
   public void speak( int priority)
   {
      // The label and the spoken prompt are queued as two utterances at the same priority. Braille
      // output follows even when there is no speaker.
      if ( speaker != null )
      {
        String text = getText().toString();
         
         speaker.speak( priority, alternativeText != null ? alternativeText : text);
         
         if ( speakPrompt)
         {
            speaker.speak( priority, context.getString( R.string.access_button_name));
         }
      }
      
      brailleOut();
   }
   
   
   public void brailleOut()
   {
      if ( brailleClient != null)
      {
         // Bit 0x100 is set for a disabled button, and the text is written from braille position 1
         // and then rendered.
         int flags = 0;

         if ( !isEnabled())
         {
            flags |= 0x100;
         }

         brailleClient.setBrailleStartPosition( 1);
         brailleClient.appendControl( alternativeText != null ? alternativeText : getText().toString(), 5,
            -1, -1, flags, -1, -1, -1, -1, -1);
         brailleClient.render();
      }
   }
   
   
   public void setSpeechClient( SpeechClient client)
   {
      speaker = client;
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

   /**
    * Focus is requested with FOCUS_TOUCH so onFocusChanged stays silent. The button is then either
    * spoken or, with auto-press on, clicked without being spoken.
    */
   public void onReviewMoveToPosition( int x, int y)
   {
      if ( soundManager != null)
         soundManager.notifyFocusChangeEvent();
      requestFocus( FOCUS_TOUCH);
      
      if ( !autoPressOnReview)
      {
         speak( 10);
      }
      else
      {
         performClick();
      }
   }

   /* (non-Javadoc)
    * @see es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement#onReviewCursorEnter()
    */
   public void onReviewCursorEnter()
   {
      // Stops earlier speech at the review-cursor-enter priority before announcing, and uses the
      // review prompt string instead of the focus one.
      if ( speaker != null)
      {
         speaker.stop( SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER);
         String text = getText().toString();
         speaker.speak( SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, alternativeText != null ? alternativeText : text);

         if ( speakPrompt)
         {
            speaker.speak( SpeechClient.PRIORITY_REVIEW_CURSOR_ENTER, context.getString( R.string.access_button_review_name));
         }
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
      // Gives this button focus when the review cursor is turned off, and clicks it if auto-press
      // is on; braille is refreshed afterwards.
      requestFocus( FOCUS_TOUCH);
      
      if ( autoPressOnReview)
      {
         performClick();
      }
      
      brailleOut();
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

   @Override
   public void setOnClickListener( OnClickListener listener)
   {
      super.setOnClickListener( listener);

      // Keeps its own copy because View offers no public getter for the click listener;
      // getOnClickListener returns this copy.
      clickListener = listener;
   }

   public OnClickListener getOnClickListener()
   {
      return clickListener;
   }
   
   public void setAutoPressOnReview( boolean flag)
   {
      autoPressOnReview = flag;
   }
   
   public void setSpeakPrompt( boolean flag)
   {
      speakPrompt = flag;
   }
   
   public void setAlternativeText( String text)
   {
      alternativeText = text;
   }
   
   
   @Override
   public boolean dispatchPopulateAccessibilityEvent( AccessibilityEvent event) 
   {
      // When the helper reports that it handled the event, true is returned and the button's
      // standard population is skipped.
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

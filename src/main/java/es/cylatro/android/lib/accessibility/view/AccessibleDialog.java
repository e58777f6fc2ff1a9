package es.cylatro.android.lib.accessibility.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

/**
 * A special dialog for integrating Accessibility management
 * Enhances keyboard integration providing a new framework for window key events.
 * 
 */
public class AccessibleDialog extends Dialog implements AccessibleQuickMenuListener {
  
  /** The main activity that created the dialog */
  protected AccessibleActivity parentActivity = null;
  
  /** The accesibility input manager created for this dialog */
  private AccessibilityInputManager accessibilityInputManager = null;
  
  /** The view that should get the focus when the dialog is shown */
  private View focusView = null;
  
  /** The title set on the dialog */
  private String title = null;
  
  /** Stored context */
  protected Context context = null;
  
  /** Constructor. */
  public AccessibleDialog(Context context) {
    // The dialog always uses a full-screen light theme without a title bar.
    super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

    // Store reference to parent activity
    parentActivity = (AccessibleActivity) context;
    // The constructor requires the context to be an AccessibleActivity. Any other context fails
    // with a ClassCastException here.
    this.context = context;
    
    this.setOwnerActivity((Activity) parentActivity);

    // Create the unified accessibility manager
    accessibilityInputManager = new AccessibilityInputManager(context);

    accessibilityInputManager
      .setSpeechClient(parentActivity.getSpeechClient());

    accessibilityInputManager
      .setBrailleClient(parentActivity.getBrailleClient());

    accessibilityInputManager
      .setSoundManager(parentActivity.getSoundManager());
    
    accessibilityInputManager.setQuickMenuListener(context, this);
    
    // Assign the volume control stream
    accessibilityInputManager
      .setVolumeControlStream(
          ((Activity)parentActivity).getVolumeControlStream());

    // Assign shared preferences
    accessibilityInputManager
      .setSharedPreferences(
          parentActivity.getSharedPreferences());
    
    // Assign accessible ASR
    accessibilityInputManager.setAccessibleASR(
        parentActivity.getAccessibleActivityUtil().getAccessibleASR());
    
    // Capture braille events
    parentActivity.getBrailleClient().setCallback(
        accessibilityInputManager);
    
    // Obtain a pointer to the dialog window
    Window myWindow = getWindow();
    
    // Get the decor view
    // The manager works from the window's decor view, so it covers every view in the dialog.
    accessibilityInputManager.setView((ViewGroup) myWindow.getDecorView());

    // Store reference to the Window
    accessibilityInputManager.setEventWindow(myWindow);     
  }
  
  protected void setFocusOnShow(View v) {
    focusView = v;
  }
  
  @Override
  public void onStop() {
    // Input handling is paused before the base stop so no key events reach a dialog that is no
    // longer visible.
    accessibilityInputManager.pause();
    super.onStop();
  }

  @Override
  public void onStart() {    
    super.onStart();
    
    // When system touch accessibility is active, the manager is not resumed, nothing is spoken,
    // and focus is not moved. The system service handles those things instead.
    if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context) == false)
    {
      try {     
        accessibilityInputManager.resume();
        
        // Initial speaking if available
        if (title != null && title.length() > 0) {
          // The title and then the dialog name are queued at priority 15, after stopping earlier
          // speech at that level.
          parentActivity.getSpeechClient().stop(SpeechClient.PRIORITY_WINDOW_INFO);
          parentActivity.getSpeechClient().speak(SpeechClient.PRIORITY_WINDOW_INFO,
              title);
          
          // Add dialog name
          parentActivity.getSpeechClient().speak(SpeechClient.PRIORITY_WINDOW_INFO,
              context.getString(R.string.access_dialog_name));
        }
        
        // Runnable that changes the focus to the specified component 
        final class FocusChanger implements Runnable {
          
          private View view = null;
          
          FocusChanger(View v) {
            view = v;
          }
          
          /**
           * The run method ignores the view passed to the constructor and reads the focusView
           * field at the time it runs.
           */
          @Override
          public void run() {
            if (focusView != null) {
              if (focusView instanceof AccessibleView)
              {
                // Request focus and also speak the parent lable (if any)
                focusView.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
                ((AccessibleView) focusView).speak(10);
              }
              else
                focusView.requestFocus();
            } // If setfocusOnShow
          } // Run
        } // FocusChanger
        
        // Apply the focus change right away
        new FocusChanger(focusView).run();
      } catch (Exception ex) {
        // Errors are written to the crash log rather than thrown, so the dialog still starts.
        AccessibilityApplicationBase.contextAddToCrashLog(context, ex);
      }            
    }
  }
  
  @Override
  public void setTitle(CharSequence strTitle) {
    // The title is cleared first so that a null title also turns off the spoken announcement in
    // onStart.
    title = null;

    if (strTitle != null)
      title = strTitle.toString();

    super.setTitle(strTitle);
  }
  
  /** @return The instance of the created manager */
  public AccessibilityInputManager getAccessibilityInputManager() {
    return accessibilityInputManager;
  }


  @Override
  public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
    
    try {
      // Forward to the activity to add the general options
      parentActivity.getAccessibleActivityUtil().addQuickMenuCommonOptions(
          accessibilityInputManager, quickMenu);
    } catch (Exception ex) {
      AccessibilityApplicationBase.contextAddToCrashLog(context, ex);
    }
    
    // Always returns true, even when adding the common options failed.
    return true;
  }

  @Override
  public void onQuickMenuOptionSelected(int id) {
    
    // Forward to the activity to process this option
    try {
      parentActivity.getAccessibleActivityUtil().onQuickMenuOptionSelected(id);
    } catch (Exception ex) {
      AccessibilityApplicationBase.contextAddToCrashLog(context, ex);
    }
  }

  @Override
  public void onQuickMenuDismissed() { }
  
  /** Displays a messagebox with information or a question.
   *  bPositiveFocus set to true indicates the focus is set on the positive button.
   */
  public void messageBox(int icon, String title, String body,
      String positiveText, String negativeText,
      DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick,
      boolean bPositiveFocus) {
    
    parentActivity.getAccessibleActivityUtil().messageBox(icon, title, body, positiveText, negativeText,
        positiveClick, negativeClick, bPositiveFocus);
  }
  
  
  /** Displays a messagebox that contains a prompt and allows typing a single line of text.
   */
  public void messagePrompt(int icon, String title, String promptText, 
      String positiveText, String negativeText, AccessibleActivityUtil.TextPromptListener listener,
      DialogInterface.OnClickListener negativeClick, boolean bPositiveFocus) {
    
    parentActivity.getAccessibleActivityUtil().messagePrompt(icon, title, 
        promptText, positiveText, negativeText, listener, negativeClick, bPositiveFocus);
  } 
  
  /**
   * The search key is used to re-read the focused view instead of opening a search.
   */
  @Override
  public boolean onSearchRequested() {
    try {
      // Get the speech client
      SpeechClient speechClient = parentActivity.getSpeechClient();
      
      // Verify that the speech client and the input manager are available
      if (speechClient != null && accessibilityInputManager != null) {
        
        // Remove any spoken text
        speechClient.stop(20);
        
        // Speak the current keyboard focused view
        AccessibleView focusView = accessibilityInputManager
          .getAccessibleViewWithFocus(null);        
        
        if (focusView != null)
          focusView.speak(20);
      }
    } catch (Exception ex) {
      AccessibilityApplicationBase.contextAddToCrashLog(context, ex);
    }
    
    // Returning false means no search is started.
    return false;
  }
  
  /** Adds text to the event fired by the subcontrols */
  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {    
    return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) ? true :
      super.dispatchPopulateAccessibilityEvent(event);
  }
}

package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

import java.util.Calendar;

/** Custom DatePicker to enable full blind accessibility. */
public class AccessibleDatePickerCF extends FrameLayout {
  
  /** A static counter to generate valid and different ids for the elements inside the control*/
  private static int startId = 1000;

  /** Member variables */
  private AccessibleEditView mDayEdit      = null;
  private AccessibleEditView mYearEdit     = null;
  private AccessibleSpinner  mMonthButton  = null;
  
  private SpeechClient speechClient = null;
  private SharedPreferences sharedPreferences = null;
  
  private Context  context = null;
    
  private EditFieldHandler mDayFieldHandler     = null;
  private EditFieldHandler mYearFieldHandler    = null;
    
  private int      mCurrentDay   = 0;
  private int      mCurrentMonth = 0;
  private int      mCurrentYear  = 0;  
  
  private Calendar currentDate = null;
  private Calendar realDate    = null;
  
  private int yearBeforeAfter = 20;
  private int defaultYearIndex = 0;
  
  /** Constructor */
  public AccessibleDatePickerCF(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    this.context = context;
        
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.accessibility_datepicker, this, true);
    
    // Retrieve accessible views
    mDayEdit = (AccessibleEditView) findViewById(R.id.access_datepicker_dayfield);
    mYearEdit = (AccessibleEditView) findViewById(R.id.access_datepicker_yearfield);
    mMonthButton = (AccessibleSpinner) findViewById(R.id.access_datepicker_monthbutton);
    
    // Do not enable text insertion
    mDayEdit.setSupportsInsertText(false);
    mYearEdit.setSupportsInsertText(false);
    
    // Disable touch-mode focus when system touch accessibility is active
    if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext())) {
      mDayEdit.setFocusableInTouchMode(false);
      mYearEdit.setFocusableInTouchMode(false);
    }        
    
    // Set an ID for these components
    mDayEdit.setId(startId++);
    mYearEdit.setId(startId++);
    mMonthButton.setId(startId++);
    
    // Keeps the counter in the range 1000..1999, so ids repeat after many pickers are built. For
    // example, 1999 becomes 1000 and 2001 becomes 1001.
    startId = (startId%1000) + 1000;

    // Do not allow navigation on date edits
    mDayEdit.setNavigationAllowed(false);
    mYearEdit.setNavigationAllowed(false);
    
    // No keyboard notifications on this edits
    mDayEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
    mYearEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);

    // Set prompt values
    mDayEdit.setPrompt(context.getString(R.string.access_datepicker_dayedit_prompt));
    mYearEdit.setPrompt(context.getString(R.string.access_datepicker_yearedit_prompt));
    
    // Set key listener to allow handling dpad keys
    mDayFieldHandler = new EditFieldHandler(mDayEdit, false);
    mYearFieldHandler = new EditFieldHandler(mYearEdit, true);
    mDayEdit.setKeyListener(mDayFieldHandler);
    mYearEdit.setKeyListener(mYearFieldHandler);
    
    // Create the calendar instance
    currentDate   = Calendar.getInstance();
    realDate      = Calendar.getInstance();
  
    // Fill the month spinner from the resources
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, 
        R.array.access_datepicker_months, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mMonthButton.setAdapter(adapter);
    
    mMonthButton.setOnDismissListener(new DialogInterface.OnDismissListener() {
      
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Closing the month list recomputes the date, which also re-clamps the day and rebuilds
        // the day list for the new month.
        updateDataFromUI();
      }
    });    
    
    // Reorder the views on the layout to follow the locale date order
    try {
      LinearLayout parent = (LinearLayout) findViewById(R.id.access_datepicker_parent);
      // All children are removed and then re-added in locale order. If an exception occurs part
      // way through, some fields may be left out of the layout.
      parent.removeAllViews();
      
      // Only the day, month and year characters place a view. Any other characters in the order
      // are skipped.
      char[] format = DateFormat.getDateFormatOrder(context);
      
      View prevControl = null;
      
      for (char c : format) {
        View addedView = null;
        
        if (c == DateFormat.DATE) {
          addedView = mDayEdit;
        } else if (c == DateFormat.MONTH) {
          addedView = mMonthButton;
        } else if (c == DateFormat.YEAR) {
          addedView = mYearEdit;
        }
        
        if (addedView != null) {
          parent.addView(addedView);
          
          // Connect edits to navigate
          if (prevControl != null) {
            // Links neighbouring fields in locale order so up and down focus moves between them.
            prevControl.setNextFocusDownId(addedView.getId());
            addedView.setNextFocusUpId(prevControl.getId());
          }

          prevControl = addedView;         
        }
      }
      
    } catch (Exception ex) {
      Log.e("EDIT", "EXCEPTION reordering date picker views: " + ex);
    }
        
    // Update date
    updateDisplayValues();
  }
  
  /** Constructor */  
  public AccessibleDatePickerCF(Context context) {
    this(context, null);
  }
  
  /** Constructor */
  public AccessibleDatePickerCF(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  /** Set the currently displayed date */
  public void setCurrentDate(Calendar calendar) {
    // Clones are stored, so later changes to the caller's Calendar do not affect the picker.
    currentDate = (Calendar) calendar.clone();
    
    // This will allow to update the valid periods
    realDate = (Calendar) calendar.clone();
    
    updateDisplayValues();
  }
  
  /** Retrieve the currently displayed date */
  public Calendar getCurrentDate() {
    // Returns the internal instance itself, so a caller that changes it also changes the picker's
    // state.
    return currentDate;
  }
  
  /** Set the speech client used for spoken notifications */
  public void setSpeechClient(SpeechClient sc) {
    speechClient = sc;
  }
  
  /** Sets the shared preferences */
  public void setSharedPreferences(SharedPreferences prefs) {
    sharedPreferences = prefs;
  }
  
  
  /** Update member data after a selection on the spinners */
  private void updateDataFromUI() {
    
    // The day handler's index is zero-based while the day of month starts at 1. The month spinner
    // position is used directly as the zero-based Calendar month.
    mCurrentDay = mDayFieldHandler.getSelectedItem() + 1;
    mCurrentMonth = mMonthButton.getSelectedItemPosition();
    // The year list is centred on realDate's year. With a year of 2000 and yearBeforeAfter of 20,
    // index 0 gives 1980 and index 25 gives 2005.
    mCurrentYear = realDate.get(Calendar.YEAR) + 
        mYearFieldHandler.getSelectedItem() - yearBeforeAfter;
    
    // The day is set to 1 first so getActualMaximum reflects the chosen month and year. Otherwise
    // a leftover day 31 would roll a 30-day month over into the next month.
    currentDate.set(mCurrentYear, mCurrentMonth, 1);    
    // Clamps the day to the month's length. For example, day 31 in February of a leap year becomes
    // 29.
    if (mCurrentDay > currentDate.getActualMaximum(Calendar.DAY_OF_MONTH))
      mCurrentDay = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
    currentDate.set(mCurrentYear, mCurrentMonth, mCurrentDay);
    
    // Update displays
    updateDisplayValues();    
  }

  private void updateDisplayValues() {
    
    int i, yearDefAdjust = 0, dayDefAdjust = 0;
    
    // Add all years, up to the current year + n    
    defaultYearIndex = 0;
    // Holds 2*yearBeforeAfter entries: from realDate's year minus n up to realDate's year plus n
    // minus 1. The top year is excluded.
    String[] years = new String[yearBeforeAfter*2];

    for (i = -yearBeforeAfter; i < yearBeforeAfter; ++i) {
      int yearToAdd = realDate.get(Calendar.YEAR) + i;
      // If currentDate's year falls outside this window, yearDefAdjust stays 0 and the first year
      // is selected.
      if (yearToAdd == currentDate.get(Calendar.YEAR))
        yearDefAdjust = i + yearBeforeAfter;
      
      // Because i runs through 0, this always ends up equal to yearBeforeAfter. It is the index
      // that backspace resets the year field to.
      if (yearToAdd == realDate.get(Calendar.YEAR))
        defaultYearIndex = yearBeforeAfter + i;
      
      years[yearBeforeAfter + i] = ""+yearToAdd;
    }

    // Add all days for the current month
    int numDays = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
    String[] days = new String[numDays];
    
    for (i = 1; i <= numDays; ++i) {
      days[i-1] = ""+i;
      
      // With a valid currentDate this matches exactly one day, so dayDefAdjust points at the
      // current day's zero-based index.
      if (i == currentDate.get(Calendar.DAY_OF_MONTH))
        dayDefAdjust = i - 1;      
    }
    
    // Update all views!
    mDayFieldHandler.setDisplayValues(days);
    // The value list is replaced before the selection is set, because setSelectedItem
    // bounds-checks against the current list.
    mDayFieldHandler.setSelectedItem(dayDefAdjust);
    
    mMonthButton.setSelection(currentDate.get(Calendar.MONTH));
    
    mYearFieldHandler.setDisplayValues(years);
    mYearFieldHandler.setSelectedItem(yearDefAdjust);    
  }
  
  /** Allows accessing the contained Day edition control */
  public AccessibleEditView getDayEdit() {
    return mDayEdit;
  }
  
  /** Allows accessing the contained Year edition control */
  public AccessibleEditView getYearEdit() {
    return mYearEdit;
  }
  
  /** Allows accessing the contained Month selection control */
  public AccessibleSpinner getMonthButton() {
    return mMonthButton;
  }
  
  
  
  /** Adds text to the event fired by the subcontrols */
  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {    
    return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) ? true :
      super.dispatchPopulateAccessibilityEvent(event);
  }
  
  
/** Handler for the edits on the datepicker. Allows to handle selections */
  private class EditFieldHandler implements Runnable, KeyListener, 
      AdapterView.OnItemClickListener, View.OnClickListener {
    
    // The associated accessible edit
    private AccessibleEditView mEdit = null;
    
    // The list of values displayed
    private String[] mDisplayedValues = null;
    
    // Matching control variables
    private String internalMatch = null;
    
    // The currently selected value
    private int selectedItem = 0;
    
    // String menu to select and discard events
    private AccessibleOptionsMenu selectionMenu = null;
    
    // Last match time
    private long lastMatchTime = -1;
    
    // Cached variable to know if this field is the year
    private boolean bIsYearField = false;
    
    EditFieldHandler(AccessibleEditView field, boolean yearField) {
      mEdit = field;
      
      // Add click listener
      mEdit.setOnClickListener(this);
      
      // Cache the field type
      bIsYearField = yearField;
    }
    
    /** Sets the display values to handle */
    public void setDisplayValues(String[] ar) {
      mDisplayedValues = ar;      
    }
    
    /** @return The current selected item */
    public int getSelectedItem() {
      return selectedItem;
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {      
    }

    @Override
    public int getInputType() {
      return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    public void onClick(View v) {
      if (mDisplayedValues != null) {
        // Show the options menu      
        selectionMenu = new AccessibleOptionsMenu(context);
        selectionMenu.setSpeechClient(speechClient);
        selectionMenu.setSharedPreferences(sharedPreferences);
        
        // Store all possible values on the list
        int i;
        for (i = 0; i < mDisplayedValues.length; ++i)
          selectionMenu.addOption(i, mDisplayedValues[i]);
        
        // Set the initial selected item if possible
        if (selectedItem != -1)
          selectionMenu.setDefaultSelectedItem(selectedItem);
        
        // Register itself as callback
        selectionMenu.setItemClickListener(this);
        
        // Show the menu
        selectionMenu.show();
      }      
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode,
        KeyEvent event) {
      
      boolean bConsumeEvent = false;
      int unicodeSource = event.getUnicodeChar();
      
      // Only handle printable characters, delete and clear keys
      if (unicodeSource != 0 ||
          keyCode == KeyEvent.KEYCODE_DEL ||
          keyCode == KeyEvent.KEYCODE_CLEAR) {
        
        // Typed digits build up a prefix that is matched against the displayed values. Delete and
        // clear reset the selection instead.
        if (keyCode != KeyEvent.KEYCODE_DEL && 
            keyCode != KeyEvent.KEYCODE_CLEAR) {        

          // Reset match string if last match time is too old or unavailable
          if (lastMatchTime == -1 || 
              System.currentTimeMillis()-lastMatchTime > 5000)
            internalMatch = null;
          
          // Store last match time
          lastMatchTime = System.currentTimeMillis();
          
          // Copy the matching string
          String tempMatch = new String();
          if (internalMatch != null)
            tempMatch = tempMatch + internalMatch;
          
          // Append the matched character if it is a digit
          if (Character.isDigit(unicodeSource))
            tempMatch = tempMatch + Character.getNumericValue(unicodeSource);
          
          // Try to match
          int item = findDisplayCandidate(tempMatch);
          
          if (item != -1) {
            internalMatch = tempMatch;

            if (setSelectedItem(item)) { 
              updateDataFromUI();

              // Speaking is delayed by 500 ms so the field text is updated before it is read out.
              postDelayed(this, 500);
            }
          } else {
            // If the extended prefix matches nothing, the search restarts from only the last
            // digit. For example, typing 9 after "12" selects "9".
            tempMatch = new String();
            
            // Append the matched character if it is a digit
            if (Character.isDigit(unicodeSource))
              tempMatch = tempMatch + Character.getNumericValue(unicodeSource);
            
            // Re-Try to match with a new match
            item = findDisplayCandidate(tempMatch);

            if (item != -1) {
              internalMatch = tempMatch;

              if (setSelectedItem(item)) { 
                updateDataFromUI();

                postDelayed(this, 500);
              }
            } else {            
              // Regardless on what happens, the character must be consumed
              internalMatch = null;
            }
          }
        } else {
          // On backspace, reset the item!          
          internalMatch = null;

          // Clearing moves the year field back to realDate's year and the day field to the first
          // day.
          if (setSelectedItem(bIsYearField ? defaultYearIndex : 0)) {
            updateDataFromUI();
            
            postDelayed(this, 500);
          }
        }
            
        // Every handled key is consumed, including unmatched digits, so the edit text never
        // changes directly.
        bConsumeEvent = true;
      }      
      
      return bConsumeEvent;
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
      return false;
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
      return false;
    }
    
    @Override
    public void run() {
      if (speechClient != null) {          
        // Any speech already playing at the same priority level 20 is stopped first, so only the
        // newly selected value is heard.
        speechClient.stop(20);
        speechClient.speak(20, mEdit.getText().toString());
      }
    }
    
    public int findDisplayCandidate(String candidate) {      
      int pos = -1;
      
      if (mDisplayedValues != null && mDisplayedValues.length != 0) {
        // Tries to find a candidate, matching the internal match 
        if (candidate != null && candidate.length() != 0) {
          try {
            for (int i = 0; i < mDisplayedValues.length; ++i) {              
              try {
                if (mDisplayedValues[i].startsWith(candidate)) {
                  pos = i;
                  break;
                } // startsWith
              }
              catch (Exception ex) {
              }
            } // For
          } catch (Exception ex) {
            pos = -1;
          }
        }
      }
      
      return pos;
    }
    
    /** Sets the currently selected item by its position on the list */
    public boolean setSelectedItem(int pos) {
      boolean bRet = false;
      
      // A negative position is not rejected here. The callers only pass indexes from matches,
      // defaults or the menu.
      if (mDisplayedValues != null && pos < mDisplayedValues.length) {
        mEdit.setText(mDisplayedValues[pos]);
        
        selectedItem = pos;
        
        bRet = true;
      }
      
      return bRet;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      
      // The option id was registered as the list index in onClick, so it maps straight back to a
      // value position.
      if (setSelectedItem((int)id)) {
        updateDataFromUI();
        postDelayed(this, 500);
      }
      
      // The menu is closed even when the selection could not be applied.
      selectionMenu.cancel();
    }
  }
}

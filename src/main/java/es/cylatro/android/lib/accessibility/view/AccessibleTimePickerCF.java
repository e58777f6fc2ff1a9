/*
 * A compound time picker, inflated from a layout, with an hour field, a minute field and an AM/PM
 * button. Each field has an EditFieldHandler that serves as its key listener, as its click
 * listener (which opens a menu of the allowed values) and as a Runnable that speaks the field 500
 * ms after a change. The time is held in mCurrentHour and mCurrentMinute. The setters push that
 * state out to the fields through updateDisplayValues, and user edits flow back through
 * updateDataFromUI. In 12-hour mode the hour field shows hour % 12, and the button moves the hour
 * by 12.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

public class AccessibleTimePickerCF extends FrameLayout
{

	// Context definitions
	private SpeechClient speechClient = null;
	private SharedPreferences sharedPreferences = null;
	private Context context = null;

	// Member view references
	private AccessibleEditView mHourEdit = null;
	private AccessibleEditView mMinuteEdit = null;
	private AccessibleButton mAmPmButton = null;

	/**
	 * Shared by every instance: each constructor takes three consecutive ids from this counter,
	 * then wraps it.
	 */
	private static int startId = 3000;

	public AccessibleTimePickerCF(Context context)
	{
		this(context, null);
	}

	public AccessibleTimePickerCF(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Binds one edit field to a list of display values. The selected index, not the text, is the
	 * value read back by updateDataFromUI.
	 */
	private class EditFieldHandler implements Runnable, KeyListener, AdapterView.OnItemClickListener, OnClickListener
	{
		private AccessibleEditView mEdit = null;

		private String mDisplayedValues[] = null;
		/**
		 * Digits typed so far in the current type-ahead sequence, or null when no sequence is
		 * active.
		 */
		private String internalMatch = null;
		private int selectedItem = 0;
		private AccessibleOptionsMenu selectionMenu = null;

		EditFieldHandler(AccessibleEditView field)
		{
			mEdit = field;
			mEdit.setOnClickListener(this);
		}

		public void setDisplayValues(String[] ar)
		{
			this.mDisplayedValues = ar;
		}

		public int getSelectedItem()
		{
			return this.selectedItem;
		}

		public void onClick(View v)
		{
			// The menu is rebuilt on each click with option id equal to the value index, so
			// onItemClick can pass that id straight to setSelectedItem.
			if(this.mDisplayedValues != null)
			{
				this.selectionMenu = new AccessibleOptionsMenu(AccessibleTimePickerCF.this.context);
				this.selectionMenu.setSpeechClient(AccessibleTimePickerCF.this.speechClient);
				this.selectionMenu.setSharedPreferences(AccessibleTimePickerCF.this.sharedPreferences);

				for(int i = 0; i < this.mDisplayedValues.length; i++)
					this.selectionMenu.addOption(i, this.mDisplayedValues[i]);

				if(this.selectedItem != -1)
					this.selectionMenu.setDefaultSelectedItem(this.selectedItem);

				this.selectionMenu.setItemClickListener(this);
				this.selectionMenu.show();
			}
		}

		public void clearMetaKeyState(View view, Editable content, int states)
		{

		}

		public int getInputType()
		{
			return InputType.TYPE_CLASS_NUMBER;
		}

		/**
		 * Time of the last non-delete key. A gap of more than 5000 ms starts a new type-ahead
		 * sequence.
		 */
		private long lastMatchTime = -1;

		public boolean onKeyOther(View view, Editable text, KeyEvent event)
		{
			return false;
		}

		public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event)
		{
			boolean consumed = false;
			int UniChar = event.getUnicodeChar();

			// Keys with no Unicode character, other than DEL and CLEAR, are not consumed, so
			// navigation keys pass through. All other keys are consumed, even when nothing
			// matches.
			if(UniChar != 0 || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_CLEAR)
			{
				if(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_CLEAR)
				{
					// DEL or CLEAR resets the field to index 0 and ends the sequence.
					this.internalMatch = null;

					if(this.setSelectedItem(0))
					{
						AccessibleTimePickerCF.this.updateDataFromUI();
						AccessibleTimePickerCF.this.postDelayed(this, 500);
					}
				}

				else
				{
					if((this.lastMatchTime == -1) || (System.currentTimeMillis() - this.lastMatchTime > 5000))
						this.internalMatch = null;
					this.lastMatchTime = System.currentTimeMillis();

					String tempMatch = new String();
					if(this.internalMatch != null)
						tempMatch += this.internalMatch;

					// A non-digit adds nothing. The previous prefix is then matched again, or,
					// with no prefix, the empty string fails to parse and the sequence is cleared.
					if(Character.isDigit(UniChar))
						tempMatch += Character.getNumericValue(UniChar);

					// Minute example: typing 3 then 5 within 5 s matches "35" at index 35. A
					// following 7 gives "357", which has no match, so the else branch retries "7"
					// and selects index 7.
					int item = findDisplayCandidate(tempMatch);
					if(item != -1)
					{
						this.internalMatch = tempMatch;

						if(setSelectedItem(item))
						{
							AccessibleTimePickerCF.this.updateDataFromUI();
							// Each successful change posts this runnable, so the new value is
							// spoken half a second later.
							AccessibleTimePickerCF.this.postDelayed(this, 500);
						}
					}

					else
					{
						tempMatch = new String();

						if(Character.isDigit(UniChar))
							tempMatch += Character.getNumericValue(UniChar);

						item = findDisplayCandidate(tempMatch);

						if(item != -1)
						{
							this.internalMatch = tempMatch;

							if(setSelectedItem(item))
							{
								AccessibleTimePickerCF.this.updateDataFromUI();
								AccessibleTimePickerCF.this.postDelayed(this, 500);
							}
						}

						else
							this.internalMatch = null;
					}
				}

				consumed = true;
			}

			return consumed;
		}

		public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event)
		{
			return false;
		}

		/**
		 * Speaks the field's current text at 20, after stopping speech at 20.
		 */
		public void run()
		{
			// Speak the field value
			if(AccessibleTimePickerCF.this.speechClient != null)
			{
				AccessibleTimePickerCF.this.speechClient.stop(20);
				AccessibleTimePickerCF.this.speechClient.speak(20, this.mEdit.getText().toString());
			}
		}

		public int findDisplayCandidate(String candidate)
		{
			int iRet = -1;

			if((this.mDisplayedValues != null) && (this.mDisplayedValues.length != 0) && candidate != null)
			{
				try
				{
					for(int i = 0; i < this.mDisplayedValues.length; i++)
					{
						Log.i("EDIT", this.mDisplayedValues[i] + " " + candidate);
						try
						{
							// Values are compared as integers, so the typed "5" matches the minute
							// entry "05". Entries or candidates that fail to parse are skipped
							// through the empty catch.
							if(new Integer(this.mDisplayedValues[i]).intValue() == new Integer(candidate).intValue())
							{
								iRet = i;
								break;
							}
						}

						catch(Exception e)
						{
						}
					}
				}

				catch(Exception ev)
				{
				}
			}

			return iRet;
		}

		public boolean setSelectedItem(int index)
		{
			boolean res;

			// Only an index below the array length is applied. Otherwise the text and selection
			// stay unchanged and false is returned.
			if((this.mDisplayedValues != null) && (index < this.mDisplayedValues.length))
			{
				this.mEdit.setText(this.mDisplayedValues[index]);
				this.selectedItem = index;
				res = true;
			}

			else
				res = false;

			return res;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Uses the option id that onClick set to the value index, not the list position. The
			// menu is cancelled whether or not the index was applied.
			if(this.setSelectedItem((int) id))
			{
				AccessibleTimePickerCF.this.updateDataFromUI();
				AccessibleTimePickerCF.this.postDelayed(this, 500);
			}

			this.selectionMenu.cancel();
		}
	}

	private EditFieldHandler mHourFieldHandler = null;
	private EditFieldHandler mMinuteFieldHandler = null;

	/**
	 * Hours are kept in 24-hour terms. In 12-hour mode a value of 12 or more is shown as PM.
	 */
	private int mCurrentHour = 0;
	private int mCurrentMinute = 0;

	// Default 24 hour view
	private boolean is24HourView = true;

	// Construction time constructor (non-default)
	public AccessibleTimePickerCF(Context context, AttributeSet set, int style)
	{
		super(context, set, style);

		// Save our context
		this.context = context;

		// Set resource view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.accessibility_timepicker, this, true);

		// Locate member views
		this.mHourEdit = (AccessibleEditView) findViewById(R.id.access_timepicker_hourfield);
		this.mMinuteEdit = (AccessibleEditView) findViewById(R.id.access_timepicker_minutefield);
		this.mAmPmButton = (AccessibleButton) findViewById(R.id.access_timepicker_ampmbutton);

		// Disable text insertion and set resource ids
		this.mHourEdit.setSupportsInsertText(false);
		this.mMinuteEdit.setSupportsInsertText(false);

		// Ids are reassigned after inflation, so several pickers can coexist without sharing
		// layout ids.
		this.mHourEdit.setId(AccessibleTimePickerCF.startId++);
		this.mMinuteEdit.setId(AccessibleTimePickerCF.startId++);
		this.mAmPmButton.setId(AccessibleTimePickerCF.startId++);
		// Example: after ids 3999, 4000 and 4001 the counter is 4002, and 4002 % 1000 + 3000 gives
		// 3002.
		AccessibleTimePickerCF.startId = (AccessibleTimePickerCF.startId % 1000) + 3000;

		// Set parameters
		this.mHourEdit.setNavigationAllowed(false);
		this.mMinuteEdit.setNavigationAllowed(false);
		this.mHourEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
		this.mMinuteEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
		this.mHourEdit.setPrompt(context.getString(R.string.access_timepicker_houredit_prompt));
		this.mMinuteEdit.setPrompt(context.getString(R.string.access_timepicker_minuteedit_prompt));
		// The handlers must exist before setIs24HourView runs below, because updateDisplayValues
		// writes into them.
		this.mHourFieldHandler = new EditFieldHandler(this.mHourEdit);
		this.mMinuteFieldHandler = new EditFieldHandler(this.mMinuteEdit);
		this.mHourEdit.setKeyListener(this.mHourFieldHandler);
		this.mMinuteEdit.setKeyListener(this.mMinuteFieldHandler);

		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.getContext()))
		{
			this.mHourEdit.setFocusableInTouchMode(false);
			this.mMinuteEdit.setFocusableInTouchMode(false);
		}

		this.mAmPmButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Toggles the half-day by 12, so 15 becomes 3 and 3 becomes 15. setCurrentHour
				// then refreshes the fields and the button label.
				if(AccessibleTimePickerCF.this.mCurrentHour >= 12)
				{
					AccessibleTimePickerCF.this.setCurrentHour(AccessibleTimePickerCF.this.mCurrentHour - 12);
				}

				else
				{
					AccessibleTimePickerCF.this.setCurrentHour(AccessibleTimePickerCF.this.mCurrentHour + 12);
				}
			}

		});

		this.setIs24HourView(this.is24HourView);

		// Focus custom navigation
		this.mHourEdit.setNextFocusDownId(this.mMinuteEdit.getId());
		this.mMinuteEdit.setNextFocusUpId(this.mHourEdit.getId());
		this.updateControlNavigation();
	}

	private void updateControlNavigation()
	{
		if(this.mAmPmButton != null)
		{
			if(this.mAmPmButton.getVisibility() == View.VISIBLE)
			{
				this.mMinuteEdit.setNextFocusDownId(this.mAmPmButton.getId());
				this.mAmPmButton.setNextFocusUpId(this.mMinuteEdit.getId());
			}
		}
	}

	public void setIs24HourView(boolean flag)
	{
		this.is24HourView = flag;
		this.updateDisplayValues();
		this.updateControlNavigation();
	}

	public void setCurrentHour(int value)
	{
		this.mCurrentHour = value;
		this.updateDisplayValues();
	}

	public void setCurrentMinute(int value)
	{
		this.mCurrentMinute = value;
		this.updateDisplayValues();
	}

	public int getCurrentHour()
	{
		return this.mCurrentHour;
	}

	public int getCurrentMinute()
	{
		return this.mCurrentMinute;
	}

	public void setSpeechClient(SpeechClient s)
	{
		this.speechClient = s;
	}

	public void setSharedPreferences(SharedPreferences prefs)
	{
		this.sharedPreferences = prefs;
	}

	/**
	 * In 12-hour mode the half-day comes from the existing mCurrentHour. Example: at 14, picking
	 * "5" (index 5) gives 17. Index 0 ("12") gives 12 in PM and 0 in AM.
	 */
	private void updateDataFromUI()
	{
		this.mCurrentMinute = this.mMinuteFieldHandler.getSelectedItem();

		if(this.is24HourView)
		{
			this.mCurrentHour = this.mHourFieldHandler.getSelectedItem();
		}

		else
		{
			if(this.mCurrentHour >= 12)
			{
				this.mCurrentHour = this.mHourFieldHandler.getSelectedItem() + 12;
			}

			else
			{
				this.mCurrentHour = this.mHourFieldHandler.getSelectedItem();
			}
		}
	}

	private void updateDisplayValues()
	{
		// The arrays are rebuilt on every call. Minutes are zero-padded, "00" to "59", so each
		// index equals its value.
		String minuteValues[] = new String[60];

		for(int i = 0; i < 60; i++)
		{
			minuteValues[i] = new String(i + "");

			if(minuteValues[i].length() < 2)
			{
				minuteValues[i] = new String("0" + minuteValues[i]);
			}
		}

		String hourValues[] = null;

		if(this.is24HourView)
		{
			hourValues = new String[24];

			for(int i = 0; i < hourValues.length; i++)
			{
				hourValues[i] = new String(i + "");
			}
		}

		else
		{
			// Index 0 is "12", so index equals hour % 12. Example: hour 13 selects index 1 ("1"),
			// and the button shows PM.
			hourValues = new String[] { new String("12"), new String("1"), new String("2"), new String("3"), new String("4"), new String("5"), new String("6"), new String("7"), new String("8"), new String("9"), new String("10"), new String("11") };
		}

		this.mHourFieldHandler.setDisplayValues(hourValues);
		this.mMinuteFieldHandler.setDisplayValues(minuteValues);

		if(this.is24HourView)
		{
			this.mAmPmButton.setVisibility(View.GONE);
			this.mMinuteFieldHandler.setSelectedItem(this.mCurrentMinute);
			this.mHourFieldHandler.setSelectedItem(this.mCurrentHour);
		}

		else
		{
			this.mAmPmButton.setVisibility(View.VISIBLE);

			this.mMinuteFieldHandler.setSelectedItem(this.mCurrentMinute);
			this.mHourFieldHandler.setSelectedItem(this.mCurrentHour % 12);

			if(this.mCurrentHour >= 12)
			{
				this.mAmPmButton.setText("PM");
			}

			else
			{
				this.mAmPmButton.setText("AM");
			}
		}
	}
	
	// Accessors for the hour, minute and AM/PM controls
	public AccessibleEditView getHourEdit()
	{
		return this.mHourEdit;
	}
	
	public AccessibleEditView getMinuteEdit()
	{
		return this.mMinuteEdit;
	}
	
	public AccessibleButton getAmPmButton()
	{
		return this.mAmPmButton;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		if(AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(this.context, event))
			return true;

		return super.dispatchPopulateAccessibilityEvent(event);
	}
}

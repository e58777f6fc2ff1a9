/*
 * Runs a preference screen as an accessible activity. onCreate sets the layout and starts
 * AccessibleActivityUtil, and the initialization callback OnInitializeComplete wires speech,
 * braille, preferences and sound into the list before it posts the first showScreen. showScreen
 * wraps the screen's root adapter so each row is spoken as its title plus its value, and sends
 * clicks to onPreferenceChosen. Before it enters a nested screen, onPreferenceChosen pushes the
 * current screen on screenStack, and onBackPressed pops it. Every edit asks callChangeListener
 * first, then onPreferenceEdited refreshes the list and speaks the value. A delayed handler
 * message speaks the title and the focused row once window focus comes back.
 */
package es.cylatro.android.lib.accessibility.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.util.Stack;

/**
 * Preference screen that is an accessible screen: it starts behind the initialization screen,
 * shows the preferences in an accessible list that speaks each one with its value, enters nested
 * screens itself (asking canEnterScreen first) and edits check boxes, lists and texts
 * accessibly. Subclasses add their preference XML in OnInitializeComplete before calling it.
 */
public class AccessiblePreferenceActivity extends PreferenceActivity implements AccessibilityInitializationListener,
		AccessibleQuickMenuListener, AccessibleActivity
{
	private static final int MESSAGE_SPEAK_WINDOW = 1;
	/**
	 * Milliseconds that onWindowFocusChanged waits before speakWindow runs; a new focus gain
	 * within that time restarts the wait.
	 */
	private static final int SPEAK_WINDOW_TIMEOUT = 500;

	/**
	 * Null until onCreate creates it; every AccessibleActivity getter below delegates to it.
	 */
	protected AccessibleActivityUtil accessibleActivityUtil = null;

	/** Screen shown and the screens entered before it */
	private PreferenceScreen currentScreen = null;
	/**
	 * Each entry is the screen that was showing when a nested one was entered. onBackPressed pops
	 * it, and Back leaves the activity once the stack is empty.
	 */
	private Stack<PreferenceScreen> screenStack = new Stack<PreferenceScreen>();

	private Handler mHandler = null;
	/**
	 * Focus value from the previous onWindowFocusChanged, so only a change from false to true
	 * schedules the window speech.
	 */
	private boolean prevFocus = false;
	/**
	 * Set when focus is lost while the quick menu is showing; the next focus gain then leaves the
	 * current speech running instead of stopping it.
	 */
	private boolean wasShowingQuickMenu = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// The handler is created first because OnInitializeComplete and focus changes post to
			// it; the only message it acts on runs speakWindow.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == MESSAGE_SPEAK_WINDOW)
						speakWindow();
				}
			};
			// The layout must supply the list as an AccessibleListView, because
			// getAccessibleListView casts getListView() to that type.
			setContentView(R.layout.accessibility_preference_activity);
			accessibleActivityUtil = new AccessibleActivityUtil(this);
			accessibleActivityUtil.startActivity(R.drawable.icon, false);
		}
		catch (Exception e)
		{
			// Any failure during setup is logged and the activity closes rather than showing a
			// screen without speech.
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// A failure here is only logged, so super.onDestroy always runs.
			accessibleActivityUtil.stopActivity();
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		super.onDestroy();
	}

	public void OnInitializeProgress()
	{
	}

	/**
	 * The subclass has loaded its preferences: the accessible components are configured and the
	 * root screen is shown once PreferenceActivity has bound it to the list.
	 */
	public void OnInitializeComplete()
	{
		try
		{
			// Basic components and preferences are configured before this activity is registered
			// as the quick menu listener.
			accessibleActivityUtil.configureBasicComponents();
			accessibleActivityUtil.configurePreferences(null);
			accessibleActivityUtil.getAccessibilityInputManager().setQuickMenuListener(this, this);

			// The list gets the activity's own clients, so its rows speak, reach braille and play
			// sounds with the user's settings.
			AccessibleListView list = getAccessibleListView();
			list.setSpeechClient(getSpeechClient());
			list.setBrailleClient(getBrailleClient());
			list.setSharedPreferences(getSharedPreferences());
			list.setSoundManager(getSoundManager());

			// The root screen is shown with speak false; its title and focused row are left to
			// speakWindow, which is scheduled when focus is gained.
			mHandler.post(new Runnable() {
				public void run() {
					// The screen is null when the subclass loaded no preferences, and the list is
					// then left as it is.
					if (getPreferenceScreen() != null)
						showScreen(getPreferenceScreen(), false);
				}
			});
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			finish();
		}
	}

	public void OnInitializeCancel()
	{
		finish();
	}

	/**
	 * Called before a nested screen is entered; false keeps it closed (the subclass may act on it
	 * instead).
	 */
	public boolean canEnterScreen(PreferenceScreen pref)
	{
		return true;
	}

	private AccessibleListView getAccessibleListView()
	{
		// This cast relies on the layout set in onCreate.
		return (AccessibleListView) getListView();
	}

	/** Shows the preferences of a screen in the list; a nested screen speaks its title */
	private void showScreen(PreferenceScreen screen, boolean speak)
	{
		// Stored first, so speakWindow names this screen and onPreferenceChosen pushes it when a
		// child is entered.
		currentScreen = screen;
		AccessibleListView list = getAccessibleListView();
		// A new wrapper is made on every call, and getRootAdapter supplies the screen's own rows.
		list.setAdapter(new PreferenceItemAdapter(screen.getRootAdapter()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The wrapper turns every Preference into a PreferenceItem, so items of any other
				// type are ignored.
				Object item = parent.getAdapter().getItem(position);
				if (item instanceof PreferenceItem)
					onPreferenceChosen(((PreferenceItem) item).preference);
			}
		});
		// The first row gets focus without speaking; when speak is true, the title and then that
		// row are spoken below.
		list.setSelection(0);
		list.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		if (speak)
		{
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null)
			{
				// Earlier window-level speech is stopped before the title is queued; the focused
				// row follows at control-focus priority.
				speechClient.stop(SpeechClient.PRIORITY_WINDOW_INFO);
				if (screen.getTitle() != null)
					speechClient.speak(SpeechClient.PRIORITY_WINDOW_INFO, screen.getTitle().toString());
			}
			list.speak(SpeechClient.PRIORITY_CONTROL_FOCUS);
		}
	}

	/** Enters a screen, edits a check box, list or text preference, or follows its intent */
	private void onPreferenceChosen(final Preference pref)
	{
		if (pref == null || !pref.isEnabled())
			return;

		if (pref instanceof PreferenceScreen)
		{
			PreferenceScreen screen = (PreferenceScreen) pref;
			if (canEnterScreen(screen))
			{
				// A screen that carries an intent but has no children starts that activity instead
				// of opening an empty list.
				if (screen.getIntent() != null && screen.getPreferenceCount() == 0)
				{
					startActivity(screen.getIntent());
				}
				else
				{
					// The screen being left is saved before showScreen replaces currentScreen, and
					// Back restores it.
					screenStack.push(currentScreen);
					showScreen(screen, true);
				}
			}
		}
		else if (pref instanceof TwoStatePreference)
		{
			TwoStatePreference check = (TwoStatePreference) pref;
			// The toggle is applied only if the change listener accepts it, but the value is
			// spoken either way, so a refused change reads the old state.
			boolean newValue = !check.isChecked();
			if (callChangeListener(check, newValue))
				check.setChecked(newValue);
			onPreferenceEdited(pref);
		}
		else if (pref instanceof ListPreference)
		{
			editListPreference((ListPreference) pref);
		}
		else if (pref instanceof EditTextPreference)
		{
			final EditTextPreference textPref = (EditTextPreference) pref;
			// The dialog title and the dialog message each fall back to the preference title when
			// they are unset.
			CharSequence title = (textPref.getDialogTitle() != null) ? textPref.getDialogTitle() : textPref.getTitle();
			CharSequence message = (textPref.getDialogMessage() != null) ? textPref.getDialogMessage() : textPref.getTitle();
			// The prompt opens filled with the current text, and its result follows the same path
			// as the check box: ask the listener, store the text if accepted, speak in both cases.
			accessibleActivityUtil.messagePrompt(R.drawable.icon, title != null ? title.toString() : null,
					message != null ? message.toString() : null, getString(android.R.string.ok), getString(android.R.string.cancel),
					new AccessibleActivityUtil.TextPromptListener() {
						public void onPromptResult(String text) {
							if (callChangeListener(textPref, text))
								textPref.setText(text);
							onPreferenceEdited(textPref);
						}
					}, null, true, textPref.getText());
		}
		else if (pref.getIntent() != null)
		{
			startActivity(pref.getIntent());
		}
	}

	/** The entries of a list preference in an accessible list; the choice is stored */
	private void editListPreference(final ListPreference listPref)
	{
		final CharSequence[] entries = listPref.getEntries();
		final CharSequence[] values = listPref.getEntryValues();
		// Without entries or values there is nothing to pick, so no menu is shown.
		if (entries == null || values == null)
			return;

		final AccessibleOptionsMenu menu = new AccessibleOptionsMenu(this);
		menu.setSpeechClient(getSpeechClient());
		menu.setSharedPreferences(getSharedPreferences());
		// Only indexes present in both arrays become options, so when the lengths differ the extra
		// items are dropped; each option's id is its index.
		for (int i = 0; i < entries.length && i < values.length; i++)
			menu.addOption(i, entries[i].toString());

		menu.setItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				menu.cancel();
				// The id is the index the option was added with, so it selects the matching entry
				// value.
				String value = values[(int) id].toString();
				if (callChangeListener(listPref, value))
					listPref.setValue(value);
				onPreferenceEdited(listPref);
			}
		});

		// An AccessibleListPreference can force the index; otherwise the stored value's index is
		// used. For example, with values {"a","b","c"} and stored "b" the index is 1, while an
		// unknown value gives -1 and no default selection.
		int selected = (listPref instanceof AccessibleListPreference) ?
				((AccessibleListPreference) listPref).getSelectedItem() : listPref.findIndexOfValue(listPref.getValue());
		if (selected >= 0)
			menu.setDefaultSelectedItem(selected);
		menu.show();
	}

	/** Asks the preference's change listener, as Preference.callChangeListener does */
	private static boolean callChangeListener(Preference pref, Object newValue)
	{
		Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
		// Preference.callChangeListener is protected, so the same test is repeated here. With no
		// listener every change is accepted; a listener returning false leaves the preference
		// unchanged.
		return (listener == null) || listener.onPreferenceChange(pref, newValue);
	}

	/**
	 * Refreshes the list and speaks the new value; the stored change has already reached the
	 * speech, text and sound settings through the activity util's preference listener.
	 */
	private void onPreferenceEdited(Preference pref)
	{
		try
		{
			AccessibleListView list = getAccessibleListView();
			// The wrapper set by showScreen is a BaseAdapter, so this makes the list fetch its
			// rows again with the new values.
			if (list.getAdapter() instanceof BaseAdapter)
				((BaseAdapter) list.getAdapter()).notifyDataSetChanged();

			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null)
			{
				String value = getPreferenceValue(pref);
				// Speech is stopped before the value is queued at the same level; a null value,
				// such as a password, stops the speech and says nothing.
				speechClient.stop(20);
				if (value != null)
					speechClient.speak(20, value);
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	/** The value of a preference as spoken; a password is not read */
	private String getPreferenceValue(Preference pref)
	{
		if (pref instanceof TwoStatePreference)
		{
			return getString(((TwoStatePreference) pref).isChecked() ? R.string.access_checkbox_checked : R.string.access_checkbox_not_checked);
		}
		else if (pref instanceof ListPreference)
		{
			CharSequence entry = ((ListPreference) pref).getEntry();
			return (entry != null) ? entry.toString() : null;
		}
		else if (pref instanceof EditTextPreference)
		{
			int inputType = ((EditTextPreference) pref).getEditText().getInputType();
			// Only the variation bits are compared here. For example, TYPE_CLASS_TEXT |
			// TYPE_TEXT_VARIATION_PASSWORD masks to the password variation, so null is returned.
			int variation = inputType & InputType.TYPE_MASK_VARIATION;
			if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
				return null;
			// Number variations share values with text variations, so the numeric password case
			// also checks the class.
			if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
				return null;
			return ((EditTextPreference) pref).getText();
		}
		// Other preference types have no spoken value, and PreferenceItem then falls back to the
		// summary.
		return null;
	}

	/** A preference in the list, spoken as its title and its value (or its summary) */
	private class PreferenceItem
	{
		final Preference preference;

		PreferenceItem(Preference preference)
		{
			this.preference = preference;
		}

		@Override
		public String toString()
		{
			// The value comes first and the summary is used only when there is no value. For
			// example, title "Volume" with entry "High" gives "Volume, High". With no detail the
			// title alone is returned, and with no title either the result is "".
			String value = getPreferenceValue(preference);
			CharSequence detail = (value != null) ? value : preference.getSummary();
			CharSequence title = preference.getTitle();
			if (TextUtils.isEmpty(detail))
				return (title != null) ? title.toString() : "";
			return ((title != null) ? title + ", " : "") + detail;
		}
	}

	/** The screen's preference adapter, with items that speak the preference values */
	private class PreferenceItemAdapter extends BaseAdapter
	{
		private final ListAdapter adapter;

		PreferenceItemAdapter(ListAdapter adapter)
		{
			this.adapter = adapter;
		}

		public int getCount()
		{
			return adapter.getCount();
		}

		public Object getItem(int position)
		{
			// Every call builds a new PreferenceItem, whose toString gives the spoken text; items
			// that are not preferences pass through unchanged.
			Object item = adapter.getItem(position);
			return (item instanceof Preference) ? new PreferenceItem((Preference) item) : item;
		}

		public long getItemId(int position)
		{
			return adapter.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are still drawn by the wrapped adapter, so only the items change, not the
			// views.
			return adapter.getView(position, convertView, parent);
		}

		@Override
		public int getViewTypeCount()
		{
			// View types and enabled states are passed through, so row recycling and disabled rows
			// behave as they do in the wrapped adapter.
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position)
		{
			return adapter.getItemViewType(position);
		}

		@Override
		public boolean isEnabled(int position)
		{
			return adapter.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return adapter.areAllItemsEnabled();
		}
	}

	/** Back leaves a nested screen first */
	@Override
	public void onBackPressed()
	{
		if (!screenStack.isEmpty())
			showScreen(screenStack.pop(), true);
		else
			super.onBackPressed();
	}

	/*
	 * * * * * Quick menu * * * * *
	 */

	public boolean onQuickMenuShow(AccessibleOptionsMenu menu)
	{
		try
		{
			accessibleActivityUtil.addQuickMenuCommonOptions(getAccessibilityInputManager(), menu);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		// Always true, so the menu still shows even if adding the common options failed.
		return true;
	}

	public void onQuickMenuOptionSelected(int id)
	{
		try
		{
			accessibleActivityUtil.onQuickMenuOptionSelected(id);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	public void onQuickMenuDismissed()
	{
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		getAccessibilityInputManager().showQuickMenu();
		// The menu key opens the accessible quick menu instead, and returning false keeps the
		// standard options menu from showing.
		return false;
	}

	/*
	 * * * * * Speech of the window * * * * *
	 */

	/** Title of the screen, then the preference with the focus */
	private void speakWindow()
	{
		try
		{
			if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()))
				return;
			SpeechClient speechClient = getSpeechClient();
			if (speechClient != null)
			{
				speechClient.stop(SpeechClient.PRIORITY_WINDOW_INFO);
				// A titled nested screen gives the name; otherwise the activity title is used.
				CharSequence title = (currentScreen != null && currentScreen.getTitle() != null) ? currentScreen.getTitle() : getTitle();
				if (title != null)
					speechClient.speak(SpeechClient.PRIORITY_WINDOW_INFO, title.toString());
				// The view with focus is spoken after the title, at control-focus priority.
				AccessibleView view = getAccessibilityInputManager().getAccessibleViewWithFocus(null);
				if (view != null)
					view.speak(SpeechClient.PRIORITY_CONTROL_FOCUS);
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		try
		{
			// Only a gain that follows a loss schedules speech, so repeated true calls do nothing.
			if (hasFocus && !prevFocus)
			{
				if (!wasShowingQuickMenu)
					getSpeechClient().stop(10);
				wasShowingQuickMenu = false;
				// Any pending announcement is replaced, so several quick focus changes are spoken
				// once, 500 ms after the last gain.
				mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
				mHandler.sendEmptyMessageDelayed(MESSAGE_SPEAK_WINDOW, SPEAK_WINDOW_TIMEOUT);
			}
			else if (!hasFocus)
			{
				mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
				wasShowingQuickMenu = getAccessibilityInputManager().isShowingQuickMenu();
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		// Updated even when the try block failed, so the next call compares against this value.
		prevFocus = hasFocus;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Speech that is still pending for the window is dropped when the activity pauses.
		if (mHandler != null)
			mHandler.removeMessages(MESSAGE_SPEAK_WINDOW);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (accessibleActivityUtil != null)
			accessibleActivityUtil.refreshLicenseTimer();
	}

	/** The search key reads the focused preference again */
	@Override
	public boolean onSearchRequested()
	{
		try
		{
			SpeechClient speechClient = getSpeechClient();
			AccessibleView view = getAccessibilityInputManager().getAccessibleViewWithFocus(null);
			if (speechClient != null && view != null)
			{
				speechClient.stop(20);
				view.speak(20);
			}
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		// Returning false keeps the search UI from opening.
		return false;
	}

	/** Sets the stream of the volume keys on the activity and on the input manager */
	public void setVolControlStream(int streamType)
	{
		try
		{
			// The activity and the input manager are both set, so the volume keys act on the same
			// stream.
			super.setVolumeControlStream(streamType);
			getAccessibilityInputManager().setVolumeControlStream(streamType);
		}
		catch (Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	/*
	 * * * * * AccessibleActivity * * * * *
	 */

	public AccessibilityInputManager getAccessibilityInputManager()
	{
		// Valid only once onCreate has created accessibleActivityUtil.
		return accessibleActivityUtil.getAccessibilityInputManager();
	}

	public SharedPreferences getSharedPreferences()
	{
		return accessibleActivityUtil.getSharedPreferences();
	}

	public SpeechClient getSpeechClient()
	{
		return accessibleActivityUtil.getSpeechClient();
	}

	public BrailleClient getBrailleClient()
	{
		return accessibleActivityUtil.getBrailleClient();
	}

	public TextProcessor getTextProcessor()
	{
		return accessibleActivityUtil.getTextProcessor();
	}

	public SoundManager getSoundManager()
	{
		return accessibleActivityUtil.getSoundManager();
	}

	public AccessibleActivityUtil getAccessibleActivityUtil()
	{
		return accessibleActivityUtil;
	}

	/** The UI manager belongs to the standard and list activities; settings screens have none */
	public AccessibleActivityUIManager getActivityUIManager()
	{
		return null;
	}

	public void onHandleSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
	}

	public void onNotificationServiceConnected()
	{
	}

	public void onNotificationServiceDisconnected()
	{
	}
}

/*
 * Seeds one mobile contact and three call log rows, then drives MAPhoneActivity through selection,
 * quick-menu filters and commands, the dial pad dialog and the contact picker. The list shows the
 * caller id string built for the contact's number in place of that number, so rows for it are
 * compared with that string. Started activities are read from Robolectric's record. Those that
 * must actually run (compose, picker) are started by hand, and the picker's result is passed back
 * with callOnActivityResult.
 */
package es.cylatro.android.app.ma.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.app.ma.sms.MASMSComposeDlg;
import es.cylatro.android.lib.contactsapi.ContactsTestSupport;
import es.cylatro.android.lib.contactsapi.MACallerId;

/** The call log, its filters and commands, the dial pad and calling a contact. */
@RunWith(RobolectricTestRunner.class)
public class MAPhoneActivityTest {
	private ScreenDriver driver;
	/**
	 * The caller id string the list shows for the contact's number.
	 */
	private String ana;

	@Before
	public void setUp() {
		driver = new ScreenDriver();
		ContactsTestSupport.addContact(driver.app, "Ana", "Lopez", "600111222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		ana = MACallerId.create(driver.app).buildCallerIdString("600111222");
		long now = System.currentTimeMillis();
		// Three, two and one hours ago (3 × 3600000 ms = 10800000 ms before now), so the incoming
		// call is newest and comes first.
		call("600111222", CallLog.Calls.MISSED_TYPE, now - 3 * 3600000);
		call("600333444", CallLog.Calls.OUTGOING_TYPE, now - 2 * 3600000);
		call("600111222", CallLog.Calls.INCOMING_TYPE, now - 3600000);
	}

	@After
	public void tearDown() {
		driver.close();
	}

	private void call(String number, int type, long date) {
		ContentValues row = new ContentValues();
		row.put(CallLog.Calls.NUMBER, number);
		row.put(CallLog.Calls.TYPE, type);
		row.put(CallLog.Calls.DATE, date);
		driver.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
	}

	private int callsStored() {
		// No projection or selection, so this counts every stored call, whatever filter the screen
		// shows.
		Cursor c = driver.app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private MAPhoneActivity start() throws Exception {
		return driver.start(MAPhoneActivity.class, new Intent());
	}

	private static List<String> rows(MAPhoneActivity phone) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < phone.getListAdapter().getCount(); i++)
			rows.add(phone.getListAdapter().getItem(i).toString().split("\ufffd")[0]);
		return rows;
	}

	private String string(int id) {
		return driver.app.getString(id);
	}

	@Test
	public void callLogListsNewestFirstWithTypeAndCallerAndFilters() throws Exception {
		assertTrue(ana.contains("Ana"));
		MAPhoneActivity phone = start();
		assertTrue(driver.spoken().contains(string(R.string.phone_activity_name_phone)));
		// Newest first; the number with no contact is shown as dialled.
		assertEquals(Arrays.asList("Incoming call " + ana, "Outgoing call 600333444", "Missed call " + ana), rows(phone));
		ScreenDriver.select(phone, 1);
		// The spoken row spells the number digit by digit, then a comma and further text.
		assertTrue(driver.spoken().stream().anyMatch(line -> line.startsWith("Outgoing call 6 0 0 3 3 3 4 4 4, ")));

		String filter = string(R.string.phone_quickmenu_filter);
		// Two strings open the filter submenu and then choose the option in it.
		ScreenDriver.choose(phone, filter, string(R.string.phone_quickmenu_filtermissed));
		assertEquals(Arrays.asList("Missed call " + ana), rows(phone));
		ScreenDriver.choose(phone, filter, string(R.string.phone_quickmenu_filterincoming));
		assertEquals(Arrays.asList("Incoming call " + ana), rows(phone));
		ScreenDriver.choose(phone, filter, string(R.string.phone_quickmenu_filteroutgoing));
		assertEquals(Arrays.asList("Outgoing call 600333444"), rows(phone));
		ScreenDriver.choose(phone, filter, string(R.string.phone_quickmenu_filterall));
		assertEquals(3, rows(phone).size());
	}

	@Test
	public void callBackAsksThenCallsAndMessageOpensComposeWithTheNumber() throws Exception {
		MAPhoneActivity phone = start();
		ScreenDriver.select(phone, 1);
		ScreenDriver.choose(phone, string(R.string.phone_command_call));
		// The confirmation also spells the number digit by digit.
		assertTrue(driver.spoken().contains("Call 6 0 0 3 3 3 4 4 4?"));
		ScreenDriver.answer(android.R.id.button1);
		// Confirming starts ACTION_CALL on the number as stored.
		Intent call = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:600333444", call.getDataString());

		ScreenDriver.choose(phone, string(R.string.phone_command_send_message));
		Intent compose = shadowOf(phone).getNextStartedActivity();
		// The compose screen is named by class and gets the number in the phone_number extra.
		// Starting it checks that it opens with that extra.
		assertEquals(MASMSComposeDlg.class.getName(), compose.getComponent().getClassName());
		assertEquals("600333444", compose.getStringExtra("phone_number"));
		driver.start(compose);
	}

	@Test
	public void deleteOneCallAndClearAllAfterConfirmation() throws Exception {
		MAPhoneActivity phone = start();
		ScreenDriver.select(phone, 0);
		// Delete acts at once on the selected newest call, with no prompt.
		ScreenDriver.choose(phone, string(R.string.phone_command_delete));
		assertEquals(2, callsStored());
		assertEquals(Arrays.asList("Outgoing call 600333444", "Missed call " + ana), rows(phone));

		ScreenDriver.choose(phone, string(R.string.phone_quickmenu_filter), string(R.string.phone_quickmenu_filtermissed));
		// Clear all is chosen while only missed calls are shown.
		ScreenDriver.choose(phone, string(R.string.phone_command_clearall));
		assertTrue(driver.spoken().contains(string(R.string.phone_prompt_clearlog)));
		ScreenDriver.answer(android.R.id.button2);
		assertEquals(2, callsStored());
		ScreenDriver.choose(phone, string(R.string.phone_command_clearall));
		ScreenDriver.answer(android.R.id.button1);
		// Once confirmed, the clear empties the whole log, 2 calls to 0, not only the filtered
		// rows.
		assertEquals(0, callsStored());
		assertEquals(0, phone.getListAdapter().getCount());
	}

	@Test
	public void dialPadTypesSpeaksAndPlaysEachKeyDeletesAndDials() throws Exception {
		MAPhoneActivity phone = start();
		phone.findViewById(R.id.phone_make_call_button).performClick();
		Dialog pad = ShadowDialog.getLatestDialog();
		ScreenDriver.idle(500);
		// Lets the dialog's own speech happen, then drops it.
		driver.spoken();
		pad.findViewById(R.id.Button6).performClick();
		pad.findViewById(R.id.Button0).performClick();
		// Two digits from on-screen buttons and one from the hardware 5 key all reach the same
		// number field.
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		ScreenDriver.idle(0);
		EditText number = (EditText) pad.findViewById(R.id.phoneEditDialNumber);
		assertEquals("605", number.getText().toString());
		assertEquals(Arrays.asList("6", "0", "5"), driver.spoken());
		// The third tone played, at index 2, is DTMF 5 for the key press.
		assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(2).type());

		pad.findViewById(R.id.ButtonClear).performClick();
		ScreenDriver.idle(0);
		assertEquals("60", number.getText().toString());
		// Clear removes the last digit, speaks that digit, then "deleted".
		assertEquals(Arrays.asList("5", "deleted"), driver.spoken());

		pad.findViewById(R.id.phone_dialdlg_dial).performClick();
		// Dial calls whatever the field holds, here the two remaining digits.
		assertEquals("tel:60", shadowOf(phone).getNextStartedActivity().getDataString());
	}

	@Test
	public void callAContactPicksOneAndCallsIt() throws Exception {
		MAPhoneActivity phone = start();
		phone.findViewById(R.id.phone_call_contact_button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(phone).getNextStartedActivityForResult();
		// The picker is asked only for contacts with a phone, through the filter extra.
		assertEquals("phone", pick.intent.getStringExtra("filter"));
		Activity picker = driver.start(pick.intent);
		ListView contacts = ((android.app.ListActivity) picker).getListView();
		// Clicks the first contact, the only one seeded.
		contacts.performItemClick(null, 0, contacts.getAdapter().getItemId(0));
		ScreenDriver.idle(0);
		// Hands the picker's result to the phone screen with the request code it used.
		shadowOf(phone).callOnActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("tel:600111222", shadowOf(phone).getNextStartedActivity().getDataString());
	}
}

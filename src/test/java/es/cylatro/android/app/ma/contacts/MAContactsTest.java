/*
 * Drives the contacts list, its quick menu, the contact editor and the picker under Robolectric
 * with keys, menu choices and clicks, then checks what they show, speak, start and store. setUp
 * calls ContactsTestSupport.setUp, binds speech and braille, and seeds two contacts: one with no
 * phone, and one with a mobile number and a work email whose id is kept in ann. start launches a
 * screen, pumps the main looper until a given view exists and accepts the licence notice. The
 * other helpers move the selection, open the quick menu, click rows and read dialog cursors, and
 * contact re-reads a stored record through the API so the tests can assert on it.
 */
package es.cylatro.android.app.ma.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static es.cylatro.android.app.ma.ScreenDriver.idle;
import static es.cylatro.android.app.ma.ScreenDriver.key;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.Services;
import es.cylatro.android.app.ma.SpokenOutput;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.contactsapi.ContactsTestSupport;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

/** The contacts list, its quick menu, the editor and the picker, started as the app does. */
@RunWith(RobolectricTestRunner.class)
public class MAContactsTest
{
	/**
	 * Collects speech for the whole test and is closed in tearDown; startList and editor call
	 * spoken() and ignore the result, so that later assertions look only at what follows the
	 * launch announcements.
	 */
	private SpokenOutput speech;
	private Application app;
	private MAContactsContactAPI api;
	/**
	 * Id string returned by addContact for the contact with a phone; it is parsed to int for the
	 * API's record calls and compared as a string with the contact_id extras.
	 */
	private String ann;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ContactsTestSupport.setUp();
		Services.bindSpeechAndBraille(app);
		// This contact is added first and without a phone, yet the list sorts it second, so the
		// tests treat row 0 as the ann contact and row 1 as this one.
		ContactsTestSupport.addContact(app, "Bob", "Jones", null, 0);
		ann = ContactsTestSupport.addContact(app, "Ann", "Smith", "600111222", MAContactsPhone.TYPE_MOBILE);
		api = MAContactsContactAPI.getAPI();
		// Gives the ann contact one email so the view, email and email-picker checks each have an
		// address to find.
		api.addEmailRecord(app, "ann@example.com", MAContactsEmail.TYPE_WORK, Integer.parseInt(ann));
		speech = new SpokenOutput();
	}

	@After
	public void tearDown()
	{
		speech.close();
	}

	private List<String> spoken()
	{
		return speech.spoken();
	}

	/** Starts a screen as Android does, waits for its UI and accepts the licence notice. */
	private static <T extends Activity> T start(Class<T> cls, Intent intent, int viewId) throws InterruptedException
	{
		// setup() runs the lifecycle up to resume, but the wanted view may appear only after
		// main-looper work, so the loop idles and sleeps up to 1000 times of 10 ms, about ten
		// seconds, before giving up silently.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		T a = controller.get();
		for (int i = 0; i < 1000 && a.findViewById(viewId) == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The notice is recognised only as a showing latest dialog with a positive button; when
		// there is none, nothing is clicked and the screen is returned as it is.
		Dialog notice = ShadowDialog.getLatestDialog();
		if (notice != null && notice.isShowing() && notice.findViewById(android.R.id.button1) != null)
			notice.findViewById(android.R.id.button1).performClick();
		// Toggling window focus off and then on makes the screen behave as if it had just gained
		// focus after the notice closed; idle(500) lets its reactions run before the caller
		// asserts.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		idle(500);
		return a;
	}

	private MAContactsListActivity startList() throws InterruptedException
	{
		MAContactsListActivity a = start(MAContactsListActivity.class, null, android.R.id.list);
		spoken();
		return a;
	}

	/** Moves down the list to the given row, as the user does with the arrow keys. */
	private static void select(Activity a, int row)
	{
		// Presses DPAD_DOWN row + 1 times, so on a list with no selection row 0 takes one press
		// and row 1 takes two.
		for (int i = 0; i <= row; i++)
			key(a, KeyEvent.KEYCODE_DPAD_DOWN);
	}

	private static List<String> items(Adapter adapter)
	{
		List<String> items = new ArrayList<>();
		// Uses String.valueOf on each item, so the text depends on the items' toString; contact
		// rows read as the first and last name with two spaces between them.
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	/** Opens the quick menu with MENU and chooses an option (0: none); returns the options offered. */
	private static List<String> menu(Activity a, int option)
	{
		// The menu is taken to be the latest dialog after MENU, and the option is found by its
		// text, so option must be one that the menu offers.
		key(a, KeyEvent.KEYCODE_MENU);
		AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
		List<String> options = items(menu.getListView().getAdapter());
		if (option != 0)
			click(menu.getListView(), options.indexOf(a.getString(option)));
		else
			menu.cancel();
		return options;
	}

	private static void click(AdapterView<?> list, int position)
	{
		// Passes a null view and the adapter's id for the position, as a tap does, then idles so
		// the click's effects have run before the caller asserts.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		idle(0);
	}

	/** The text of each detail row of a contacts dialog list: its description and data. */
	private static List<String> details(Dialog dialog)
	{
		List<String> rows = new ArrayList<>();
		// The detail list's adapter returns a Cursor as item 0; each row is read after
		// moveToPosition as column 2 then column 1, giving for example "Mobile 600111222".
		Cursor c = (Cursor) ((ListView) dialog.findViewById(R.id.contacts_ContactDetailList)).getAdapter().getItem(0);
		for (int i = 0; i < c.getCount(); i++)
		{
			c.moveToPosition(i);
			rows.add(c.getString(2) + " " + c.getString(1));
		}
		return rows;
	}

	private static TableRow row(Activity a, int table, int index)
	{
		// Adding 1 skips child 0 of the table, so index 0 is the first detail row; the editor's
		// rows hold the type label in column 0, the field in column 1 and the delete button in
		// column 2.
		return (TableRow) ((TableLayout) a.findViewById(table)).getChildAt(index + 1);
	}

	/** Types into a row's field, as EditContact reads it on Save. */
	private static void type(TableRow row, String text)
	{
		((EditText) row.getChildAt(1)).setText(text);
	}

	/**
	 * Clicks the first child of a section's header row, which adds an empty row to that section.
	 */
	private static void addRow(Activity a, int header)
	{
		((TableRow) a.findViewById(header)).getChildAt(0).performClick();
	}

	private static void save(Activity a)
	{
		// Idles after the click so that saving, the result and any spoken error are done before
		// the test checks them.
		a.findViewById(R.id.contacts_button_savechanges).performClick();
		idle(0);
	}

	private MAContactsEditContactActivity editor(Intent intent) throws InterruptedException
	{
		// The list's intent is only recorded by Robolectric, so the test checks that it targets
		// the editor and then starts the editor itself.
		assertEquals(MAContactsEditContactActivity.class.getName(), intent.getComponent().getClassName());
		MAContactsEditContactActivity e = start(MAContactsEditContactActivity.class, intent, R.id.contacts_button_savechanges);
		spoken();
		return e;
	}

	private MAContactsContact contact(String id)
	{
		// Sets the application's content resolver on the API before each read, so that the fully
		// populated contact comes from the app's provider.
		api.setCr(app, app.getContentResolver());
		return api.getFullyPopulatedContact(id);
	}

	@Test
	public void listShowsContactsByNameAndTypingFiltersIt() throws Exception
	{
		MAContactsListActivity a = startList();
		// Rows are sorted by name: the ann contact comes first although it was added second.
		assertEquals(List.of("Ann  Smith", "Bob  Jones"), items(a.getListAdapter()));
		select(a, 1);
		// The spoken row carries its position as "n of m".
		assertTrue(spoken().contains("Bob  Jones 2 of 2"));

		a.filterText.setText("bo");
		// Filtering finishes asynchronously, so the test waits up to 100 rounds for the expected
		// count, and idle(1000) then lets the delayed announcement be spoken.
		for (int i = 0; i < 100 && a.getListAdapter().getCount() != 1; i++)
		{
			Thread.sleep(10);
			idle(0);
		}
		assertEquals(List.of("Bob  Jones"), items(a.getListAdapter()));
		idle(1000);
		assertTrue(spoken().contains("Bob  Jones 1 of 1"));

		// "zz" matches no contact, so the empty-list notification is spoken instead of a row.
		a.filterText.setText("zz");
		for (int i = 0; i < 100 && a.getListAdapter().getCount() != 0; i++)
		{
			Thread.sleep(10);
			idle(0);
		}
		idle(1000);
		assertTrue(spoken().contains(app.getString(R.string.contacts_nocontacts_notification)));

		// Clearing the filter brings both contacts back in the same order.
		a.filterText.setText("");
		for (int i = 0; i < 100 && a.getListAdapter().getCount() != 2; i++)
		{
			Thread.sleep(10);
			idle(0);
		}
		assertEquals(List.of("Ann  Smith", "Bob  Jones"), items(a.getListAdapter()));
	}

	@Test
	public void viewShowsTheDetailsAndTheMenuCallsTextsAndEmails() throws Exception
	{
		// The address has null fields, and the detail row joins only the ones that are set: "Main
		// St 1 Madrid 28001 Spain".
		api.addAddressRecord(app, new MAContactsAddress(null, "Main St 1", "Madrid", null, "28001", "Spain",
				MAContactsAddress.TYPE_HOME, 0), Integer.parseInt(ann));
		MAContactsListActivity a = startList();
		select(a, 0);
		// Call is offered here because the selected contact has a phone number.
		List<String> options = menu(a, R.string.contacts_view_contact);
		assertTrue(options.contains(app.getString(R.string.contacts_call_contact)));
		Dialog view = ShadowDialog.getLatestDialog();
		assertEquals(List.of("Name Ann Smith", "Mobile 600111222", "Work ann@example.com", "Home Main St 1 Madrid 28001 Spain"),
				details(view));

		// Row 1 of the detail list is the mobile number, and clicking it starts an intent with the
		// tel: URI of that number.
		click((ListView) view.findViewById(R.id.contacts_ContactDetailList), 1);
		assertEquals("tel:600111222", shadowOf(a).getNextStartedActivity().getDataString());
		// The SMS option starts the app's SMS compose screen with the number in the phone_number
		// extra.
		menu(a, R.string.contacts_send_sms);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("es.cylatro.android.app.ma.sms.MASMSComposeDlg", sms.getComponent().getClassName());
		assertEquals("600111222", sms.getStringExtra("phone_number"));
		menu(a, R.string.contacts_email_contact);
		// Email first shows a dialog; its positive button starts an intent that wraps the mail
		// intent in EXTRA_INTENT, with the address in EXTRA_EMAIL.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The second contact has no phone, so Call is left out of the menu while View is still
		// offered.
		select(a, 1);
		options = menu(a, 0);
		assertFalse(options.contains(app.getString(R.string.contacts_call_contact)));
		assertTrue(options.contains(app.getString(R.string.contacts_view_contact)));
	}

	@Test
	public void newContactIsSavedAndListed() throws Exception
	{
		MAContactsListActivity a = startList();
		menu(a, R.string.contacts_new_contact);
		// A new contact starts the editor for a result and passes no contact_id.
		MAContactsEditContactActivity e = editor(shadowOf(a).getNextStartedActivityForResult().intent);
		((EditText) e.findViewById(R.id.contacts_detail_firstname)).setText("Carl");
		// By keys: down from the names to "Add phone number", Enter adds a row; down past its delete button to "Add email"
		for (int i = 0; i < 3; i++)
			key(e, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(spoken().contains(app.getString(R.string.contacts_add_phonenumber)));
		key(e, KeyEvent.KEYCODE_ENTER);
		idle(300);
		// Each digit becomes its key code as KEYCODE_0 plus the digit, so '6' is KEYCODE_0 + 6.
		for (char digit : "600333444".toCharArray())
			key(e, KeyEvent.KEYCODE_0 + digit - '0');
		key(e, KeyEvent.KEYCODE_DPAD_DOWN);
		// After typing, one more DOWN leaves the number field for the new row's delete button in
		// column 2, so a second DOWN is needed to reach Add email.
		assertEquals(row(e, R.id.contacts_TableLayoutPhones, 0).getChildAt(2), e.getWindow().getDecorView().findFocus());
		key(e, KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(spoken().contains(app.getString(R.string.contacts_add_email)));
		key(e, KeyEvent.KEYCODE_ENTER);
		idle(300);
		type(row(e, R.id.contacts_TableLayoutEmail, 0), "carl@example.com");
		save(e);

		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		MAContactsContact c = contact(shadowOf(e).getResultIntent().getStringExtra("contact_id"));
		assertEquals("Carl", c.getFirstName());
		assertEquals("600333444", c.getPhone(0).getNumber());
		// No type was chosen for the new number, so it is stored as TYPE_HOME.
		assertEquals(MAContactsPhone.TYPE_HOME, c.getPhone(0).getType());
		assertEquals("carl@example.com", c.getEmail(0).getAddress());
		// The new contact has no last name, so its row text is trimmed before comparing; it sorts
		// after the two seeded names.
		List<String> names = items(a.getListAdapter());
		assertEquals(3, names.size());
		assertEquals("Carl", names.get(2).trim());
	}

	@Test
	public void editSavesNameAPhoneWithItsTypeAndAnAddress() throws Exception
	{
		MAContactsListActivity a = startList();
		select(a, 0);
		menu(a, R.string.contacts_edit_contact);
		MAContactsEditContactActivity e = editor(shadowOf(a).getNextStartedActivityForResult().intent);
		assertEquals("Smith", ((EditText) e.findViewById(R.id.contacts_detail_lastname)).getText().toString());
		((EditText) e.findViewById(R.id.contacts_detail_lastname)).setText("Brown");

		// The ann contact already has one phone, so the added phone row is index 1.
		addRow(e, R.id.contacts_TableRowPhoneHeader);
		TableRow phone = row(e, R.id.contacts_TableLayoutPhones, 1);
		type(phone, "911222333");
		// Clicking the type label opens a list of types in which position 1 is Work, and the label
		// then shows the chosen type.
		phone.getChildAt(0).performClick();
		click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contacts_NumberList), 1);
		assertEquals(app.getString(R.string.contacts_phonetype_work), ((TextView) phone.getChildAt(0)).getText().toString());

		addRow(e, R.id.contacts_TableRowAddressHeader);
		// The ann contact has no address, so the new address row is index 0; clicking its field
		// opens a dialog whose save writes the joined address back into the field.
		TableRow address = row(e, R.id.contacts_TableLayoutAddresses, 0);
		address.getChildAt(1).performClick();
		Dialog detail = ShadowDialog.getLatestDialog();
		((EditText) detail.findViewById(R.id.contacts_address_street)).setText("High St 2");
		((EditText) detail.findViewById(R.id.contacts_address_city)).setText("Leeds");
		detail.findViewById(R.id.contacts_button_savechanges).performClick();
		assertTrue(((EditText) address.getChildAt(1)).getText().toString().contains("Leeds"));
		save(e);

		// The returned contact_id is the ann contact's own id, so editing updates that contact and
		// creates no new one.
		assertEquals(ann, shadowOf(e).getResultIntent().getStringExtra("contact_id"));
		MAContactsContact c = contact(ann);
		assertEquals("Brown", c.getLastName());
		assertEquals(2, c.getPhoneCount());
		assertEquals("911222333", c.getPhone(1).getNumber());
		assertEquals(MAContactsPhone.TYPE_WORK, c.getPhone(1).getType());
		assertEquals("High St 2", c.getAddresses().get(0).getStreet());
		assertEquals("Leeds", c.getAddresses().get(0).getCity());
	}

	@Test
	public void deleteAsksAndRemovesTheSelectedContact() throws Exception
	{
		MAContactsListActivity a = startList();
		select(a, 0);
		menu(a, R.string.contacts_delete_contact);
		Dialog box = ShadowDialog.getLatestDialog();
		// The negative answer keeps both contacts, and the selection stays on row 0, so the menu
		// can be opened again at once.
		box.findViewById(android.R.id.button2).performClick();
		assertEquals(2, a.getListAdapter().getCount());

		menu(a, R.string.contacts_delete_contact);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals(List.of("Bob  Jones"), items(a.getListAdapter()));
		// Re-reading the deleted contact's id finds no phone numbers.
		assertEquals(0, contact(ann).getPhoneCount());
	}

	@Test
	public void pickerReturnsTheChosenNumberAddressOrContact() throws Exception
	{
		// A second phone for the ann contact; the phone filter lists only contacts that have
		// numbers, so the other contact is absent.
		api.addPhoneRecord(app, "600999888", MAContactsPhone.TYPE_WORK, Integer.parseInt(ann));
		MAContactsPickerActivity p = start(MAContactsPickerActivity.class, new Intent().putExtra("filter", "phone"), android.R.id.list);
		assertEquals(List.of("Ann  Smith"), items(p.getListAdapter()));
		select(p, 0);
		// A contact with several numbers shows a choice dialog, and picking row 1 returns the work
		// number in phone_number.
		key(p, KeyEvent.KEYCODE_DPAD_CENTER);
		Dialog numbers = ShadowDialog.getLatestDialog();
		assertEquals(List.of("Mobile 600111222", "Work 600999888"), details(numbers));
		click((ListView) numbers.findViewById(R.id.contacts_ContactDetailList), 1);
		assertEquals("600999888", shadowOf(p).getResultIntent().getStringExtra("phone_number"));

		// With only one email, the email filter returns it at once without a dialog.
		p = start(MAContactsPickerActivity.class, new Intent().putExtra("filter", "email"), android.R.id.list);
		assertEquals(List.of("Ann  Smith"), items(p.getListAdapter()));
		select(p, 0);
		key(p, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("ann@example.com", shadowOf(p).getResultIntent().getStringExtra("email_address"));

		// An empty filter lists both contacts; row 1 is returned as a contact_id without any
		// phone_number.
		p = start(MAContactsPickerActivity.class, new Intent().putExtra("filter", ""), android.R.id.list);
		select(p, 1);
		key(p, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertFalse(ann.equals(shadowOf(p).getResultIntent().getStringExtra("contact_id")));
		assertNull(shadowOf(p).getResultIntent().getStringExtra("phone_number"));
	}

	@Test
	public void editorRefusesNoNameKeepsTypesAndDeletesRemovedRows() throws Exception
	{
		// Saving a contact that has no name speaks only the error and keeps the editor open.
		MAContactsEditContactActivity e = editor(new Intent().setClass(app, MAContactsEditContactActivity.class));
		save(e);
		assertEquals(List.of(app.getString(R.string.contacts_error_no_name)), spoken());
		assertFalse(e.isFinishing());

		// The ann contact now has a mobile and then a fax-work phone, and a work and then a mobile
		// email.
		api.addPhoneRecord(app, "600999888", MAContactsPhone.TYPE_FAX_WORK, Integer.parseInt(ann));
		api.addEmailRecord(app, "ann@home.com", MAContactsEmail.TYPE_MOBILE, Integer.parseInt(ann));
		e = editor(new Intent().setClass(app, MAContactsEditContactActivity.class).putExtra("contact_id", ann));
		assertEquals(app.getString(R.string.contacts_phonetype_fax_work),
				((TextView) row(e, R.id.contacts_TableLayoutPhones, 1).getChildAt(0)).getText().toString());
		// Deleting row 0 in both sections moves the remaining rows up, so the phone row typed into
		// below is the former fax-work row.
		row(e, R.id.contacts_TableLayoutPhones, 0).getChildAt(2).performClick();
		row(e, R.id.contacts_TableLayoutEmail, 0).getChildAt(2).performClick();
		type(row(e, R.id.contacts_TableLayoutPhones, 0), "600999000");
		save(e);

		MAContactsContact c = contact(ann);
		assertEquals(1, c.getPhoneCount());
		assertEquals("600999000", c.getPhone(0).getNumber());
		// Retyping the number keeps the row's FAX_WORK type, and the remaining email keeps
		// TYPE_MOBILE.
		assertEquals(MAContactsPhone.TYPE_FAX_WORK, c.getPhone(0).getType());
		assertEquals(1, c.getEmailCount());
		assertEquals("ann@home.com", c.getEmail(0).getAddress());
		assertEquals(MAContactsEmail.TYPE_MOBILE, c.getEmail(0).getType());
	}
}

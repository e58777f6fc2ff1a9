/*
 * Drives the SMS screens through ScreenDriver against messages seeded into the SMS content
 * provider, and checks what the lists show, what is spoken, what reaches the radio and what ends
 * up stored. Every test starts from the three messages of setUp: two exchanged with a saved
 * contact at 600111222, shown by caller id, and one sent to the unknown 600333444. The radio is
 * the ShadowSmsManager, which only records sends, so tests fire the recorded sent PendingIntents
 * themselves through report, and the app stores a sent message when that report arrives. The
 * stored helper reads the provider back so assertions see the rows and not just the screen.
 */
package es.cylatro.android.app.ma.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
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
import org.robolectric.shadows.ShadowSmsManager;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.lib.contactsapi.ContactsTestSupport;
import es.cylatro.android.lib.contactsapi.MACallerId;

/** Conversations, a thread, reply, compose, delete, forward, call and add the sender. */
@RunWith(RobolectricTestRunner.class)
public class MASMSActivityTest {
	/**
	 * Root of all boxes, so stored sees every message and narrows to one box by its selection,
	 * where the provider's type 2 means sent.
	 */
	private static final Uri SMS = Uri.parse("content://sms/");
	private ScreenDriver driver;
	/**
	 * The caller-id text the app itself builds for the contact's number, so the list assertions
	 * don't depend on its format.
	 */
	private String ana;

	@Before
	public void setUp() {
		driver = new ScreenDriver();
		// The contact must exist before the caller id is built, or the id would resolve to the
		// bare number.
		ContactsTestSupport.addContact(driver.app, "Ana", "Lopez", "600111222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		ana = MACallerId.create(driver.app).buildCallerIdString("600111222");
		// Dates are spaced one hour apart: Yes is 3 hours old, Are you coming? 2 hours and Hello 1
		// hour, so the 600333444 conversation is the newest and sits at list position 0, and the
		// contact's conversation at position 1.
		long now = System.currentTimeMillis();
		message("sent", "600111222", "Yes", now - 3 * 3600000);
		message("inbox", "600111222", "Are you coming?", now - 2 * 3600000);
		message("sent", "600333444", "Hello", now - 3600000);
	}

	@After
	public void tearDown() {
		driver.close();
	}

	private void message(String box, String address, String body, long date) {
		ContentValues row = new ContentValues();
		row.put("address", address);
		row.put("body", body);
		row.put("date", date);
		// Inbox rows get protocol 0 and no read flag, so they count as unread; rows of every other
		// box are marked read.
		if (box.equals("inbox"))
			row.put("protocol", 0);
		else
			row.put("read", 1);
		driver.app.getContentResolver().insert(Uri.parse("content://sms/" + box), row);
	}

	/** The stored messages, "address: body" (read or unread) newest first, of one box or all. */
	private List<String> stored(String selection) {
		List<String> rows = new ArrayList<>();
		Cursor c = driver.app.getContentResolver().query(SMS, null, selection, null, null);
		// Each row reads as "address: body", with " (unread)" appended when read isn't 1.
		while (c.moveToNext())
			rows.add(c.getString(c.getColumnIndexOrThrow("address")) + ": " + c.getString(c.getColumnIndexOrThrow("body"))
					+ (c.getInt(c.getColumnIndexOrThrow("read")) == 1 ? "" : " (unread)"));
		c.close();
		return rows;
	}

	private MASMSActivity startList() throws Exception {
		MASMSActivity list = driver.start(MASMSActivity.class, new Intent());
		// Returns only once the adapter holds both conversations (the contact's two messages group
		// into one), so no test works on a half-filled list.
		ScreenDriver.waitFor(() -> list.getListAdapter().getCount() == 2);
		return list;
	}

	/** Opens the conversation at a position of the list as Enter on it does. */
	private MASMSConversationActivity open(MASMSActivity list, int position) throws Exception {
		ScreenDriver.select(list, position);
		ScreenDriver.key(list, KeyEvent.KEYCODE_ENTER);
		// The Enter key starts the conversation for a result, but the shadow only records that
		// intent, so the helper launches it itself.
		return (MASMSConversationActivity) driver.start(shadowOf(list).getNextStartedActivityForResult().intent);
	}

	private String string(int id) {
		return driver.app.getString(id);
	}

	/** The radio reports a sent part of the last text or multipart send to each recipient. */
	private void report(PendingIntent sent, int result, int times) throws Exception {
		// Fires the same sent intent once per reported part; a reply to one recipient is reported
		// twice in the reply test to show a repeated report stores nothing more.
		for (int i = 0; i < times; i++)
			sent.send(driver.app, result, null);
		// Runs the queued main-looper work so the app's sent receiver has handled every report
		// before the caller asserts.
		ScreenDriver.idle(0);
	}

	private static ShadowSmsManager radio() {
		return shadowOf(SmsManager.getDefault());
	}

	@Test
	public void conversationsNewestFirstAndOpeningOneListsItsMessagesAndMarksItRead() throws Exception {
		MASMSActivity list = startList();
		// The newest conversation comes first: an unknown number shows as its digits with its
		// message count and latest body, joined by the items' separator character.
		assertEquals("600333444\ufffd. 1 message\ufffd. Hello", list.getListAdapter().getItem(0).toString());
		// The contact's conversation carries the Unread prefix because its inbox message was
		// seeded unread.
		assertEquals("Unread\ufffd. " + ana + "\ufffd. 2 messages\ufffd. Are you coming?", list.getListAdapter().getItem(1).toString());

		MASMSConversationActivity thread = open(list, 1);
		assertTrue(driver.spoken().contains(string(R.string.sms_activity_name_conversation)));
		assertEquals(2, thread.getListAdapter().getCount());
		// The thread lists its messages newest first, and the user's own messages begin with "Me".
		assertTrue(thread.getListAdapter().getItem(0).toString().startsWith("Are you coming?\ufffd. "));
		assertTrue(thread.getListAdapter().getItem(1).toString().startsWith("Me\ufffd. Yes\ufffd. "));
		// No row carries " (unread)" any more, so opening the conversation marked its inbox
		// message read.
		assertEquals(Arrays.asList("600333444: Hello", "600111222: Are you coming?", "600111222: Yes"), stored(null));
	}

	@Test
	public void replySendsAndStoresTheMessageOnceOnTheSentReport() throws Exception {
		MASMSConversationActivity thread = open(startList(), 1);
		EditText text = (EditText) thread.findViewById(R.id.sms_MsgText);
		text.setText("On my way");
		thread.findViewById(R.id.sms_SendBtn).performClick();
		ScreenDriver.idle(0);
		assertTrue(driver.spoken().contains(string(R.string.sms_message_sending)));
		assertEquals("600111222", radio().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("On my way", radio().getLastSentTextMessageParams().getText());
		// Two OK reports for a single-part text; the assertions below expect exactly one stored
		// copy.
		report(radio().getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK, 2);
		assertTrue(driver.spoken().contains(string(R.string.sms_message_sent)));
		assertEquals("600111222: On my way", stored("type = 2").get(0));
		// The conversation picked up the stored reply without being reopened: 2 seeded messages
		// plus 1.
		assertEquals(3, thread.getListAdapter().getCount());

		text.setText("Late");
		thread.findViewById(R.id.sms_SendBtn).performClick();
		// A failed report speaks the error and stores nothing, so the contact still has 2 sent
		// rows, Yes and On my way.
		report(radio().getLastSentTextMessageParams().getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE, 1);
		assertTrue(driver.spoken().contains(string(R.string.sms_unable_to_send)));
		assertEquals(2, stored("type = 2 AND address = '600111222'").size());
	}

	@Test
	public void composeToANumberAndAPickedContactSendsTheLongTextToBothAndStoresItOnce() throws Exception {
		MASMSActivity list = startList();
		list.findViewById(R.id.sms_new_message_btn).performClick();
		MASMSComposeDlg compose = (MASMSComposeDlg) driver.start(shadowOf(list).getNextStartedActivity());
		EditText to = (EditText) compose.findViewById(R.id.sms_entry);
		to.setText("600444555");
		compose.findViewById(R.id.sms_SelectFromContacts).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
		assertEquals("phone", pick.intent.getStringExtra("filter"));
		// The picker is launched by hand from the recorded intent, and its result is handed back
		// to the compose dialog below, since the shadow delivers neither.
		ListActivity picker = (ListActivity) driver.start(pick.intent);
		ListView contacts = picker.getListView();
		contacts.performItemClick(null, 0, contacts.getAdapter().getItemId(0));
		shadowOf(compose).callOnActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// A picked number is appended to the typed one with ';' between them.
		assertEquals("600444555;600111222", to.getText().toString());

		StringBuilder body = new StringBuilder();
		// "word 0 " to "word 9 " are 7 characters each and "word 10 " to "word 39 " 8 each, 310
		// characters in all, too long for one SMS, so the radio splits it into 3 parts.
		for (int i = 0; i < 40; i++)
			body.append("word ").append(i).append(' ');
		((EditText) compose.findViewById(R.id.sms_message)).setText(body);
		// Discards what was spoken so far, so the next read holds only the confirmation.
		driver.spoken();
		compose.findViewById(R.id.sms_SendBtn).performClick();
		ScreenDriver.idle(0);
		// A multipart send is confirmed first, and the prompt starts with the part count, 3.
		assertTrue(driver.spoken().contains("3 " + string(R.string.sms_confirm_multismssending)));
		ScreenDriver.answer(android.R.id.button1);
		ShadowSmsManager.TextMultipartParams last = radio().getLastSentMultipartTextMessageParams();
		// Recipients are sent to in order, so the last recorded send is to the picked contact.
		assertEquals("600111222", last.getDestinationAddress());
		assertEquals(3, last.getParts().size());
		// 3 parts for each of 2 recipients make 6 reports, yet only one row per recipient is
		// stored.
		report(last.getSentIntents().get(0), Activity.RESULT_OK, 6);
		// The last-minute date window leaves the seeded messages out, and sorting removes any
		// dependence on the order of storing.
		List<String> sent = stored("type = 2 AND date > " + (System.currentTimeMillis() - 60000));
		java.util.Collections.sort(sent);
		assertEquals(Arrays.asList("600111222: " + body, "600444555: " + body), sent);
		assertTrue(compose.isFinishing());
	}

	@Test
	public void deleteMessageForwardCallAddSenderAndDeleteConversation() throws Exception {
		MASMSActivity list = startList();
		ScreenDriver.select(list, 0);
		// Position 0 is the unknown 600333444, the only one offered for a new contact, and its
		// number goes to the editor as the phone_number extra.
		ScreenDriver.choose(list, string(R.string.sms_command_add_to_new_contact));
		Intent editor = shadowOf(list).getNextStartedActivity();
		assertEquals("es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity", editor.getComponent().getClassName());
		assertEquals("600333444", editor.getStringExtra("phone_number"));

		MASMSConversationActivity thread = open(list, 1);
		// Position 0 of the thread is its newest message, Are you coming?, and it is deleted only
		// after the positive answer.
		ScreenDriver.select(thread, 0);
		ScreenDriver.choose(thread, string(R.string.sms_deletemsg));
		ScreenDriver.answer(android.R.id.button1);
		assertEquals(Arrays.asList("600333444: Hello", "600111222: Yes"), stored(null));
		assertEquals(1, thread.getListAdapter().getCount());
		ScreenDriver.choose(thread, string(R.string.sms_command_call_contact));
		assertEquals("tel:600111222", shadowOf(thread).getNextStartedActivity().getDataString());
		// Forward opens the compose dialog with the selected message's body and closes the thread.
		ScreenDriver.choose(thread, string(R.string.sms_forwardmsg));
		Intent forward = shadowOf(thread).getNextStartedActivity();
		assertEquals(MASMSComposeDlg.class.getName(), forward.getComponent().getClassName());
		assertEquals("Yes", forward.getStringExtra("body"));
		assertTrue(thread.isFinishing());

		// The list's selection is still position 1 from open, so this deletes the contact's whole
		// conversation.
		ScreenDriver.choose(list, string(R.string.sms_command_delete_conversation));
		ScreenDriver.answer(android.R.id.button1);
		ScreenDriver.waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals(Arrays.asList("600333444: Hello"), stored(null));
		// A new inbox message from the deleted contact brings its conversation back, so the list
		// follows changes to the provider.
		message("inbox", "600111222", "Back", System.currentTimeMillis());
		ScreenDriver.waitFor(() -> list.getListAdapter().getCount() == 2);
	}
}

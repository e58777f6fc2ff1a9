/*
 * Runs the email screen against a GreenMail server started for each test on free loopback ports
 * with SMTPS and IMAPS. System properties and the shared preferences account point the app at that
 * server. What the app speaks is read by redirecting System.out and keeping the lines that start
 * with "[speech] ". A test sends messages with GMailSender, starts the screen, and drives it with
 * keys and the quick menu. waitFor runs the main looper until a condition holds. Results are
 * checked in the list texts and in the server's folders, read through a separate IMAPS session.
 * setUp must set the properties and preferences before start(), and tearDown restores stdout and
 * stops the server.
 */
package es.cylatro.android.app.ma.email;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.app.ma.Services;
import es.cylatro.android.app.ma.contacts.MAContactsPickerActivity;
import es.cylatro.android.lib.accessibility.activity.AccessibleDefaultPreferences;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

/** The email screens against GreenMail on loopback (Conscrypt off: GreenMail's SSL runs on the JDK's). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MAEmailActivityTest
{
	/**
	 * The account created on GreenMail and put in the preferences. The same string is used as
	 * address and login.
	 */
	static final String USER = "user@localhost";
	static final String PASSWORD = "secret";

	/**
	 * Receives System.out during a test for spoken() to parse. out.reset() before a step limits
	 * later checks to what that step said.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Kept so tearDown can restore the real stdout.
	 */
	private final PrintStream stdout = System.out;
	private Application app;
	private GreenMail greenMail;
	private ActivityController<MAEmailActivity> controller;
	private MAEmailActivity activity;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// GreenMail on free loopback ports, IMAPS and SMTPS with its own certificate
		greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.IMAPS.dynamicPort() });
		greenMail.start();
		// setUser takes the address, the login and the password.
		greenMail.setUser(USER, USER, PASSWORD);
		// The app reads the server hosts and ports from these properties. The sending-failure test
		// overrides the SMTP port.
		System.setProperty("ma.email.imap.host", "localhost");
		System.setProperty("ma.email.imap.port", "" + greenMail.getImaps().getPort());
		System.setProperty("ma.email.smtp.host", "localhost");
		System.setProperty("ma.email.smtp.port", "" + greenMail.getSmtps().getPort());
		// Accepts any host's certificate for IMAPS and SMTPS, so GreenMail's own certificate is
		// accepted.
		System.setProperty("mail.imaps.ssl.trust", "*");
		System.setProperty("mail.smtps.ssl.trust", "*");
		Services.bindSpeechAndBraille(app);
		// Autoflush is on, so each printed line reaches out as soon as it is printed.
		System.setOut(new PrintStream(out, true));
		// A group size of "2" makes a folder show two messages, then a "get more" item.
		AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit()
			.putString("emailprefs_gmail_account_name", USER)
			.putString("emailprefs_gmail_account_password", PASSWORD)
			.putString("emailprefs_message_group_size", "2").commit();
	}

	@After
	public void tearDown()
	{
		System.setOut(stdout);
		greenMail.stop();
	}

	List<String> spoken()
	{
		List<String> lines = new ArrayList<String>();
		// substring(9) drops the nine-character "[speech] " prefix, so "[speech] INBOX" becomes
		// "INBOX".
		for(String line : out.toString().split("\n"))
			if(line.startsWith("[speech] "))
				lines.add(line.substring(9));
		return lines;
	}

	static void idle()
	{
		ScreenDriver.idle(10);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Up to 1000 tries with 10 ms sleeps and idles between them. The final assert makes a
		// timeout fail the test instead of passing silently.
		for(int i = 0; i < 1000 && !condition.call(); i++)
		{
			idle();
			Thread.sleep(10);
		}
		idle();
		assertTrue(condition.call());
	}

	void key(int keyCode)
	{
		ScreenDriver.key(activity, keyCode, 10);
	}

	/** Chooses an option of the screen's quick menu (MENU) by its text. */
	void menu(String option)
	{
		key(KeyEvent.KEYCODE_MENU);
		AccessibleOptionsMenu menu = (AccessibleOptionsMenu)ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int position = 0;
		// Walks the menu items until one's text equals the option, then clicks it using the
		// position as its id.
		while(!items.getItem(position).toString().equals(option))
			position++;
		menu.getListView().performItemClick(null, position, position);
		idle();
	}

	/** Moves the list's selection to the item and presses Enter on it. */
	void open(int position)
	{
		// Moves are relative to the current selection. With no selection the position is -1, so
		// open(0) still presses DOWN once before Enter.
		while(list().getSelectedItemPosition() < position)
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		while(list().getSelectedItemPosition() > position)
			key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	AccessibleListView list()
	{
		return (AccessibleListView)activity.getListView();
	}

	List<String> items()
	{
		ListAdapter adapter = list().getAdapter();
		List<String> items = new ArrayList<String>();
		for(int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i).toString());
		return items;
	}

	void send(String subject) throws Exception
	{
		// From friend@localhost to the account. The body is the subject followed by " body", so
		// "Third" gives "Third body".
		new GMailSender(USER, PASSWORD).sendMail(subject, subject + " body", "friend@localhost", USER, "", "");
	}

	void start() throws Exception
	{
		// Remembered so that a licence dialog is clicked only when this start showed a new one; a
		// second start in the same test may show none.
		Dialog before = ShadowDialog.getLatestDialog();
		controller = Robolectric.buildActivity(MAEmailActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.email_title_text) != null);
		Dialog licence = ShadowDialog.getLatestDialog();
		if(licence != before && licence.isShowing())
			licence.findViewById(android.R.id.button1).performClick();
		idle();
	}

	/** The last dialog of the class shown (progress dialogs come and go between). */
	static <T extends Dialog> T dialog(Class<T> cls)
	{
		// Searches from the newest shown dialog back, skipping the progress dialogs shown since.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for(int i = shown.size() - 1; ; i--)
			if(cls.isInstance(shown.get(i)))
				return cls.cast(shown.get(i));
	}

	/** Opens the message and waits until it is shown (the progress dialog goes when it is marked read). */
	MAEmailViewDialog read(int position) throws Exception
	{
		open(position);
		MAEmailViewDialog view = dialog(MAEmailViewDialog.class);
		ShadowWebView page = shadowOf((WebView)view.findViewById(R.id.email_view_webview));
		// The message is shown once the WebView has page data and the progress dialog's static
		// field is null again.
		waitFor(() -> page.getLastLoadData() != null && MAEmailActivity.MAProgressDialog.dialog == null);
		return view;
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	/** Messages the server holds in a folder of the account. */
	static List<Message> server(String folder) throws Exception
	{
		// System properties are the defaults, so the trust settings from setUp apply to this
		// session too.
		Properties props = new Properties(System.getProperties());
		props.setProperty("mail.imaps.ssl.protocols", "TLSv1.2");
		Store store = Session.getInstance(props).getStore("imaps");
		store.connect("localhost", Integer.parseInt(System.getProperty("ma.email.imap.port")), USER, PASSWORD);
		Folder f = store.getFolder(folder);
		// An absent folder gives an empty list, so polling Drafts does not fail before the first
		// draft exists.
		if(!f.exists())
			return new ArrayList<Message>();
		// Read-only, so reading does not change the SEEN flags. Messages come in arrival order, so
		// get(1) is the second one sent.
		f.open(Folder.READ_ONLY);
		return Arrays.asList(f.getMessages());
	}

	@Test
	public void readsTheInboxAndRepliesToAMessage() throws Exception
	{
		send("First");
		send("Second");
		send("Third");
		start();
		waitFor(() -> items().size() == 1);
		// The folder item gives its unread count and its total.
		assertEquals("INBOX, 3 unread of 3", items().get(0));

		// Newest first in groups of two, then "get more" brings the rest
		open(0);
		// Three items: Third and Second, then "get more".
		waitFor(() -> items().size() == 3);
		assertEquals("INBOX", ((TextView)activity.findViewById(R.id.email_title_text)).getText().toString());
		assertTrue(items().get(0).startsWith("unread, Third, "));
		assertEquals(app.getString(R.string.email_get_more_messages), items().get(2));
		open(2);
		// After "get more", First is shown as well, and no "get more" item is left.
		waitFor(() -> items().size() == 3 && items().get(2).contains("First"));

		// Reading marks it read
		MAEmailViewDialog view = read(0);
		assertTrue(view.currentMessage.isSet(Flags.Flag.SEEN));
		assertTrue(shadowOf((WebView)view.findViewById(R.id.email_view_webview)).getLastLoadData().data.contains("Third body"));

		// Reply: the editor is filled from the message; sending reaches the server
		view.findViewById(R.id.email_view_reply_button).performClick();
		idle();
		MAEmailEditDialog edit = dialog(MAEmailEditDialog.class);
		assertEquals("friend@localhost", text(edit, R.id.email_edit_to));
		assertEquals("Re: Third", text(edit, R.id.email_edit_subject));
		((EditText)edit.findViewById(R.id.email_edit_body)).setText("Thanks");
		edit.findViewById(R.id.email_edit_send_button).performClick();
		// Four messages: the three sent plus the reply.
		waitFor(() -> greenMail.getReceivedMessages().length == 4);
		assertEquals("Re: Third", greenMail.getReceivedMessages()[3].getSubject());
		waitFor(() -> spoken().contains(app.getString(R.string.email_sent)));

		// Back to the folders, with the counts of the server
		key(KeyEvent.KEYCODE_BACK);
		// Third was read, so the server now reports 2 of the 3 unread.
		waitFor(() -> items().equals(Arrays.asList("INBOX, 2 unread of 3")));
	}

	@Test
	public void newMessageAtTheNextCheckKeepsTheNextGroup() throws Exception
	{
		send("First");
		send("Second");
		send("Third");
		start();
		waitFor(() -> items().size() == 1);
		open(0);
		// Third and Second, then "get more".
		waitFor(() -> items().size() == 3);
		send("Fourth");
		// The store asks the server at most once a second
		Thread.sleep(1100);
		out.reset();
		menu(app.getString(R.string.email_command_refresh));
		// Fourth is added on top and "get more" stays fourth. Opening it then brings First, so the
		// group boundary did not shift.
		waitFor(() -> items().size() == 4);
		assertTrue(items().get(0).startsWith("unread, Fourth, "));
		waitFor(() -> spoken().toString().contains("unread, Fourth, "));
		open(3);
		waitFor(() -> items().size() == 4 && items().get(3).contains("First"));
	}

	@Test
	public void marksAndDeletes() throws Exception
	{
		send("First");
		send("Second");
		start();
		waitFor(() -> items().size() == 1);
		open(0);
		waitFor(() -> items().size() == 2);
		// The commands act on the top row, Second, which is the second message on the server,
		// hence get(1).
		key(KeyEvent.KEYCODE_DPAD_UP);
		menu(app.getString(R.string.email_command_mark_as) + " " + app.getString(R.string.email_read));
		assertTrue(server("INBOX").get(1).isSet(Flags.Flag.SEEN));
		// Once read, the row loses its "unread, " prefix.
		assertTrue(items().get(0).startsWith("Second, "));
		menu(app.getString(R.string.email_command_mark_as) + " " + app.getString(R.string.email_unread));
		assertFalse(server("INBOX").get(1).isSet(Flags.Flag.SEEN));

		// In the message, mark as unread undoes the reading
		MAEmailViewDialog view = read(0);
		// Inside the message, mark as unread reverses the read flag that opening set.
		view.onQuickMenuOptionSelected(MAEmailActivity.COMMAND_MARK_AS);
		assertFalse(server("INBOX").get(1).isSet(Flags.Flag.SEEN));
		view.cancel();
		idle();

		// Delete flags it; leaving the folder removes it from the server
		menu(app.getString(R.string.email_command_delete_email));
		// The deleted message leaves the list, and only First remains.
		assertEquals(1, items().size());
		assertTrue(items().get(0).contains("First"));
		key(KeyEvent.KEYCODE_BACK);
		// Leaving the folder removes it from the server, which then holds one message.
		waitFor(() -> items().equals(Arrays.asList("INBOX, 1 unread of 1")));
		assertEquals(1, server("INBOX").size());
	}

	@Test
	public void repliesToTheMessageReachedWithNext() throws Exception
	{
		send("First");
		send("Second");
		start();
		waitFor(() -> items().size() == 1);
		open(0);
		waitFor(() -> items().size() == 2);
		// Next replaces the shown message in the same dialog. The reply then uses First, the
		// message shown, not Second, the one opened.
		read(0).findViewById(R.id.email_view_next_button).performClick();
		idle();
		MAEmailViewDialog view = dialog(MAEmailViewDialog.class);
		waitFor(() -> MAEmailActivity.MAProgressDialog.dialog == null);
		assertEquals("First", view.currentMessage.getSubject());
		view.findViewById(R.id.email_view_reply_button).performClick();
		idle();
		assertEquals("Re: First", text(dialog(MAEmailEditDialog.class), R.id.email_edit_subject));
	}

	@Test
	public void replyAllAndPickedRecipientSavedAsDraft() throws Exception
	{
		// "other@localhost" is copied, so reply all has to fill Cc.
		new GMailSender(USER, PASSWORD).sendMail("Plan", "Plan body", "friend@localhost", USER, "other@localhost", "");
		start();
		waitFor(() -> items().size() == 1);
		open(0);
		waitFor(() -> items().size() == 1 && items().get(0).contains("Plan"));
		MAEmailViewDialog view = read(0);
		view.findViewById(R.id.email_view_reply_all_button).performClick();
		idle();
		MAEmailEditDialog edit = dialog(MAEmailEditDialog.class);
		assertEquals("friend@localhost", text(edit, R.id.email_edit_to));
		assertEquals("other@localhost", text(edit, R.id.email_edit_cc));

		// A recipient picked from the contacts is added to To; a contact without one adds nothing
		edit.findViewById(R.id.email_edit_add_recipient_button).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(new ComponentName(app, MAContactsPickerActivity.class), picker.getComponent());
		// A result without "email_address" leaves To unchanged.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
		assertEquals("friend@localhost", text(edit, R.id.email_edit_to));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("email_address", "third@localhost"));
		// A picked address is appended to To after a comma.
		assertEquals("friend@localhost,third@localhost", text(edit, R.id.email_edit_to));

		edit.findViewById(R.id.email_edit_save_as_draft_button).performClick();
		waitFor(() -> server("Drafts").size() == 1);
		Message draft = server("Drafts").get(0);
		assertTrue(draft.isSet(Flags.Flag.DRAFT));
		assertEquals("Re: Plan", draft.getSubject());
		// Two To recipients: friend and the picked third address.
		assertEquals(2, draft.getRecipients(Message.RecipientType.TO).length);
		assertEquals("other@localhost", draft.getRecipients(Message.RecipientType.CC)[0].toString());
	}

	@Test
	public void failedSendingWrongPasswordAndNoServerAreSpoken() throws Exception
	{
		// No SMTP server: the message is not sent, and the user hears so
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("ma.email.smtp.port", "" + closed.getLocalPort());
		closed.close();
		start();
		waitFor(() -> items().size() == 1);
		out.reset();
		menu(app.getString(R.string.email_command_new_email));
		MAEmailEditDialog edit = dialog(MAEmailEditDialog.class);
		// The editor opens on To, which is spoken, and so is a letter typed in it
		assertTrue(spoken().contains(app.getString(R.string.email_to)));
		edit.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
		edit.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F));
		idle();
		assertEquals("f", text(edit, R.id.email_edit_to));
		assertEquals("f", spoken().get(spoken().size() - 1));
		((EditText)edit.findViewById(R.id.email_edit_to)).setText("friend@localhost");
		edit.findViewById(R.id.email_edit_send_button).performClick();
		waitFor(() -> spoken().contains(app.getString(R.string.email_connection_error_1)));
		assertFalse(spoken().contains(app.getString(R.string.email_sent)));

		// On a failed login the folder list shows both error strings as one item and speaks it
		// with its position, "1 of 1".
		String error = app.getString(R.string.email_connection_error_1) + ", " + app.getString(R.string.email_connection_error_2);
		AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit().putString("emailprefs_gmail_account_password", "wrong").commit();
		out.reset();
		start();
		waitFor(() -> items().size() == 1);
		assertEquals(error, items().get(0));
		assertTrue(spoken().contains(error + " 1 of 1"));

		// The right password, put in the email settings, connects when the screen is back
		menu(app.getString(R.string.access_quickmenu_settings));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings screen opens on the email preferences page.
		assertEquals(R.xml.email_preferences, intent.getIntArrayExtra("pref_pages")[0]);
		AccessibleDefaultPreferences settings = Robolectric.buildActivity(AccessibleDefaultPreferences.class, intent).setup().get();
		waitFor(() -> settings.findPreference("emailprefs_gmail_account_password") != null);
		((EditTextPreference)settings.findPreference("emailprefs_gmail_account_password")).setText(PASSWORD);
		// Pausing and resuming the screen makes it connect again with the saved password.
		controller.pause().resume();
		waitFor(() -> items().size() == 1 && items().get(0).startsWith("INBOX"));
		// Listed once: nothing more comes when the loading is over
		waitFor(() -> MAEmailActivity.MAProgressDialog.dialog == null);
		Thread.sleep(1000);
		idle();
		// No message reached this server, because the send failed, so the inbox is empty.
		assertEquals(Arrays.asList("INBOX, 0 unread of 0"), items());

		// With the server stopped, the next start shows the same connection error.
		greenMail.stop();
		start();
		waitFor(() -> items().size() == 1);
		assertEquals(error, items().get(0));
	}
}

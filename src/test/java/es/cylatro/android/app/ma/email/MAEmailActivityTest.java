package es.cylatro.android.app.ma.email;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.app.ma.Services;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

/** Job 18: the email screens against GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MAEmailActivityTest
{
	static final String USER = EmailServerTest.USER;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private Application app;
	private GreenMail greenMail;
	private MAEmailActivity activity;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		greenMail = EmailServerTest.startServer();
		Services.bindSpeechAndBraille(app);
		System.setOut(new PrintStream(out, true));
		AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit()
			.putString("emailprefs_gmail_account_name", USER)
			.putString("emailprefs_gmail_account_password", EmailServerTest.PASSWORD)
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
		for(String line : out.toString().split("\n"))
			if(line.startsWith("[speech] "))
				lines.add(line.substring(9));
		return lines;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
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
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** Chooses an option of the screen's quick menu (MENU) by its text. */
	void menu(String option)
	{
		key(KeyEvent.KEYCODE_MENU);
		AccessibleOptionsMenu menu = (AccessibleOptionsMenu)ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		int position = 0;
		while(!items.getItem(position).toString().equals(option))
			position++;
		menu.getListView().performItemClick(null, position, position);
		idle();
	}

	/** Moves the list's selection to the item and presses Enter on it. */
	void open(int position)
	{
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
		new GMailSender(USER, EmailServerTest.PASSWORD).sendMail(subject, subject + " body", "friend@localhost", USER, "", "");
	}

	void start() throws Exception
	{
		Dialog before = ShadowDialog.getLatestDialog();
		activity = Robolectric.buildActivity(MAEmailActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.email_title_text) != null);
		Dialog licence = ShadowDialog.getLatestDialog();
		if(licence != before && licence.isShowing())
			licence.findViewById(android.R.id.button1).performClick();
		idle();
	}

	/** The last dialog of the class shown (progress dialogs come and go between). */
	static <T extends Dialog> T dialog(Class<T> cls)
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for(int i = shown.size() - 1; ; i--)
			if(cls.isInstance(shown.get(i)))
				return cls.cast(shown.get(i));
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	/** Messages the server holds in a folder of the account. */
	static List<Message> server(String folder) throws Exception
	{
		Store store = Session.getInstance(System.getProperties()).getStore("imaps");
		store.connect("localhost", Integer.parseInt(System.getProperty("ma.email.imap.port")), USER, EmailServerTest.PASSWORD);
		Folder f = store.getFolder(folder);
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
		assertEquals("INBOX, 3 unread of 3", items().get(0));

		// Newest first in groups of two, then "get more" brings the rest
		open(0);
		waitFor(() -> items().size() == 3);
		assertEquals("INBOX", ((TextView)activity.findViewById(R.id.email_title_text)).getText().toString());
		assertTrue(items().get(0).startsWith("unread, Third, "));
		assertEquals(app.getString(R.string.email_get_more_messages), items().get(2));
		open(2);
		waitFor(() -> items().size() == 3 && items().get(2).contains("First"));

		// Reading marks it read
		open(0);
		MAEmailViewDialog view = dialog(MAEmailViewDialog.class);
		waitFor(() -> view.currentMessage.isSet(Flags.Flag.SEEN));
		String page = shadowOf((android.webkit.WebView)view.findViewById(R.id.email_view_webview)).getLastLoadData().data;
		assertTrue(page, page.contains("Third body"));

		// Reply: the editor is filled from the message; sending reaches the server
		view.findViewById(R.id.email_view_reply_button).performClick();
		idle();
		MAEmailEditDialog edit = dialog(MAEmailEditDialog.class);
		assertEquals("friend@localhost", text(edit, R.id.email_edit_to));
		assertEquals("Re: Third", text(edit, R.id.email_edit_subject));
		((EditText)edit.findViewById(R.id.email_edit_body)).setText("Thanks");
		edit.findViewById(R.id.email_edit_send_button).performClick();
		waitFor(() -> greenMail.getReceivedMessages().length == 4);
		assertEquals("Re: Third", greenMail.getReceivedMessages()[3].getSubject());
		waitFor(() -> spoken().contains(app.getString(R.string.email_sent)));

		// Back to the folders, with the counts of the server
		key(KeyEvent.KEYCODE_BACK);
		waitFor(() -> items().equals(Arrays.asList("INBOX, 2 unread of 3")));
	}
}

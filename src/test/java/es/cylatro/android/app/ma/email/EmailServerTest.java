package es.cylatro.android.app.ma.email;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.event.ConnectionAdapter;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** IMAPClient and GMailSender against GreenMail (IMAPS and SMTPS on loopback). */
public class EmailServerTest
{
	static final String USER = "user@localhost";
	static final String PASSWORD = "secret";

	GreenMail greenMail;

	/** Starts GreenMail on free ports and points the email classes at it. */
	public static GreenMail startServer()
	{
		GreenMail server = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.IMAPS.dynamicPort() });
		server.start();
		server.setUser(USER, USER, PASSWORD);
		System.setProperty("ma.email.imap.host", "localhost");
		System.setProperty("ma.email.imap.port", "" + server.getImaps().getPort());
		System.setProperty("ma.email.smtp.host", "localhost");
		System.setProperty("ma.email.smtp.port", "" + server.getSmtps().getPort());
		System.setProperty("mail.imaps.ssl.trust", "*");
		System.setProperty("mail.smtps.ssl.trust", "*");
		return server;
	}

	static class Listener extends ConnectionAdapter implements FolderListener
	{
		final List<String> events = new ArrayList<String>();
		public synchronized void opened(ConnectionEvent e) { events.add("opened"); notifyAll(); }
		public synchronized void closed(ConnectionEvent e) { events.add("closed"); notifyAll(); }
		public void folderCreated(FolderEvent e) {}
		public void folderDeleted(FolderEvent e) {}
		public void folderRenamed(FolderEvent e) {}
		synchronized void waitFor(String event) throws InterruptedException
		{
			for(int i = 0; i < 50 && !events.contains(event); i++)
				wait(100);
			assertTrue(event + " in " + events, events.contains(event));
		}
	}

	@Before
	public void setUp()
	{
		greenMail = startServer();
	}

	@After
	public void tearDown()
	{
		greenMail.stop();
	}

	@Test
	public void sendThenReadFlagAndExpungeOnFolderChange() throws Exception
	{
		new GMailSender(USER, PASSWORD).sendMail("Hello", "Body text", USER, USER + ",other@localhost", "", "");
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));

		Listener listener = new Listener();
		IMAPClient client = new IMAPClient(listener);
		assertTrue(client.init(USER, PASSWORD));
		listener.waitFor("opened");

		client.setDefaultFolder();
		Folder root = client.getFolder();
		assertNull(root.getParent());
		Folder inbox = root.list()[0];
		assertEquals("INBOX", inbox.getName());

		client.setFolder(inbox);
		inbox.open(Folder.READ_WRITE);
		Message m = inbox.getMessages()[0];
		assertEquals("Hello", m.getSubject());
		assertEquals("Body text", ((String)m.getContent()).trim());
		m.setFlag(Flags.Flag.DELETED, true);

		// Leaving the folder removes the message marked as deleted
		client.setDefaultFolder();
		assertFalse(inbox.isOpen());
		assertEquals(0, inbox.getMessageCount());

		client.close();
		listener.waitFor("closed");
	}

	@Test
	public void draftIsStoredFlaggedInDrafts() throws Exception
	{
		Listener listener = new Listener();
		IMAPClient client = new IMAPClient(listener);
		assertTrue(client.init(USER, PASSWORD));
		client.saveDraft("Draft", "Unfinished", USER, "a@localhost, b@localhost", "", "");
		client.setDefaultFolder();
		Folder drafts = client.getFolder().getFolder("Drafts");
		drafts.open(Folder.READ_ONLY);
		Message m = drafts.getMessages()[0];
		assertEquals("Draft", m.getSubject());
		assertTrue(m.isSet(Flags.Flag.DRAFT));
		assertNotNull(m.getSentDate());
		assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
		client.close();
	}

	@Test
	public void wrongPasswordOrNoServerFailsToConnect() throws Exception
	{
		assertFalse(new IMAPClient(new Listener()).init(USER, "wrong"));
		try
		{
			new GMailSender(USER, "wrong").sendMail("s", "b", USER, USER, "", "");
			fail("sent with a wrong password");
		}
		catch(javax.mail.MessagingException expected)
		{
		}
		greenMail.stop();
		assertFalse(new IMAPClient(new Listener()).init(USER, PASSWORD));
	}
}

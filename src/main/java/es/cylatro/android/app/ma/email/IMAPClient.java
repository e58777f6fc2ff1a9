/*
 * Holds one IMAP session and store, created by init, plus the folder currently shown. The owner
 * passed to the constructor is registered on the store as both connection and folder listener.
 * Callers must call init before the folder and draft methods, which use the session and store it
 * sets. setFolder and close expunge and close the previously open folder. saveDraft appends a
 * message to whichever folder getDraftsFolder finds.
 */
package es.cylatro.android.app.ma.email;

import java.util.Date;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.sun.mail.imap.IMAPFolder;

/**
 * IMAP client of the email activity: one connection to the Gmail IMAP server (over SSL) with the
 * user's account and the folder currently shown.
 * 
 * The server is taken from the system properties ma.email.imap.host, ma.email.imap.port and
 * ma.email.imap.protocol (Gmail's imap.gmail.com, 993 and imaps by default); the other system
 * properties are passed on to the mail session (mail.imaps.ssl.trust and the like).
 */
public class IMAPClient
{
	/* Name of the drafts folder of Gmail, and the one used on other servers */
	private static final String GMAIL_DRAFTS_FOLDER = "[Gmail]/Drafts";
	private static final String DRAFTS_FOLDER = "Drafts";
	
	/* The activity is told of the store's connection and folder events */
	private ConnectionListener connectionListener = null;
	private FolderListener folderListener = null;
	
	private Session session = null;
	private Store store = null;
	
	/* The folder currently shown */
	private Folder folder = null;
	
	/**
	 * Constructor of IMAPClient class; it is built with the activity, so it does not connect yet
	 * 
	 * @param owner The activity listening to the connection and folder events
	 */
	public <T extends ConnectionListener & FolderListener> IMAPClient(T owner)
	{
		// The generic bound lets one owner object fill both listener fields without casts.
		connectionListener = owner;
		folderListener = owner;
	}
	
	/**
	 * Connects to the IMAP server with the given account
	 * 
	 * @return true if the connection has been established
	 */
	public boolean init(String user, String password)
	{
		try
		{
			String protocol = System.getProperty("ma.email.imap.protocol", "imaps");
			
			Properties props = new Properties(System.getProperties());
			// mail.store.protocol makes this the session's default store protocol; the same value
			// also keys the ssl.protocols property below.
			props.setProperty("mail.store.protocol", protocol);
			// The account is the local address, which a reply to all leaves out
			if(user != null)
				props.setProperty("mail.from", user);
			// javax.mail 1.4 offers only TLSv1 over SSL, which the servers no longer accept
			props.setProperty("mail." + protocol + ".ssl.protocols", System.getProperty("mail." + protocol + ".ssl.protocols", "TLSv1.2"));
			
			session = Session.getInstance(props);
			
			// Listeners are added before connect, so the owner is notified of the connection
			// itself.
			store = session.getStore(protocol);
			store.addConnectionListener(connectionListener);
			store.addFolderListener(folderListener);
			
			store.connect(System.getProperty("ma.email.imap.host", "imap.gmail.com"),
					Integer.parseInt(System.getProperty("ma.email.imap.port", "993")), user, password);
			
			// A new connection starts with no current folder.
			folder = null;
			
			return true;
		}
		catch(MessagingException e)
		{
			// Any messaging failure, including a rejected account, is printed and reported as
			// false.
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Closes the current folder, removing the messages marked as deleted, and the connection
	 */
	public void close() throws MessagingException
	{
		try
		{
			// close(true) expunges messages flagged as deleted before closing.
			if(folder != null && folder.isOpen())
				folder.close(true);
		}
		finally
		{
			// This runs in finally, so the folder is dropped and the store closed even when
			// closing the folder throws.
			folder = null;
			
			if(store != null && store.isConnected())
				store.close();
		}
	}
	
	public Folder getFolder() throws MessagingException
	{
		return folder;
	}
	
	/**
	 * Sets the current folder; the caller opens it. The previous folder is closed, removing the
	 * messages marked as deleted.
	 */
	public void setFolder(Folder f) throws MessagingException
	{
		// The new folder is assigned before the previous one is closed, so if that close throws,
		// the current folder is already the new one.
		Folder previous = folder;
		
		folder = f;
		
		// Selecting the same folder again leaves it open; a previous folder that was not open is
		// simply dropped.
		if(previous != null && previous != f && previous.isOpen())
			previous.close(true);
	}
	
	/**
	 * Sets the root folder of the account as the current folder
	 */
	public void setDefaultFolder()
	{
		try
		{
			// Before a store exists, this does nothing.
			if(store != null)
				setFolder(store.getDefaultFolder());
		}
		catch(MessagingException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores a message, flagged as a draft, in the drafts folder of the account
	 */
	public void saveDraft(String subject, String body, String from, String to, String cc, String bcc) throws MessagingException
	{
		// Built on the session from init; the drafts lookup below also uses the store, so init
		// must have succeeded first.
		MimeMessage message = new MimeMessage(session);
		
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		message.setSubject(subject);
		message.setText(body);
		message.setSentDate(new Date());
		// The DRAFT flag is set before appending, so the appended message carries it.
		message.setFlag(Flags.Flag.DRAFT, true);
		
		Folder drafts = getDraftsFolder();
		
		// A drafts folder that does not exist yet is created as a message-holding folder before
		// the append.
		if(!drafts.exists())
			drafts.create(Folder.HOLDS_MESSAGES);
		
		drafts.appendMessages(new Message[] { message });
	}
	
	/**
	 * The folder the server marks as \Drafts or Gmail's, else a plain "Drafts" folder
	 */
	private Folder getDraftsFolder() throws MessagingException
	{
		// Lists every folder of the account, at any depth, and returns the first in list order
		// that either has Gmail's drafts name or carries the \Drafts attribute.
		for(Folder f : store.getDefaultFolder().list("*"))
		{
			if(f.getFullName().equals(GMAIL_DRAFTS_FOLDER))
				return f;
			
			if(f instanceof IMAPFolder)
			{
				for(String attribute : ((IMAPFolder)f).getAttributes())
				{
					if(attribute.equalsIgnoreCase("\\Drafts"))
						return f;
				}
			}
		}
		
		// This fallback is used when no folder matches; it may not exist yet, which saveDraft
		// handles by creating it.
		return store.getFolder(DRAFTS_FOLDER);
	}
}

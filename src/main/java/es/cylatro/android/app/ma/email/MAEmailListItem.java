package es.cylatro.android.app.ma.email;

import android.content.Context;

import es.cylatro.android.app.ma.R;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class MAEmailListItem {
	
	private Context context = null;
	
	private String alternativeText1 = null;
	private String alternativeText2= null;
	private int alternativeIconResId = -1;
	private int nPosition = -1;
	
	private FolderData folder = null;
	private MessageData message = null;
	
	MAEmailListItem(Context context) {
		this.context = context;
	}
	
	public void setAlternativeText(String text1, String text2) {
		alternativeText1 = text1;
		alternativeText2 = text2;
	}

	public void setAlternativeText1(String text1) {
		alternativeText1 = text1;
	}

	public void setAlternativeText2(String text2) {
		alternativeText2 = text2;
	}

	public String getAlternativeText1() {
		return alternativeText1;
	}

	public String getAlternativeText2() {
		return alternativeText2;
	}

	public boolean hasAlternativeText() {
		return alternativeText1 != null || alternativeText2 != null;
	}
	
	public void setAlternativeIconResId(int resId) {
		alternativeIconResId = resId;
	}

	public int getAlternativeIconResId() {
		return alternativeIconResId;
	}
	
	public void setFolderData(FolderData f) {
		folder = f;
	}

	public FolderData getFolderData() {
		return folder;
	}

	public void setMessageData(MessageData m) {
		message = m;
	}

	public MessageData getMessageData() {
		return message;
	}

	public void setPosition(int nPosition) {
		this.nPosition = nPosition;
	}
	
	public int getPosition() {
		return nPosition;
	}
	
	public String toString() {
		String returnStr = new String();
		if(folder != null && folder.f != null) { // It's a folder
			returnStr = folder.f.getName() + ", " +
				folder.nUnreadMessages + " " + 
				context.getString(R.string.email_unread) + " " +
				context.getString(R.string.email_of) + " " +
				folder.nTotalMessages;
		} else if(message != null && message.m != null) { // It's a message
			try {
				if(!message.m.isSet(Flags.Flag.SEEN))
					returnStr = context.getString(R.string.email_unread) + ", ";
				returnStr = returnStr + message.m.getSubject() + ", " +
					message.m.getSentDate().toString() +
					", " + context.getString(R.string.email_from) + ": ";
				Address[] ad = (InternetAddress[] )message.m.getFrom();
				returnStr = returnStr + MAEmailUtils.getAddressListString(ad);
			} catch(MessagingException ignore) {};
		} else if (hasAlternativeText()) { // It's an alternative item
			if(getAlternativeText1() != null)
				returnStr = returnStr + getAlternativeText1();
			if(getAlternativeText2() != null)
				returnStr = returnStr + ", " + getAlternativeText2();
		} else 	// It doesn't have any text assigned
			returnStr = context.getString(R.string.email_get_more_messages);
		return returnStr;
	}

	public class FolderData {
		public Folder f = null;
		public String name = null;
		public int nTotalMessages = 0;
		public int nUnreadMessages = 0;
		
		FolderData(Folder folder, String name, int nTotal, int nUnread) {
			this.f = folder;
			this.name = name;
			this.nTotalMessages = nTotal;
			this.nUnreadMessages = nUnread;
		}
	}
	
	public class MessageData {
		public Message m = null;

		MessageData(Message message) {
			this.m = message;
		}
	}
}

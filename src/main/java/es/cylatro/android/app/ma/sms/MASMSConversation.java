package es.cylatro.android.app.ma.sms;

import android.content.Context;
import android.graphics.Bitmap;

import es.cylatro.android.app.ma.R;

import java.util.Comparator;

/**
 * Summary of one message thread, built for a list; toString gives the spoken or displayed caption.
 */
public class MASMSConversation {
	/**
	 * Holds the string representing the Recipient of this conversation
	 */
	private String convRecipient;

	/**
	 * Holds the string representing the CallerID for this message, null if none
	 */
	private String callerID = null;

	/**
	 * Holds the string representing the last message on this conversation
	 */
	private String convLastMsg = "";

	/**
	 * Holds the conversation tread id
	 */
	private long convThread = 0;

	/**
	 * Holds the number of messages on this conversation
	 */
	private long messageCount = 0;

	/**
	 * Holds the bitmap associated to this conversation's recipient contact image
	 */
	private Bitmap contactBitmap;

	/**
	 * Indicates whether this conversation has caller's information
	 */
	private boolean bHasCallerInfo = false;

	/**
	 * Indicated if this conversation has unread messages
	 */
	private boolean bHasUnreadMessages = false;

	/**
	 * Time stamp of last message in this conversation
	 */
	private long convTimestamp = 0;

	/**
	 * Application context used mainly for localizable string resources
	 */
	private Context context = null;

	/**
	 * Constructor
	 * 
	 * @param ctx The activity context we will use to retrieve localizable resources
	 **/
	public MASMSConversation(Context ctx) {
		// Application context
		context = ctx;
	}

	/**
	 * Build the caption for this conversation taking into account the message count and whether it has unread messages
	 * 
	 * @return String for the caption of this conversation
	 */
	@Override
	public String toString() {
		// Parts are added in a fixed order: unread mark, contact name or number, message count,
		// then the last message text.
		String strReturn = "";

		// Show caption indicating whether this conversation has unread messages
		if (hasUnreadMessages()) {
			// Every part of the caption ends with the same separator, so parts stay divided when
			// read in sequence.
			strReturn = context.getString(R.string.sms_conversation_unread) + "\uFFFD. ";
		}

		// The conversation caption will depend on whether we have the caller's info
		if (callerID != null) {
			// A caller ID, when set, replaces the raw recipient in the caption; if neither is set
			// the caption contains the text "null".
			strReturn += callerID + "\uFFFD. ";
		} else {
			strReturn += convRecipient + "\uFFFD. ";
		}

		// If only 1 message then show number of messages
		if (messageCount == 1) {
			// The singular string is used only for a count of exactly 1; a count of 0 or less adds
			// no count at all.
			strReturn = strReturn + messageCount + " "
					+ context.getString(R.string.sms_conversation_num_message) + "\uFFFD. ";
		} else // More that 1 message, show plural form
		if (messageCount > 1) {
			// For example a count of 5 adds "5" followed by the plural string and the separator.
			strReturn = strReturn + messageCount + " "
					+ context.getString(R.string.sms_conversation_num_messages) + "\uFFFD. ";
		}

		// Add last message received
		String lastMsg = getConvLastMsg();
		// The last message starts as an empty string, but setConvLastMsg can set it to null, and
		// then nothing is added.
		if (lastMsg != null) {
			strReturn += lastMsg;
		}

		return strReturn;
	}

	/**
	 * Set the number of messages associated with this conversation
	 * 
	 * @param count Number of messages for this conversation
	 */
	public void setMessageCount(long count) {
		messageCount = count;
	}

	/**
	 * Get the number of messages associated with this conversation
	 * 
	 * @return Number of messages for this conversation
	 */
	public long getMessageCount() {
		return messageCount;
	}

	/**
	 * Get who is the recipient of the messages on this conversation
	 * 
	 * @return String with the conversation's recipient ID
	 */
	public String getConvRecipient() {
		return convRecipient;
	}

	/**
	 * Set the recipient ID for this conversation
	 * 
	 * @param convRecipient Recipient of the messages on this conversation
	 */
	public void setConvRecipient(String convRecipient) {
		this.convRecipient = convRecipient;
	}

	/**
	 * Get the caller ID of this conversation
	 * 
	 * @return Caller ID associated with the recipient of the messages on this conversation, null if none
	 */
	public String getCallerID() {
		return callerID;
	}

	/**
	 * Set the caller ID associated with the recipient of the messages on this conversation
	 * 
	 * @param callerID Caller ID to be associated with this conversation
	 */
	public void setCallerID(String callerID) {
		this.callerID = callerID;
	}

	/**
	 * Get last message received on this conversation
	 * 
	 * @return String of the last message on this conversation
	 */
	public String getConvLastMsg() {
		return convLastMsg;
	}

	/**
	 * Set the last message of this conversation
	 * 
	 * @param convLastMsg
	 *            The last message received for this conversation
	 */
	public void setConvLastMsg(String convLastMsg) {
		this.convLastMsg = convLastMsg;
	}

	/**
	 * Set the thread associated with this conversation
	 * 
	 * @param threadId Thread ID number for this conversation
	 */
	public void setThread(long threadId) {
		convThread = threadId;
	}

	/**
	 * Get the ID thread for this conversation
	 * 
	 * @return Conversation THread
	 */
	public long getThread() {
		return convThread;
	}

	/**
	 * Set the timestamp of last message on this conversation
	 * 
	 * @param date Timestamp of last message on this conversation
	 */
	public void setConvTimestamp(long date) {
		convTimestamp = date;
	}

	/**
	 * Get the timestamp of lasy message on this conversation
	 * 
	 * @return Timestamp of last message on this conversation
	 */
	public long getConvTimestamp() {
		return convTimestamp;
	}

	/**
	 * Does this conversation have the caller's info?
	 * 
	 * @return true if we have a caller info for this conversation, false if not
	 */
	public boolean hasCallerInfo() {
		return bHasCallerInfo;
	}

	/**
	 * Indicate whether we have the caller info on this conversation
	 * 
	 * @param flag Value for has caller information flag
	 */
	public void setHasCallerInfo(boolean flag) {
		bHasCallerInfo = flag;
	}

	/**
	 * Does this conversation has unread messages?
	 * 
	 * @return true if this conversation has unread messages, false if not
	 */
	public boolean hasUnreadMessages() {
		return bHasUnreadMessages;
	}

	/**
	 * Has this conversation some message unread?
	 * 
	 * @param flag Value for has unread messages flag
	 */
	public void setHasUnreadMessages(boolean flag) {
		bHasUnreadMessages = flag;
	}

	/**
	 * Get the bitmap associated with the contact image if there is any information on contacts regarding the
	 * recipient
	 * 
	 * @return Bitmap of the recipient of the messages ion this conversation
	 */
	public Bitmap getContactBitmap() {
		return contactBitmap;
	}

	/**
	 * Set the contact image associated with this conversation
	 * 
	 * @param b Bitmap to associate with this conversation
	 */
	public void setContactBitmap(Bitmap b) {
		contactBitmap = b;
	}

	/**
	 * Comparator used to sort conversations by time stamp of the last message, decreasing order
	 */
	public static Comparator<MASMSConversation> msgComparator = new Comparator<MASMSConversation>() {
		@Override
		public int compare(MASMSConversation object1, MASMSConversation object2) {
			long timestamp1 = object1.getConvTimestamp();
			long timestamp2 = object2.getConvTimestamp();

			// Larger timestamps sort first, so the newest conversation comes first. The values are
			// compared directly rather than subtracted, so the long result cannot be narrowed into
			// a wrong int.
			return timestamp1 < timestamp2 ? 1 : ((timestamp1 == timestamp2) ? 0 : -1);
		}
	};
}

/*
 * Holds one SMS as shown in a conversation: its body, timestamp with a cached readable form,
 * direction, id and the thread's recipient. getMessageFromPosition fills one from a provider row,
 * and toString joins these fields into a single text line, adding the "me" prompt for outgoing
 * messages.
 */
package es.cylatro.android.app.ma.sms;

import android.content.Context;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.util.StringUtils;

import java.util.Comparator;

public class MASMSLocalMsg
{
	/**
	 * Orders newest first: with timestamps 5 and 9 it returns 1, placing the 5 message after the 9
	 * one; equal timestamps compare as 0.
	 */
	public static Comparator<MASMSLocalMsg> msgComparator = new Comparator<MASMSLocalMsg>()
	{
		public int compare(MASMSLocalMsg object1, MASMSLocalMsg object2)
		{
			long timestamp1 = object1.getTimestamp();
			long timestamp2 = object2.getTimestamp();
			return timestamp1 < timestamp2 ? 1 : timestamp1 == timestamp2 ? 0 : -1;
		}
	};

	private String msgBody = null;
	private long msgTimestamp = 0;
	private String convRecipient = null;
	private long convContactID = 0;
	private boolean isOutgoingMsg = false;
	private long id = 0;
	private String friendlyTimestamp = "";

	private Context context = null;

	/**
	 * The context supplies the "me" prompt string and the readable timestamp, so it must be usable
	 * before setTimestamp or toString run.
	 */
	public MASMSLocalMsg(Context ctx)
	{
		this.context = ctx;
	}

	public String toString()
	{
		String ret = "";
		
		if (isOutgoingMsg())
		{
			ret = context.getString(R.string.sms_conversation_me_prompt) + "\ufffd. ";
		}

		// friendlyTimestamp stays empty until setTimestamp or setFriendlyTimestamp is called.
		return ret + msgBody + "\ufffd. " + friendlyTimestamp;
	}

	public void setBody(String msgBody)
	{
		this.msgBody = msgBody;
	}

	public String getBody()
	{
		return this.msgBody;
	}

	/**
	 * Also recomputes the readable string so the two values stay in step; a later
	 * setFriendlyTimestamp can still override it.
	 */
	public void setTimestamp(long timestamp)
	{
		this.msgTimestamp = timestamp;
		setFriendlyTimestamp(StringUtils.getEventFriendlyString(context, timestamp));
	}

	public long getTimestamp()
	{
		return this.msgTimestamp;
	}

	public String getConvRecipient()
	{
		return convRecipient;
	}

	public void setConvRecipient(String convRecipient)
	{
		this.convRecipient = convRecipient;
	}

	public void setContactID(long contactID)
	{
		this.convContactID = contactID;
	}

	public long getContactID()
	{
		return this.convContactID;
	}

	public boolean isOutgoingMsg()
	{
		return isOutgoingMsg;
	}

	public void setOutgoingMsg(boolean isOutgoingMsg)
	{
		this.isOutgoingMsg = isOutgoingMsg;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getFriendlyTimestamp()
	{
		return friendlyTimestamp;
	}

	public void setFriendlyTimestamp(String friendlyTimestamp)
	{
		this.friendlyTimestamp = friendlyTimestamp;
	}

}

/*
 * Sends one text to one or more numbers through SmsManager and relays the results to an
 * MASMSListener. The caller sets recipients with setRecipients and the text with setMessage, may
 * check numberOfSMS2Send, then calls send. Outcomes come back later as SENT and DELIVERED
 * broadcasts, caught by two receivers the constructor registers and close unregisters, so close
 * must run when the owner is done.
 */
package es.cylatro.android.app.ma.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

public class MASMSMessage
{
	private ArrayList<String> arRecipients;
	private String strMsg;
	private MASMSListener listener = null;
	private Context context = null;
	private BroadcastReceiver receiverSend = null;
	private BroadcastReceiver receiverDelivered = null;

	/**
	 * The receivers filter on the same action strings the PendingIntents broadcast, so each pair
	 * must match exactly.
	 */
	private String SENT = "MA_SMS_SENT";
	private String DELIVERED = "MA_SMS_DELIVERED";

	public MASMSMessage(Context context, MASMSListener listener)
	{
		arRecipients = null;
		strMsg = null;
		arRecipients = new ArrayList<String>(0);

		this.listener = listener;
		this.context = context;

		// Without a listener no receivers are registered, and close then does nothing.
		if (this.listener != null)
		{
			receiverSend = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context arg0, Intent arg1)
				{
					MASMSMessage.this.listener.onSendSMS(getResultCode());
				}
			};

			receiverDelivered = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context arg0, Intent arg1)
				{
					MASMSMessage.this.listener.onDeliverSMS(getResultCode());
				}
			};

			context.registerReceiver(receiverSend, new IntentFilter(SENT));
			context.registerReceiver(receiverDelivered, new IntentFilter(DELIVERED));
		}
	}

	/**
	 * Call once per instance, because unregistering a receiver that is no longer registered throws
	 * IllegalArgumentException.
	 */
	public void close()
	{
		if (receiverSend != null)
		{
			context.unregisterReceiver(receiverSend);
		}

		if (receiverDelivered != null)
		{
			context.unregisterReceiver(receiverDelivered);
		}
	}

	/**
	 * Counts the parts SmsManager would split strMsg into; for example a 200-character plain-text
	 * message gives 2. An empty text, or a null one whose exception is caught, returns 0.
	 */
	public int numberOfSMS2Send()
	{
		try
		{
			if (strMsg.length() > 0)
			{
				SmsManager sms = SmsManager.getDefault();
				ArrayList<String> multiPartSMS = sms.divideMessage(strMsg); // Split the message

				return multiPartSMS.size();
			}
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * Returns false with no recipients, with zero parts, or on any exception; true only means
	 * every message was handed to SmsManager.
	 */
	public boolean send()
	{
		try
		{
			if (this.getValidRecipientCount() == 0)
				return false;

			// One sent and one delivered PendingIntent are shared by every part and every
			// recipient, so the listener hears once per part per recipient.
			PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);

			SmsManager sms = SmsManager.getDefault();
			ArrayList<String> multiPartSMS = sms.divideMessage(strMsg); // Split the message
			if (multiPartSMS.size() > 1)
			{
				sendMultiSMS(sms, multiPartSMS, sentPI, deliveredPI);
			}
			else if (multiPartSMS.size() == 1)
			{
				Log.e("EDIT", "Sending sms<160, to "+arRecipients.size()+" recipients with length: "+strMsg.length());
				// Send the text message to each valid contact
				for (String currentContact : arRecipients)
					sms.sendTextMessage(currentContact, null, strMsg, sentPI, deliveredPI);
			}
			else
			{
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Builds intent lists of the same length as the part list, as sendMultipartTextMessage matches
	 * them by index, then sends all the parts to each recipient in turn.
	 */
	private void sendMultiSMS(SmsManager sms, ArrayList<String> multiPartSMS, PendingIntent sentPI, PendingIntent deliveredPI)
	{
		ArrayList<PendingIntent> multiPartSentPI = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> multiPartDeliveredPI = new ArrayList<PendingIntent>();

		for (int i = 0; i < multiPartSMS.size(); i++)
		{
			multiPartSentPI.add(sentPI); // They all will be the same
			multiPartDeliveredPI.add(deliveredPI); // for each message sent

			Log.e("EDIT", "Sending sms>160, length: "+multiPartSMS.get(i).length()+" numSMS : "+ i);
		}

		// Send the multipart text message to each valid contact
		for (String currentContact : arRecipients)
		{
			sms.sendMultipartTextMessage(currentContact, null, multiPartSMS, multiPartSentPI, multiPartDeliveredPI);
		}
	}

	/**
	 * Replaces the recipient list from a ";"-separated string, trimming each entry and dropping
	 * empty ones; for example "123 ; ;456" gives two recipients and returns true.
	 */
	public boolean setRecipients(String strUnformatted)
	{
		arRecipients.clear(); // Destroy current recipients

		String strSplit[] = strUnformatted.split(";");
		int nPos = 0;
		String strTmp;

		for (; nPos < strSplit.length; nPos++)
		{
			strTmp = strSplit[nPos].trim();
			if (strTmp.length() > 0)
			{
				arRecipients.add(strTmp);
			}
		}

		return arRecipients.size() > 0;
	}

	public String getMessage()
	{
		return strMsg;
	}

	public void setMessage(String msg)
	{
		strMsg = msg;
	}

	public int getValidRecipientCount()
	{
		return arRecipients.size();
	}

	/**
	 * Returns null instead of throwing when no recipient is set.
	 */
	public String getFirstRecipient()
	{
		return (arRecipients != null && arRecipients.size() >= 1) ? arRecipients.get(0) : null;
	}

	/**
	 * Returns the internal list itself rather than a copy, or null when it is empty.
	 */
	public ArrayList<String> getRecipients()
	{
		return (arRecipients != null && arRecipients.size() >= 1) ? arRecipients : null;
	}
}

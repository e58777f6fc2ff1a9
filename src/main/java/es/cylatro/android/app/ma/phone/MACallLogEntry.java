/*
 * Holds the data for one call log row and turns it into a spoken or displayed line. The list
 * activity fills each entry through the setters from a call log cursor row, and then reads it back
 * through the getters or toString. toString needs the Context to look up the localized prefix for
 * the call type, so an entry built or reset with a null context yields null. The static comparator
 * orders entries by their raw call timestamp, newest first.
 */
package es.cylatro.android.app.ma.phone;

import android.content.Context;

import es.cylatro.android.app.ma.R;

import java.util.Comparator;

/// <summary>
/// Represents a single entry in the call log list.
/// </summary>
public class MACallLogEntry {
	public MACallLogEntry(Context context) {
		_context = context;
	}
	
	/**
	 * Builds a line from the type prefix, the caller name (or the number when no name was found),
	 * then the friendly timestamp and duration. Each of the last two is added with a separator
	 * only when it is non-empty.
	 */
	@Override 
	public String toString() {
		String strReturn;
		if (_context == null)
			strReturn = null;
		else {
			switch (callType) {
				// Unknown call types get no prefix and always show the raw number, even when a
				// caller name is set.
				default:
					strReturn = callNumber;
					break;
				case android.provider.CallLog.Calls.INCOMING_TYPE:
					strReturn = _context.getResources().getString(R.string.phone_call_incoming) + " " + (callerID != null ? callerID : callNumber);
					break;
				case android.provider.CallLog.Calls.OUTGOING_TYPE:
					strReturn = _context.getResources().getString(R.string.phone_call_outgoing) + " " + (callerID != null ? callerID : callNumber);
					break;	
				case android.provider.CallLog.Calls.MISSED_TYPE:
					strReturn = _context.getResources().getString(R.string.phone_call_missed) + " " + (callerID != null ? callerID : callNumber);
					break;
			}
			// Append the proper timestamp.
			if (friendlyTimestamp != null && friendlyTimestamp.length() > 0)
				strReturn += "\ufffd, " + friendlyTimestamp;
			
			// If there's a duration available, append it.
			if (friendlyDuration != null && friendlyDuration.length() > 0)
				strReturn += "\ufffd, " + friendlyDuration;			
		}
		return strReturn;
	}
	
	// Comparator.
	public static Comparator<MACallLogEntry> callLogComparator = new Comparator<MACallLogEntry>() {
		// Sorts in descending time order, for example timestamps 2000 and 1000 give -1, so the
		// 2000 entry comes first; equal timestamps compare as 0.
		@Override
		public int compare(MACallLogEntry object1, MACallLogEntry object2) {
			long timestamp1 = object1.getCallTimestamp();
			long timestamp2 = object2.getCallTimestamp();
			return (timestamp1 < timestamp2 ? 1 : (timestamp1 == timestamp2 ? 0 : -1));
		}
	};
	
	public void setID(String value) {
		ID = value;
	}
	
	public String getID() {
		return ID;
	}
	
	public String getCallNumber() {
		return callNumber;
	}
	
	public void setCallNumber(String value) {
		callNumber = value;
	}
	
	public String getCallerID() {
		return callerID;
	}
	
	public void setCallerID(String value) {
		callerID = value;
	}

	public int getCallType() {
		return callType;
	}
	
	public void setCallType(int value) {
		callType = value;
	}
	
	public long getCallTimestamp() {
		return callTimestamp;
	}
	
	public void setCallTimestamp(long value) {
		callTimestamp = value;
	}
	
	public String getFriendlyTimestamp() {
		return friendlyTimestamp;	
	}
	
	public void setFriendlyTimestamp(String value) {
		friendlyTimestamp = value;
	}
	
	public void set_context(Context value) {
		_context = value;
	}

	public String getFriendlyDuration() {
		return  friendlyDuration;
	}
	
	public void setFriendlyDuration(String value) {
		friendlyDuration	= value;
	}
	
	private String ID;
	private String callNumber;
	private String callerID;
	private int callType;
	private long callTimestamp;
	/**
	 * Both start empty rather than null, so toString skips them until a caller sets a non-empty
	 * value.
	 */
	private String friendlyTimestamp = "";
	private String friendlyDuration = "";
	/**
	 * Only used for resource lookup in toString; a null value makes toString return null.
	 */
	private Context _context;
}

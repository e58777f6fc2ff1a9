/*
 * Carries one braille display request between components as an Android Parcelable. A command code
 * is sent with optional text and the position, selection, cursor, role, item and control
 * attributes it applies to. The fields are public and are set directly by the sender.
 * writeToParcel and readFromParcel flatten and rebuild them in a single fixed order.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.os.Parcel;
import android.os.Parcelable;

public class BrailleMessage implements Parcelable {


	/**
	 * Holds one of the MSG_ codes below; the default of 0 equals MSG_SETBRAILLESTARTPOSITION.
	 */
	public int mCommand;
	public String mText;
	public int mRecordType;
	public int mX;
	public int mY;
	public int mSelectionStart;
	public int mSelectionEnd;
	public int mCursorPosition;
	public int mRoleType;
	public int mItemIndex;
	public int mItemCount;
	public int mControlState;
	public int mItemLevel;
	public int mOutputPositionType;
	
	// Public commands.
	public static final int MSG_SETBRAILLESTARTPOSITION   = 0;
	public static final int MSG_APPENDTEXT                = 1;
	public static final int MSG_SHOWTEXT                  = 2;
	public static final int MSG_ADDTEXTTOSPEECHHISTORY    = 3;
	public static final int MSG_SHOWCONTROL               = 4;
	public static final int MSG_APPENDCONTROL             = 5;
	public static final int MSG_SHOWTRANSIENT             = 6;
	public static final int MSG_SHOWTRANSIENTCONTROL      = 7;
	public static final int MSG_RENDER                    = 8;
	public static final int MSG_STARTFLASHING             = 9;
	public static final int MSG_STOPFLASHING              = 10;


	/**
	 * Position, selection, cursor, item index, count and level fields default to -1; the other
	 * fields default to 0 or null.
	 */
	public BrailleMessage() {
	mCommand         = 0;
	mText            = null;
	mRecordType      = 0;
	mX               = -1;
	mY               = -1;
	mSelectionStart  = -1;
	mSelectionEnd    = -1;
	mCursorPosition  = -1;
	mRoleType        = 0;
	mItemIndex       = -1;
	mItemCount       = -1;
	mControlState    = 0;
	mItemLevel       = -1;
	mOutputPositionType   = 0;
	}
	

	public BrailleMessage(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Parcel values carry no names, so this order must match readFromParcel exactly; a new field
	 * has to go at the same place in both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCommand);
		// Parcel strings may be null, so a message without text survives the round trip.
		dest.writeString(mText);
		dest.writeInt(mRecordType);
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeInt(mSelectionStart);
		dest.writeInt(mSelectionEnd);
		dest.writeInt(mCursorPosition);
		dest.writeInt(mRoleType);
		dest.writeInt(mItemIndex);
		dest.writeInt(mItemCount);
		dest.writeInt(mControlState);
		dest.writeInt(mItemLevel);
		dest.writeInt(mOutputPositionType);
	}

	public void readFromParcel(Parcel in) {
		mCommand        = in.readInt();
		mText           = in.readString();
		mRecordType     = in.readInt();
		mX              = in.readInt();
		mY              = in.readInt();
		mSelectionStart = in.readInt();
		mSelectionEnd   = in.readInt();
		mCursorPosition = in.readInt();
		mRoleType       = in.readInt();
		mItemIndex      = in.readInt();
		mItemCount      = in.readInt();
		mControlState   = in.readInt();
		mItemLevel      = in.readInt();
		mOutputPositionType   = in.readInt();
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this creator to rebuild single messages and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<BrailleMessage> CREATOR
	= new Parcelable.Creator<BrailleMessage>() {
		public BrailleMessage createFromParcel(Parcel in) {
			return new BrailleMessage(in);
		}

		public BrailleMessage[] newArray(int size) {
			return new BrailleMessage[size];
		}
	};
}

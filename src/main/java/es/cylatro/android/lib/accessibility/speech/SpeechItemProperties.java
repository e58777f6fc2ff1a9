/*
 * Parcelable bundle of volume, rate, pitch and an optional text id that goes with each speak
 * request across the binder.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeechItemProperties implements Parcelable {
	public int volume=SpeechCommon.DEFAULT_VOLUME;
	public int rate=SpeechCommon.DEFAULT_RATE;
	public int pitch=SpeechCommon.DEFAULT_PITCH;
	/**
	 * Null for items without a listener; otherwise the id that SpeechClient uses to match the
	 * completion callback.
	 */
	public String textId=null;
	
	/**
	 * Android's Parcelable contract needs this static CREATOR to rebuild instances on the
	 * receiving side.
	 */
	public static final Creator<SpeechItemProperties> CREATOR = new Creator<SpeechItemProperties>() {
		public SpeechItemProperties createFromParcel(Parcel in) {
			return new SpeechItemProperties(in);
		}

		public SpeechItemProperties[] newArray(int size) {
			return new SpeechItemProperties[size];
		}
	};
	
	public SpeechItemProperties() {
	}

	public SpeechItemProperties(Parcel in) {
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}
 
	/**
	 * The write order volume, rate, pitch, textId must match readFromParcel exactly, because the
	 * fields are read back by position.
	 */
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(volume);
		out.writeInt(rate);
		out.writeInt(pitch);
		out.writeString(textId);
	}

	public void readFromParcel(Parcel in) {
		volume = in.readInt();
		rate = in.readInt();
		pitch = in.readInt();
		textId=in.readString();
	}
}

/*
 * Turns a stored braille setting into a device description. The setting has two parts: a device
 * address and a protocol string of the form protocolId/deviceId. fromSharedPreferences reads both
 * from preferences and hands them to fromString, which builds a fresh object and parses it. The
 * parse splits the protocol, decides whether the protocol id is a Bluetooth one, and marks the
 * result valid or invalid. Callers read the outcome through the getters.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

import java.util.StringTokenizer;

public class BrailleDeviceInfo {
	
    /**
     * The first slash-separated token of the protocol string, including its braces.
     */
    private String mProtocolId     = null;
    /**
     * The second token, or null when it is absent or spelled "null" in any case.
     */
    private String mDeviceId       = null;
    private String mDeviceAddress  = null;
    private boolean bBluetoothProtocol = false;
    private boolean bIsValid = false;
	
	BrailleDeviceInfo() {
	}
	
	public String getProtocolId() {
		return mProtocolId;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}
	
	public String getDeviceAddress() {
		return mDeviceAddress;
	}
	
	public boolean isBluetoothProtocol() {
		return bBluetoothProtocol;
	}
	
	public boolean isValid() {
		return bIsValid;
	}
	
	/**
	 * For example, "{P1}/ModelA" gives protocol id "{P1}" and device id "ModelA", while
	 * "{P1}/null" leaves the device id null.
	 */
	private void parseString(String deviceAddress, String protocol) {
		
		mProtocolId     = null;
		mDeviceId       = null;
		mDeviceAddress  = deviceAddress;
		bIsValid        = false;

		// A null or empty protocol leaves the object invalid with a null protocol id.
		if (protocol == null || protocol.length() == 0) return;
		
		try {

            StringTokenizer t = new StringTokenizer(protocol, "/");
            mProtocolId = t.nextToken();
            mDeviceId = t.nextToken();
            if (mDeviceId != null) {
                if (mDeviceId.length() == 0 || mDeviceId.equalsIgnoreCase("null")) {
                    mDeviceId = null;
                }
            }

		}
		catch(Exception e){
			// Do nothing.
		}
		
		bBluetoothProtocol = isBluetoothDeviceProtocol(mProtocolId);
		
		// Valid needs a brace-wrapped protocol id, and for Bluetooth protocols also a well-formed
		// adapter address in deviceAddress, such as "00:11:22:AA:BB:CC".
		if (	mProtocolId     != null  && mProtocolId.startsWith("{") && mProtocolId.endsWith("}") 
	    	&&
	    	( 	bBluetoothProtocol == false || 
	    	    (	mDeviceAddress != null && BluetoothAdapter.checkBluetoothAddress(mDeviceAddress))
	    	)
	    ) {
			bIsValid = true;
		}
		else {
			bIsValid = false;
		}
	}
	
	/**
	 * Always returns an object, so callers must test isValid instead of checking for null.
	 */
	public static BrailleDeviceInfo fromString(String deviceAddress, String protocol) {
		 
		BrailleDeviceInfo deviceInfo = new BrailleDeviceInfo();
	    if (deviceInfo != null) {
	    	deviceInfo.parseString(deviceAddress, protocol);
	    }
	    return deviceInfo;
	}
		
	/**
	 * Either preference may be missing and then reads as null; a missing model always yields an
	 * invalid result.
	 */
	public static BrailleDeviceInfo fromSharedPreferences(SharedPreferences prefs) {
		
		String deviceAddr = prefs.getString("access_commonprefs_brailledevice",      null);
		String deviceProt = prefs.getString("access_commonprefs_brailledevicemodel", null);
	    return fromString(deviceAddr, deviceProt);
	}
	
	/**
	 * Matches case-insensitively against a fixed list of brace-wrapped ids. A null or unlisted id
	 * counts as non-Bluetooth, so validity then needs no address.
	 */
	private boolean isBluetoothDeviceProtocol(String protocolId) {

	    return (   
	           protocolId != null 
	       &&	   
	         (   
	              protocolId.equalsIgnoreCase("{5F6EC83A-812D-4711-A052-F02C2A2BB4D1}")
	           || protocolId.equalsIgnoreCase("{DBB6968A-DE3E-4cc2-8B57-028911A61272}")
	           || protocolId.equalsIgnoreCase("{F27C678A-0A8A-4d68-8B5D-3A587ED29912}")
	           || protocolId.equalsIgnoreCase("{A0435610-713A-402e-AEC9-40A4923C3285}")
	           || protocolId.equalsIgnoreCase("{8A88AC3C-EFF1-4226-96E5-C461792C9389}")
	           || protocolId.equalsIgnoreCase("{0C699A59-DCA6-4899-BB5C-C39E64CBBAB1}")
	           || protocolId.equalsIgnoreCase("{3E33E2B4-54C8-4547-9FA2-731280A449AE}")
	           || protocolId.equalsIgnoreCase("{536EBF6F-6A5B-46cf-AF19-3B1453D908B9}")
	           || protocolId.equalsIgnoreCase("{8B1D6BED-8BC5-4364-8B2C-A9616EA655A8}")
	           || protocolId.equalsIgnoreCase("{660697D5-02E1-4480-8B13-49745EC84484}")
	           || protocolId.equalsIgnoreCase("{FF8BE6AA-59AA-4132-9ED9-DB83CFB65404}")
	           || protocolId.equalsIgnoreCase("{FB9350CE-DD6A-4fae-A53C-AD680BDA59B1}")
	           || protocolId.equalsIgnoreCase("{94B5CCC5-4BE5-4ed9-9956-F2E81F3265C2}")
	         )
	   );
	}	
}

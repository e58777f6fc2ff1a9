/*
 * Builds license activation requests and sends them to the activation server. Request building, ID
 * checks and reply parsing are done in the native CFActivation library, which is loaded when the
 * class loads. Call initialize first, because buildRequest reads the telephony service and device
 * ID that it stores. buildRequest fills a native request through a chain of calls and returns its
 * text from RequestGetSMS. makeActivationRequest sends that text URL-encoded in a GET query,
 * strips the reply natively, and maps the reply's leading letter and code digit to an
 * EActivationError value.
 */
package es.cylatro.android.lib.activation;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

public class ActivationLib
{
	public static final	int	EPhoneIDType_Unknown	= 0;
	public static final	int	EPhoneIDType_IMEI		= 1;
	public static final	int	EPhoneIDType_MEID		= 2;
	public static final	int	EPhoneIDType_ESN		= 3;
	public static final	int	EPhoneIDType_IMSI		= 4;
	public static final	int	EPhoneIDType_Other		= 5;

	public static final int	EActivationType_Unknown	= 0;
	public static final int	EActivationType_Trial	= 1;
	public static final	int	EActivationType_Full	= 2;
	public static final int EActivationType_Subscription	= 3;
	
	public static final	int	EActivationError_Success				= 0;
	public static final	int	EActivationError_CouldNotConnect		= 1;
	public static final	int	EActivationError_NoResponseFromServer	= 2;
	public static final	int	EActivationError_InvalidRequestFormat	= 3;
	public static final	int	EActivationError_InternalServerError	= 4;
	public static final	int	EActivationError_UserBanned				= 5;
	public static final int EActivationError_Unknown					= 6;
	public static final	int	EActivationError_CouldNotProcessResponse	= 7;	
	
	public static final	int	EActivationPlatformType_Unknown			= 0;
	public static final	int	EActivationPlatformType_PocketPC		= 1;
	public static final	int	EActivationPlatformType_Smartphone		= 2;
	public static final	int	EActivationPlatformType_Symbian			= 3;
	public static final	int	EActivationPlatformType_Blackberry		= 4;
	public static final	int	EActivationPlatformType_Android			= 5;	
	
	public static final	int	ERequest_UnknownRequest	= 0;
	public static final	int	ERequest_Trial			= 1;
	public static final	int	ERequest_Normal			= 2;
	public static final	int	ERequest_Deactivation	= 3;
	public static final	int	ERequest_Undetermined	= 4;
	
	/**
	 * makeActivationRequest appends the URL-encoded request text after the message= parameter.
	 */
	public static final String 	CF_ACTIVATION_URL	= "http://activation.example/pc30/server/receive_activation.asp?message=";
	
	private String				deviceId			= null;
	private Context				context				= null;
	private TelephonyManager	telManager			= null;
	/**
	 * When set, buildRequest uses this in place of the subscriber ID reported by the telephony
	 * service.
	 */
	private String				cachedSubscriberId	= null;
	
	/**
	 * If the native library cannot be loaded, loading this class fails, so none of the native
	 * methods below can be reached.
	 */
	static
	{
		System.loadLibrary("CFActivation");
	}

	/**
	 * Passes the device ID and the app's files directory to the native side. It returns false if
	 * the native call reports failure or throws; the exception is only logged.
	 */
	public boolean				initialize(Context context, String deviceId)
	{
		this.context		= context;
		this.deviceId		= deviceId;
		boolean ret			= false;
		
		// This must run before buildRequest, which calls telManager without a null check.
		telManager	= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try
		{
			Log.v("LicenseChecker", "initialize deviceId: "+deviceId);			
			ret	= initializeImpl(deviceId, context.getApplicationContext().getFilesDir().getAbsolutePath());
		}
		catch (Exception e)
		{
			Log.v("LicenseChecker", "ActivationLib EXCEPTION! " + e);
		}
				
		return ret;
	}
	
	/**
	 * Returns the request text, or null if any native step fails.
	 */
	public String				buildRequest(int requestType, String activationID, int majver, int minver)
	{
		String	ret				= null;
		// This starts as EActivationPlatformType_Android (5), which has the same value as
		// EPhoneIDType_Other, and keeps that value when neither the IMSI nor the IMEI check
		// passes.
		int	phoneIdType			= EActivationPlatformType_Android;		
		String phoneId			= this.deviceId;
		// A cached ID is used even when the device reports a different one.
		String subscriberId		= (cachedSubscriberId != null) ? cachedSubscriberId : telManager.getSubscriberId();

		// Prefer a valid IMSI, then a valid IMEI, otherwise send the raw device ID.
		Log.v("LicenseChecker", "ActivationLib subscriber ID: "+subscriberId);					

		if ((subscriberId != null) && this.isValidIMSI(subscriberId))
		{
			phoneIdType	= EPhoneIDType_IMSI;
			phoneId		= subscriberId;
			Log.v("LicenseChecker", "Phone ID is IMSI: "+phoneId);
		}
		else if (this.isValidIMEI(this.deviceId))
		{
			phoneIdType	= EPhoneIDType_IMEI;
			phoneId		= this.deviceId;
			Log.v("LicenseChecker", "Phone ID is IMEI: "+phoneId);
		}
		else
		{
			Log.v("LicenseChecker", "Phone ID is other: "+phoneId);	
		}

		// The && chain stops at the first call that returns false, so later fields are never set
		// and null is returned. The OS version is sent as the SDK level with two zero parts, e.g.
		// SDK 10 gives 10, 0, 0.
		if(this.RequestNew() &&
			this.RequestSetType(requestType) &&
			this.RequestSetDeviceSerialNumber(this.getDeviceSerialNumber()) &&
			this.RequestSetPlatformType(EActivationPlatformType_Android) &&
			this.RequestSetPhoneIdType(phoneIdType) &&
			this.RequestSetPhoneId(phoneId) &&
			this.RequestSetOSVersion(Build.VERSION.SDK_INT, 0, 0) &&
			this.RequestSetDeviceName(Build.MANUFACTURER+ " " +Build.MODEL) &&
			this.RequestAddProduct(activationID, majver, minver))
		{
			ret	= this.RequestGetSMS();
			
			if(ret != null)
			{
				// The serialized form is only logged; the caller receives the SMS form.
				Log.v("LicenseChecker", "REQUEST: "+this.RequestGetSerialized());
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns EActivationError_Unknown for a null request. It also returns Unknown for a reply
	 * whose first letter is neither E nor A, or whose E code digit is not 1 to 4.
	 */
	public int					makeActivationRequest(String request)
	{
		int ret	= EActivationError_Unknown;
		
		if (request != null)
		{
			StringBuffer	buff = new StringBuffer();
			String message;
			try
			{
				// The one-argument URLEncoder.encode uses the platform default charset.
				URL activationURL = new URL(CF_ACTIVATION_URL + URLEncoder.encode(request));
		
				BufferedReader in	= new BufferedReader(new InputStreamReader(activationURL.openStream()));				
				
				String str;
				// Reply lines are joined with no separator before StripCFMessage sees them.
				while ((str = in.readLine()) != null)
				{
					buff.append(str);
				}
				message	= StripCFMessage(buff.toString());
				in.close();
				
				Log.v("LicenseChecker", "- Server returned: "+message);
										
				// A stripped reply shorter than three characters counts as no response; for
				// example, a two-character reply returns EActivationError_NoResponseFromServer.
				if(message == null || message.length() < 3)
				{
					return EActivationError_NoResponseFromServer;
				}
			}
			catch(Exception e)
			{
				// Any failure in this block maps to CouldNotConnect, whether it comes from
				// building the URL, reading the stream or stripping the reply.
				Log.e("LicenseChecker", "makeActivationRequest EXCEPTION: "+e);
				return EActivationError_CouldNotConnect;
			}

			// Error replies carry their code digit at index 3. For example, a reply of E001 yields
			// '1', which maps to InvalidRequestFormat; codes 1 and 4 give the same result.
			if(message.charAt(0) == 'E')
			{
				switch(message.charAt(3))
				{
				case '1': ret	= EActivationError_InvalidRequestFormat; break;
				case '2': ret	= EActivationError_InternalServerError; break;
				case '3': ret	= EActivationError_UserBanned; break;
				case '4': ret	= EActivationError_InvalidRequestFormat; break;
				default: break;
				}
			}
			else if(message.charAt(0) == 'A')
			{
				// Drops the three-character prefix and passes the rest to the native parser, whose
				// true result means success.
				message	= message.substring(3);
				Log.v("LicenseChecker", "Processing activation: "+message);
				
				if(message != null && this.processActivationResponse(message) == true)
				{
					ret	= EActivationError_Success;
				}
				else
				{
					ret	= EActivationError_CouldNotProcessResponse;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Overrides the subscriber ID for later buildRequest calls; passing null makes them use the
	 * telephony service again.
	 */
	public void					setCachedSubscriberId(String subscriberId)
	{
		this.cachedSubscriberId	= subscriberId;
	}
	
	private native boolean						initializeImpl(String deviceId, String appFilesDir);
	public native ActivationQueryResponse		queryActivation(String deviceId, String activationID, int majver, int minver);
	
	public native boolean						RequestNew();
	public native boolean						RequestSetType(int requestType);
	public native boolean						RequestSetDeviceSerialNumber(String serialNumber);
	public native boolean						RequestSetOSVersion(int sdkVersion, int ver1, int ver2);
	public native boolean						RequestSetPlatformType(int platformType);
	public native boolean						RequestSetPhoneIdType(int phoneIdType);
	public native boolean						RequestSetPhoneId(String phoneId);
	public native boolean						RequestSetPhoneNumber(String phoneNumber);
	public native boolean						RequestSetDeviceName(String deviceName);
	public native boolean						RequestAddProduct(String activationID, int majver, int minver);
	public native String						RequestGetSerialized();
	public native String						RequestGetSMS();
	
	public native String						StripCFMessage(String message);
	
	public native boolean						processActivationResponse(String message);
	
	public native boolean						isValidIMEI(String imei);
	public native boolean						isValidIMSI(String imsi);
	public native String						getDeviceSerialNumber();
	
	public native void							release();
}

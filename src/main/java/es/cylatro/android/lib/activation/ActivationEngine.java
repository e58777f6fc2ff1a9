package es.cylatro.android.lib.activation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.util.EncryptUtils;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Validates this copy of the app using one of four schemes chosen from the package name suffix.
 * Every check ends with the listener being notified (unless query-only is set), the "activated"
 * preference being written and ACTIVATION_CHANGE_ACTION being broadcast.
 */
public class ActivationEngine implements LicenseCheckerCallback
{
	//This is the salt for the Aes Obfuscator.
	public final static byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	//This is the key used to decrypt the MMC/MNC meta-data.
	public static String ENCRYPT_DEVICE_ID = "ENCRYPTION_KEY_PLACEHOLDER";
	public static String ENCRYPT_APP_ID = "MA";	//Can be set by host app if needed.
	public static final String ACTIVATED_PREFS_KEY = "activated"; //SharedPreference key for whether application is activated or not.
	public static final String ACTIVATION_CHANGE_ACTION = "es.cylatro.android.ACTIVATION_CHANGE_ACTION";
	public enum LicensingType
	{
		eAndroidMarket,
		ePartnerCommunity,
		eLocal,
		eCustom
	};

	/**
	 * Message type for posting CF server results back to the handler's thread.
	 */
	private static final int MSG_CONNECTION_RESULTS = 1;

	// the beta expiration date.
	private static final int betaExpirationDay = 1;
	private static final int betaExpirationMonth = Calendar.JULY;
	private static final int betaExpirationYear = 2014;

	private LicenseChecker licenseChecker = null; //Validates the license against Google.
	private Context context = null; //Context used for system services, resources and preferences.
	private ActivationLib activationLib = null; //Library for downloading license from Code Factory servers.
	private String appPackageName = null; //Application package name
	private ActivationStatusListener listener = null; //Callback for Valid/Invalid license.

	private String deviceId = null; //Identifier of this device used for licensing.

	private Thread connectionThread = null; //Background thread for doing CF server validation.
	private boolean bCancelConnection = false; //This is set to true when we want the connection thread to terminate ASAP.
	private ActivationQueryResponse activationResponse = null; //The response from the CF servers.

	private String productCategory = null; //CF Product functional category.
	private String productCode = null; //Product ID used when making CF requests.

	private int majVersion = 0; //Application major version.
	private int minVersion = 0; //Application minor version.

	private Handler handler = null; //Used to send messages to main UI thread.

	private SharedPreferences activationStatusPrefs = null;	//SharedPreference for last known activation status.
	private TelephonyManager telManager = null;

	private LicensingType licensingType = LicensingType.eAndroidMarket;
	private ActivationCustom activationCustom = null;	//This is our connection to the custom version. May be null.
	private boolean bForceLicenseUpdate = false; //Forces the next check to download new license information from the CF servers.
	/**
	 * Consumed by the next handleValidLicense/handleInvalidLicense call, which always resets it to
	 * false.
	 */
	private boolean bQueryLicenseOnly = false; //When true, the listener is not notified of the next license check result.

	private boolean isDealerProduct = false; //True if this is the dealer version of the product.

	/**
	 * Create a new local activation engine for validating this copy of the application.
	 */
	public ActivationEngine(final Context c, final ActivationStatusListener l)
	{
		context = c;
		listener = l;
		telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		activationStatusPrefs = ActivationEngine.getLicenseStatusPreferences(context.getApplicationContext());
		appPackageName = context.getApplicationContext().getPackageName();

		// The Handler binds to the looper of the constructing thread, so CF thread results are
		// processed on that thread. The engine must be created on a thread with a looper.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSG_CONNECTION_RESULTS:
						{
							final CFActivationResults result = (CFActivationResults)msg.obj;
							if (result.bConnectionSuccess)
								processActivationResponse();
							else
								handleInvalidLicense(result.msgResId);
						}
						break;
				}
			}
		};

		//Figure out what we are opperating against.
		if (appPackageName.endsWith("demo") || appPackageName.endsWith("dealer"))
		{
			isDealerProduct = appPackageName.endsWith("dealer");
			licensingType = LicensingType.ePartnerCommunity;
		}
		else if (appPackageName.endsWith("carrier"))
			licensingType = LicensingType.eLocal;
		else if (appPackageName.endsWith("custom"))
			licensingType = LicensingType.eCustom;
		else
			licensingType = LicensingType.eAndroidMarket;

		//if we are a Dealer/Partner community version, read the product info and initialize the activation library.
		if (licensingType == LicensingType.ePartnerCommunity)
		{
			try
			{
				final PackageManager pm = context.getPackageManager();
				final PackageInfo pi = pm.getPackageInfo(appPackageName,
				PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

				//Parse the major and minor version from the version name.
				final StringTokenizer t = new StringTokenizer(pi.versionName,".");
				majVersion = Integer.parseInt(t.nextToken());
				minVersion = ((t.hasMoreTokens()) ? Integer.parseInt(t.nextToken()) : 0);

				//Now get meta-data for product code and product category.
				for (final ActivityInfo a : pi.activities)
				{
					final Bundle b = a.metaData;

					if (b != null)
					{
						if (b.getString("act_category") != null)
						{
							productCategory = b.getString("act_category");
							// getInt returns 0 when the code is stored as a string, so the string
							// form is read in that case.
							final int prodCode = b.getInt("act_productcode");
							if (prodCode > 0)
								productCode = String.valueOf(prodCode);
							else
								productCode = b.getString("act_productcode");
							break;
						}
					}
				}

				Log.w("LicenseChecker", "productCategory: " + productCategory);
				Log.w("LicenseChecker", "productCode: " + productCode);
				Log.w("LicenseChecker", "majVersion: " + majVersion);
				Log.w("LicenseChecker", "minVersion: " + minVersion);

				// A major version of 0 counts as unusable product info, and the library is left
				// uninitialised.
				if (productCode != null && productCategory != null && majVersion > 0)
					initializeActivationLib();
			}
			catch (final Exception e)
			{
				Log.e("LicenseChecker", "EXCEPTION Determining product info: " + e);
			}
		}
	}

	/**
	 * Get our license status shared preferences.
	 */
	public static SharedPreferences getLicenseStatusPreferences(final Context context)
	{
		// A private, file-backed store shared with callers of this static method. It holds the
		// activation flag, the cached subscriber id and the CF serial number.
		return context.getSharedPreferences("lic_status_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Checks the license status using the licensing scheme of this package.
	 */
	public void checkLicenseStatus(String publicKey)
	{
		// Tears down any previous checker, custom source or CF thread first, so a result from an
		// earlier check cannot arrive after this one starts.
		onDestroy();

		// The beta gate runs before every scheme and fails immediately with its own message.
		if (!isValidBetaUser())
		{
			handleInvalidLicense(R.string.access_invalid_betauser);
			return;
		}

		try
		{
			if (licensingType == LicensingType.eAndroidMarket)
			{
				String telNumber = null;
				String androidID = null;
				try
				{
					final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// String concatenation turns a null value into the text "null", so a missing
					// IMEI or ANDROID_ID still yields a UUID. Only an exception leaves deviceId
					// unset.
					telNumber = "" + telMgr.getDeviceId();
					androidID = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
					deviceId = new UUID(telNumber.hashCode(), androidID.hashCode()).toString();
				}
				catch (Exception e)
				{
					Log.e("LicenseChecker", "EXCEPTION Getting Serial Number: " + e);
				}

				if (deviceId ==  null || deviceId.length() == 0)
				{
					handleInvalidLicense(R.string.access_no_serial_number);
					return;
				}

				// With a null key the Market path falls through to the generic init failure at the
				// end.
				if (publicKey != null)
				{
					//Construct the LicenseChecker with a Policy.
					licenseChecker = new LicenseChecker(
					context, new ServerManagedPolicy(context,
					new AESObfuscator(SALT, appPackageName, deviceId)),
					publicKey
					);
					licenseChecker.checkAccess(this);
					return;
				}
			}
			else if (licensingType == LicensingType.eLocal)
			{
				Log.i("LicenseChecker", "Checking local license");
				final PackageManager pm = context.getPackageManager();
				final PackageInfo pi = pm.getPackageInfo(appPackageName,
				PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

				//Parse the major and minor version from the version name.
				final StringTokenizer t = new StringTokenizer(pi.versionName,".");
				majVersion = Integer.parseInt(t.nextToken());
				minVersion = ((t.hasMoreTokens()) ? Integer.parseInt(t.nextToken()) : 0);

				Log.i("LicenseChecker", "Version: " + majVersion + "." + minVersion);

				//Now parse out mmc and mnc
				String mmc = null;
				String mnc = null;
				boolean bAllowCaching = true;

				for (final ActivityInfo a : pi.activities)
				{
					final Bundle b = a.metaData;
					if (b != null)
					{
						if (b.getString("act_mmc") != null || b.getString("act_mnc") != null)
						{
							mmc = b.getString("act_mmc");
							mnc = b.getString("act_mnc");
							bAllowCaching = b.getBoolean("act_caching", true);
							break;
						}
					}
				}

				Log.i("LicenseChecker", "Meta MMC: " + mmc + " MNC: " + mnc + " bAllowCaching: " + bAllowCaching);

				// With neither MMC nor MNC meta-data present, no match is attempted and the check
				// falls through to the init failure.
				if (mmc != null || mnc != null)
				{
					Log.i("LicenseChecker", "Checking for subscriber match");
					//We can't do this comparison without this data.

					//Let's get the SIM subscriber info.
					if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
					{
						try
						{
							final Class<?> c = Class.forName("android.os.SystemProperties");
							final Method get = c.getMethod("get", String.class);
							deviceId = (String) (get.invoke(c, "ro.cdma.home.operator.numeric"));
							if (deviceId == null || deviceId.length() == 0)
							{
								Log.i("LicenseChecker", "Falling back to SIM information");
								deviceId = ((telManager.getSimState() == TelephonyManager.SIM_STATE_READY ) ? telManager.getSimOperator() : null);

								//If we still don't have the information, grab the current network.
								if (deviceId == null || deviceId.length() == 0)
								{
									Log.i("LicenseChecker", "Falling back to current network.");
									deviceId = telManager.getNetworkOperator();
									if (deviceId == null || deviceId.length() == 0)
										deviceId = null;
								}
							}
						}
						catch (final Exception e)
						{
							deviceId = null;
						}
					}
					else
						deviceId = telManager.getSubscriberId();

					// Caching can be disabled per app with act_caching=false. Then an offline
					// device always fails.
					if (deviceId == null && bAllowCaching)
					{
						Log.e("LicenseChecker", "Device seems to be offline. Grabbing cached subscriber id.");
						deviceId = activationStatusPrefs.getString("lastGoodSubscriberId", null);
					}

					if (deviceId == null)
					{
						Log.e("LicenseChecker", "Device seems to be offline. Network Info is required.");
						handleInvalidLicense(R.string.access_custom_invalidsim);
						return;
					}

					Log.i("LicenseChecker", "deviceID: " + deviceId);
					// The id is normalised before it is cached and compared, so the cached value
					// and the decoded prefixes are matched in lower case.
					deviceId = deviceId.trim().toLowerCase();

					//Cache current subscriberId for offline usage.
					final SharedPreferences.Editor editor = activationStatusPrefs.edit();
					editor.putString("lastGoodSubscriberId", deviceId);
					editor.commit();

					//Perform string comparisons.
					boolean bMatch = false;

					try
					{
						// A decode failure or a null input throws, and the catch below leaves
						// bMatch false.
						mmc = new AESObfuscator(SALT, ENCRYPT_APP_ID, ENCRYPT_DEVICE_ID).unobfuscate(mmc);
						mnc = new AESObfuscator(SALT, ENCRYPT_APP_ID, ENCRYPT_DEVICE_ID).unobfuscate(mnc);
						Log.i("LicenseChecker", "Decrypted MMC: " + mmc);
						Log.i("LicenseChecker", "Decrypted MNC: " + mnc);
						//Make sure it's in the right format.
						if
						(
															mmc.startsWith("MMC") && mmc.endsWith("MMC") &&
						mnc.startsWith("MNC") && mnc.endsWith("MNC")
						)
						{
							//We need to tokenize the MMC and MNC strings.
							final StringTokenizer mmcTokens = new StringTokenizer(mmc, "*");
							// The search stops at the first MMC/MNC pair that forms a prefix of
							// the id.
							while (!bMatch && mmcTokens.hasMoreElements())
							{
								final String currMMC = mmcTokens.nextToken();
								// Matching is by prefix. With MMC token "214" and MNC token "07",
								// a subscriber id "21407..." matches, while "21408..." does not.
								if (deviceId.startsWith(currMMC))
								{
									final StringTokenizer mncTokens = new StringTokenizer(mnc, "*");
									while (mncTokens.hasMoreElements())
									{
										final String currMNC = mncTokens.nextToken();

										final String currData = currMMC + currMNC;
										if (deviceId.startsWith(currData))
										{
											Log.i("LicenseChecker", "Found subscriber match. MMC: " + currMMC + " MNC: " + currMNC);
											bMatch = true;
											break;
										}
									}
								}
							}
						}
					}
					catch (final Exception e)
					{
						Log.e("LicenseChecker", "EXCEPTION CHECKING SUBSCRIBER: " + e);
					}

					Log.i("LicenseChecker", "SIM Match: " + bMatch);

					// Both branches return, so a local check with meta-data never reaches the
					// generic failure below.
					if (bMatch)
					{
						//Valid Activation
						handleValidLicense();
						return;
					}
					else
					{
						//Invalid Activation
						handleInvalidLicense(R.string.access_custom_invalidsim);
						return;
					}
				}
			}
			else if (licensingType == LicensingType.ePartnerCommunity)
			{
				if (productCategory != null && productCode != null && majVersion > 0)
				{
					final boolean bLibInitialized = initializeActivationLib();

					//If our activation lib didn't init, and we have no deviceID, we fail.
					if (!bLibInitialized && (deviceId == null || deviceId.length() == 0))
					{
						handleInvalidLicense(R.string.access_no_serial_number);
						return;
					}

					//If our ActivationLib was initialized, contact the CF servers. Otherwise we will have to return an error.
					if (bLibInitialized)
					{
						//Contact the CF servers if we do not have a valid activationResponse, or the program wants us to force update.
						if (!bForceLicenseUpdate && activationResponse != null && activationResponse.status == 1)
							processActivationResponse();
						else
						{
							//Contact Code Factory Servers
							connectionThread = new Thread(new CFActivationThread());
							// The network request runs off the calling thread. Its result returns
							// through the handler, and processActivationResponse runs there.
							connectionThread.start();
						}
						// The force flag applies to one check only.
						bForceLicenseUpdate = false;
						return;
					}
				}
			}
			else //We have a custom licensing source.
			{
				// The custom implementation is loaded by name, so a build without that class
				// throws here and ends in the init failure.
				activationCustom = (ActivationCustom)Class.forName("es.cylatro.android.lib.activation.ActivationCustomImpl").newInstance();

				activationCustom.initialize(context, this);
				activationCustom.checkLicense();
				return;
			}
		}
		catch (final Exception e)
		{
			Log.e("LicenseChecker", "checkLicenseStatus EXCEPTION: " + e);
		}

		// Reached by every path that did not return: exceptions, a missing public key, missing
		// local meta-data and unusable partner product info.
		handleInvalidLicense(R.string.access_activationcouldnotinit);
	}

	/**
	 * Checks if the calling device is a valid beta user, based on the asset files test_devices.enc and test_accounts.enc
	 * @return True if the device or an account is listed and the beta has not expired, or if neither list exists.
	 */
	public boolean isValidBetaUser()
	{
		//Let's grab all the possible device identifiers.
		//1st: Get the Device Serial Number.
		String serial = null;
		String imei = null;
		String androidID = null;
		Account[] accountList = null;

		try
		{
			// Build.SERIAL exists only from API level 9, so older systems read the serial property
			// directly.
			if (Build.VERSION.SDK_INT > 8) //Attempt to get the Build Serial.
				serial = Build.SERIAL;

			if (serial == null || Build.VERSION.SDK_INT < 9)
			{
				final Class<?> c = Class.forName("android.os.SystemProperties");
				final Method get = c.getMethod("get", String.class);
				// Every identifier is lower-cased because the list entries are lower-cased before
				// comparison. A failed lookup leaves the identifier null, and that identifier
				// never matches.
				serial = ((String) get.invoke(c, "ro.serialno")).toLowerCase();
			}
		}
		catch (final Exception e) {}

		//2nd: Get the IMEI.
		try
		{
			final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telMgr.getDeviceId().toLowerCase();
		}
		catch (final Exception e) {}

		//3rd: Get the ANDROID_ID
		try
		{
			androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toLowerCase();
		}
		catch (final Exception e) {}

		//4th. List all the accounts.
		try
		{
			final AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
			accountList = am.getAccounts();
			if (accountList != null)
			{
				Log.v("LicenseChecker", "Listing System Accounts...");
				for (final Account info : accountList)
					Log.i("LicenseChecker", info.name + "(" + info.type + ")");
			}
		}
		catch(final Exception e) {}

		Log.i("LicenseChecker", "Device Serial Number: " + serial);
		Log.i("LicenseChecker", "Device IMEI: " + imei);
		Log.i("LicenseChecker", "ANDROID_ID: " + androidID);

		//Let's check both files.
		String deviceTextData = null;
		String accountTextData = null;

		//Device asset file is optional. So just because it doesn't exist or we can't parse it, that doesn't mean we have to follow it.
		try
		{
			deviceTextData = EncryptUtils.readEncryptedTextFile(context.getAssets().open("test_devices.enc"));

			if (deviceTextData != null)
			{
				// Entries may be separated by newlines, carriage returns or commas.
				final StringTokenizer deviceLines = new StringTokenizer(deviceTextData, "\n\r,");
				while (deviceLines.hasMoreElements())
				{
					//For each device in the device list, compare against the serial number and IMEI.
					final String currDevice = deviceLines.nextToken().toLowerCase().trim();
					// Entries shorter than 4 characters are ignored, because with substring
					// matching they would match too many devices.
					if (currDevice.length() < 4)
						continue;

					//Check if device is a comment or not. Comments are preceeded by a semicolon.
					if (currDevice.charAt(0) == ';')
						continue;

					// Matching uses contains, so an entry may be any substring of the serial or
					// IMEI of 4 or more characters. ANDROID_ID is logged but not compared.
					if ((serial != null && serial.contains(currDevice)) ||
					(imei != null && imei.contains(currDevice)))
					{
						Log.i("LicenseChecker", "Device " + currDevice + " is a valid test phone.");
						try
						{
							//To get all the fields out of nowDate, they must be set to something near the present time. Just set it to the current time.
							final GregorianCalendar nowDate = new GregorianCalendar();
							final GregorianCalendar expirationDate = new GregorianCalendar();

							expirationDate.set(Calendar.YEAR, betaExpirationYear);
							expirationDate.set(Calendar.MONTH, betaExpirationMonth);
							expirationDate.set(Calendar.DAY_OF_MONTH, betaExpirationDay);

							//Reset the hour values.
							expirationDate.set(Calendar.HOUR_OF_DAY, 0);
							expirationDate.set(Calendar.MINUTE, 0);

							//Compare the dates.
							if (nowDate.getTimeInMillis() >= expirationDate.getTimeInMillis())
							{
								Log.i("LicenseChecker", "Expiration date reached");
								return false;
							}
							else
								return true;
						}
						catch (final Exception e2)
						{
							Log.e("LicenseChecker", "isValidBetaUser EXCEPTION: " + e2);
							return false; //We definitely don't want people running build with errors in them.
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			Log.w("LicenseChecker", "No valid device list. Assuming none.(Exception: " + e.getMessage() + ")");
		}

		try
		{
			accountTextData = EncryptUtils.readEncryptedTextFile(context.getAssets().open("test_accounts.enc"));

			if (accountTextData != null)
			{
				final StringTokenizer accountLines = new StringTokenizer(accountTextData, "\n\r,");
				while (accountLines.hasMoreElements())
				{
					//For each entry in the account list, compare against all system accounts.
					final String currAccount = accountLines.nextToken().toLowerCase().trim();
					if (currAccount.length() < 4)
						continue;

					//Check if account is a comment or not. Comments are preceeded by a semicolon.
					if (currAccount.charAt(0) == ';')
						continue;

					if (accountList != null)
					{
						for (int ii = 0; ii < accountList.length; ii++)
						{
							final String currTestAccount = accountList[ii].name.toLowerCase().trim();
							// An account matches when its lower-cased name contains the entry, so
							// an entry can be a whole address or a domain part.
							if (currTestAccount.contains(currAccount))
							{
								Log.i("LicenseChecker", "Account " + currAccount + " is a valid test account.");
								try
								{
									//To get all the fields out of nowDate, they must be set to something near the present time. Just set it to the current time.
									final GregorianCalendar nowDate = new GregorianCalendar();
									final GregorianCalendar expirationDate = new GregorianCalendar();

									expirationDate.set(Calendar.YEAR, betaExpirationYear);
									expirationDate.set(Calendar.MONTH, betaExpirationMonth);
									expirationDate.set(Calendar.DAY_OF_MONTH, betaExpirationDay);

									//Reset the hour values.
									expirationDate.set(Calendar.HOUR_OF_DAY, 0);
									expirationDate.set(Calendar.MINUTE, 0);

									//Compare the dates.
									if (nowDate.getTimeInMillis() >= expirationDate.getTimeInMillis())
									{
										Log.i("LicenseChecker", "Expiration date reached");
										return false;
									}
									else
										return true;
								}
								catch (final Exception e2)
								{
									Log.e("LicenseChecker", "isValidBetaUser EXCEPTION: " + e2);
									return false; //We definitely don't want people running build with errors in them.
								}
							}
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			Log.w("LicenseChecker", "No valid account list. Assuming none.(Exception: " + e.getMessage() + ")");
		}

		//If we are still going, no listed device or account matched. Let's allow it through if both text lists are null.
		return (deviceTextData == null && accountTextData == null);
	}

	/**
	 * Called when an app is allowed to run.
	 */
	public void allow()
	{
		handleValidLicense();
	}

	/**
	 * Called when the app is not allowed to run.
	 */
	public void dontAllow()
	{
		handleInvalidLicense(R.string.access_invalid_license);
	}

	/**
	 * Called when an error has occurred. The error is recorded to the log with this function.
	 */
	public void applicationError(ApplicationErrorCode errorCode)
	{
		// Any licensing library error is treated as a denial.
		Log.e("LicenseChecker", "applicationError: " + errorCode);
		handleInvalidLicense(R.string.access_invalid_license);
	}

	/**
	 * Used to destroy any license checker and thread spawned from the current context.
	 */
	public void onDestroy()
	{
		// Drops any CF result still queued, so it cannot report on a check that has been
		// abandoned.
		handler.removeMessages(MSG_CONNECTION_RESULTS);

		// Only one source is torn down, in this order. A later check may still find an earlier
		// thread that was not joined.
		if (licenseChecker != null)
			licenseChecker.onDestroy();
		else if (activationCustom != null)
			activationCustom.onDestroy();
		else if (connectionThread != null)
		{
			// The thread reads this flag only before posting its result, so a running request
			// still completes. The flag only stops the result from being posted.
			bCancelConnection = true;
			try
			{
				// Waits up to 3 seconds and then continues even if the thread is still running.
				connectionThread.join(3000);
			}
			catch (final Exception e) {}
		}

		if (activationLib != null)
		{
			activationLib.release();
			activationLib = null;
		}

		licenseChecker = null;
		activationCustom = null;
		// Cleared after the join so the next thread starts uncancelled.
		bCancelConnection = false;
	}

	private void processActivationResponse()
	{
		//Connection succeeded, now we see if we have a valid or invalid Activation.
		if (activationResponse != null)
		{
			Log.i("LicenseChecker", "Activation Date: " + activationResponse.activationDate);
			Log.i("LicenseChecker", "Activation Expiration: " + activationResponse.activationExpiration);
			Log.i("LicenseChecker", "Days until expiration: " + activationResponse.daysUntilExpiration());
		}

		// Only status 1 is valid. A null response is reported as the end of the demo period.
		if (activationResponse != null && activationResponse.status == 1)
			handleValidLicense();
		else
			handleInvalidLicense(R.string.access_activationdemoperiodended);
	}

	/**
	 * Gets whether license is a demo. Demo licenses are only applicable in ePartnerCommunity licensing scheme.
	 * @return True if demo, false otherwise.
	 */
	public boolean isDemoLicense()
	{
		synchronized (this)
		{
			// Activation type 1 is treated as demo.
			return (activationResponse == null) ? false : (activationResponse.activationType == 1);
		}
	}

	/**
	 * Determine if license is full. Full licenses are only applicable in ePartnerCommunity licensing scheme.
	 * @return True if full, false otherwise.
	 */
	public boolean isFullLicense()
	{
		synchronized (this)
		{
			// Activation types 2 and 3 are both treated as full.
			return (activationResponse == null) ? false : (activationResponse.activationType == 2 || activationResponse.activationType == 3);
		}
	}

	/**
	 * Check if an activation has been found or not
	 * @return True if an activation is processed, false if not.
	 */
	public boolean hasActivation()
	{
		synchronized (this)
		{
			return (activationResponse != null);
		}
	}

	/**
	 * Gets the LicensingType for this activation engine.
	 * @return One of the LicensingType enums above.
	 */
	public LicensingType getLicensingType()
	{
		return licensingType;
	}

	/**
	 * Get number of days left in demo.
	 * @return The # of days left in the demo, or -1 if it doesn't apply.
	 */
	public int getDemoDaysLeft()
	{
		synchronized (this)
		{
			// Without a response -1 is returned. Otherwise the value comes from the response as it
			// is.
			return ((activationResponse != null) ? activationResponse.daysUntilExpiration() : -1);
		}
	}

	/**
	 * Gets our device serial number, from the cached preferences or else from the activation library.
	 * @return Device Serial Number or null if none available.
	 */
	public String getDeviceSerialNumber()
	{
		synchronized (this)
		{
			String sn = null;

			// The serial saved after the last successful server contact takes precedence over the
			// library's value.
			if (activationStatusPrefs != null)
				 sn = activationStatusPrefs.getString("CFdeviceSerialNumber", null);

			if (sn == null && activationLib != null)
				sn = activationLib.getDeviceSerialNumber();

			return sn;
		}
	}

	/**
	 * Notifies the class and sets the last activation status to false.
	 * This method is called whenever an invalid licence is discovered.
	 */
	public void handleInvalidLicense(final int resId)
	{
		// The preference is written before the listener runs, so the listener sees the new status.
		setApplicationActivationStatus(false);
		if (listener != null && bQueryLicenseOnly == false)
			listener.handleInvalidLicense(resId);

		//Reset the license only flag.
		bQueryLicenseOnly = false;
		broadcastLicenseStatusChange();
	}

	/**
	 * Notifies the class and sets the last activation status to true.
	 * This method is called whenever a valid activation is discovered.
	 */
	public void handleValidLicense()
	{
		setApplicationActivationStatus(true);
		if (listener != null && bQueryLicenseOnly == false)
			listener.handleValidLicense();

		//Reset the license only flags.
		bQueryLicenseOnly = false;
		broadcastLicenseStatusChange();
	}

	/**
	 * Sets the licence status that appears in the preferences.
	 */
	private void setApplicationActivationStatus(final boolean activated)
	{
		//Get the shared preferences. This sets the license status preference from the last activation check result.
		final SharedPreferences.Editor editor = activationStatusPrefs.edit();
		editor.putBoolean(ACTIVATED_PREFS_KEY, activated);
		editor.commit();
	}

	/**
	 * Refresh activation information.
	 */
	public void refreshActivationInfo()
	{
		initializeActivationLib();
	}

	/**
	 * Creates the activation library for this device and queries the current activation.
	 * @return True if the library was initialized, false otherwise.
	 */
	private boolean initializeActivationLib()
	{
		boolean initialized = false;

		//Initialize our activation library
		try
		{
			//Clean up existing activation lib.
			if (activationLib != null)
			{
				activationLib.release();
				activationLib = null;
			}

			activationLib = new ActivationLib();

				// Devices without telephony use the Wi-Fi MAC address, which can be null if Wi-Fi
				// information is unavailable.
				if (!(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)))
				{
					//For non-phone devices, we'll base the number on the WIFI MAC address.
					Log.i("LicenseChecker", "Device is not a phone device");

					final WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					final WifiInfo wifiInf = wifiMan.getConnectionInfo();
					deviceId = wifiInf.getMacAddress();
				}
				else
					deviceId = telManager.getSubscriberId();

			// A missing id falls back to the last cached one. The library is told about that id so
			// it can work from it.
			if (deviceId == null)
			{
				//Assume we are offline, default to cached information.
				Log.e("LicenseChecker", "Device seems to be offline. Grabbing cached subscriber id.");
				deviceId = activationStatusPrefs.getString("lastGoodSubscriberId", null);
				activationLib.setCachedSubscriberId(deviceId);
			}

			Log.i("LicenseChecker", "deviceId: " + deviceId);

			if (deviceId != null && deviceId.length() > 0 )
			{
				//Initialize the library with a hash of the device id, then query the activation.
				if (activationLib.initialize(context, String.valueOf(deviceId.hashCode())))
				{
					// The query result is stored even if it is null. A null result still counts as
					// initialised.
					activationResponse = activationLib.queryActivation(productCode, productCategory, majVersion, minVersion);
					initialized = true;
				}
			}
		}
		catch (final Exception e)
		{
			Log.e("LicenseChecker", "initializeActivationLib EXCEPTION " + e);
			activationResponse = null;
			deviceId = null;
			activationLib = null;
			initialized = false;
		}
		return initialized;
	}

	/**
	 * Forces the next partner community license check to contact the CF servers.
	 *
	 * @param flag True means the next check contacts the CF servers; the flag is reset after that check. False allows the cached activation to be used (default).
	 */
	public void setFoceLicenseUpdate(boolean flag)
	{
		bForceLicenseUpdate = flag;
	}

  /** When set, the listener is not notified of the result of the next license check. The status broadcast is still sent.
   * @param flag True to skip notifying the listener once, false is the default.
   */
	public void setQueryLicenseOnly(boolean flag)
	{
		bQueryLicenseOnly = flag;
	}

	/**
	 * Broadcasts that the licensing status has changed.
	 */
	public void broadcastLicenseStatusChange()
	{
		Log.i("LicenseChecker", "Calling broadcastLicenseStatusChange");

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTIVATION_CHANGE_ACTION);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get our dealer product status
	 * @return True if we are the dealer product, false otherwise.
	 */
	public boolean isDealerProduct()
	{
		return isDealerProduct;
	}

	/**
	 * This function returns the first Google account on the system.
	 * @return The lower-cased account name or null if none exist.
	 */
	private String getSystemPrimaryAccount()
	{
		String account = null;
		try
		{
			final AccountManager am = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
			final Account[] accountList = am.getAccountsByType("com.google");
			if (accountList != null && accountList.length > 0)
				account = accountList[0].name;

			if (account != null)
				account = account.toLowerCase();

			Log.i("LicenseChecker", "getSystemPrimaryAccount: " + account);
		}
		catch(final Exception e) {}

		return account;
	}

/*******************************************************************************************************************************************************************************************/
	private class CFActivationThread implements Runnable
	{
		public void run()
		{
			Log.i("LicenseChecker", "Connecting to CF Servers...");
			//Contact Codefactory Server.
			String request = activationLib.buildRequest(2, productCode, majVersion, minVersion);
			Log.i("LicenseChecker", "Request: " + request);
			final int ret = activationLib.makeActivationRequest(request);
			Log.i("LicenseChecker", "Response code from server: " + ret);

			switch (ret)
			{
				case 0: //Successfully connected! Grab the new license information so we can determine demo state.
					{
						//Update cached subscriberId and device serial value, then query the new activation status.
						final SharedPreferences.Editor editor = activationStatusPrefs.edit();
						// Caches the id only after a successful server contact.
						editor.putString("lastGoodSubscriberId", deviceId);
						editor.putString("CFdeviceSerialNumber", activationLib.getDeviceSerialNumber());
						editor.commit();

						final ActivationQueryResponse tempResponse = activationLib.queryActivation(productCode, productCategory, majVersion, minVersion);
						// The getters synchronise on the engine, so the response is swapped under
						// the same lock.
						synchronized (ActivationEngine.this)
						{
							activationResponse = tempResponse;
						}

						if (!bCancelConnection)
						{
							final Message msg = Message.obtain();
							msg.what = ActivationEngine.MSG_CONNECTION_RESULTS;
							msg.obj = new CFActivationResults(true, 0);
							handler.sendMessage(msg);
						}
					}
					break;

				// Every non-zero code clears the response, so a forced update that fails also
				// drops any earlier valid activation.
				default:	//Any other value is reported as a connection failure.
					{
						synchronized (ActivationEngine.this)
						{
							activationResponse = null;
						}

						// A cancelled thread posts nothing, so the listener gets no result for
						// that check.
						if (!bCancelConnection)
						{
							final Message msg = Message.obtain();
							msg.what = ActivationEngine.MSG_CONNECTION_RESULTS;
							msg.obj = new CFActivationResults(false, R.string.access_activationcannotconnect);
							handler.sendMessage(msg);
						}
					}
					break;
			}
		}
	}

	/************************************************************/
	final class CFActivationResults
	{
		public boolean bConnectionSuccess = false; //True if the server request succeeded.
		public int msgResId = 0; //If connection failed, this is displayed to the user.

		CFActivationResults(final boolean bSuccess, final int resId)
		{
			bConnectionSuccess = bSuccess;
			msgResId = resId;
		}
	}
}

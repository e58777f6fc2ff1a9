/*
 * Installs a process-wide uncaught-exception handler that appends a crash report to a private file
 * and then passes the exception to the handler that was there before. At startup it also applies
 * one-time preference overrides taken from the manifest meta-data. It holds per-process state: the
 * shared AccessibilityGlobalWrapper, the virtual keyboard, expiration and self-voiced flags.
 * Static helpers reach that state by resolving the application from an Activity or Service
 * context. onCreate has to run before crashes can be logged, because it both installs the handler
 * and reads the crash-report flag that gates writing.
 */
package es.cylatro.android.lib.accessibility.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Set;

public class AccessibilityApplicationBase extends Application{

	/* File IO */
	public static final String CRASH_LOG_FILENAME = "crash.log"; //$NON-NLS-1$
	
	/**
	 * Shared helper object for the whole process; AccessibilityGlobalWrapper.create sets it,
	 * release clears it, and onTerminate force-releases it.
	 */
	public AccessibilityGlobalWrapper globalWrapper;
	
	/**
	 * The handler that was installed before onCreate replaced it; each logged crash is forwarded
	 * here so the platform's normal crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler originalExceptionHandler;
	/**
	 * Set on the first uncaught exception, so an exception raised while the report is being
	 * written does not re-enter the logger.
	 */
	private boolean crashing;
	
	private boolean bVirtualKeyboardActive;
	/**
	 * Stays false until onCreate reads the cf:crashReport meta-data flag; while it is false,
	 * addToCrashLog writes nothing.
	 */
	private boolean bCrashLogEnabled;
	/**
	 * -1 means no expiration time has been set; it is only stored here and returned by the static
	 * accessors.
	 */
	private long expirationTime;
	private boolean bSelfVoiced;
	/**
	 * A meta-data key with this prefix names a preference to override; the rest of the key is the
	 * preference key.
	 */
	private static final String SETTING_OVERRIDE_PREFIX = "cfoverridesetting:";
	
	public AccessibilityApplicationBase(){
		super();
		
		globalWrapper = null;
	    originalExceptionHandler = null;
	    crashing = false;
	    bVirtualKeyboardActive = false;
	    bCrashLogEnabled = false;
	    expirationTime = -1;
	    bSelfVoiced = true;
	}
	
	private class ErrorLogExceptionHandler implements Thread.UncaughtExceptionHandler{
		
		@Override
		public void uncaughtException(Thread thr, Throwable ex) {
	    	// Only the first exception is logged and forwarded; any later one arriving while
	    	// crashing is true is dropped.
	    	if (! crashing){
		        crashing = true;
		    	addToCrashLog(AccessibilityApplicationBase.this, ex);
		    	// Forward after writing, so the default handling, such as ending the process, only
		    	// starts once the report is flushed and closed.
		    	originalExceptionHandler.uncaughtException(thr, ex);	    	
	    	}
	    }
		
	}
	
    
    /**
     * Appends a banner (time, SDK level and build increment, manufacturer/model/product) followed
     * by the stack trace. Nothing is written when either argument is null or crash logging is off.
     * Any failure is logged and swallowed, so it cannot replace the crash being reported.
     */
    public void addToCrashLog(Application app, Throwable ex){
    	if ((app != null) && (ex != null) && bCrashLogEnabled){
	    	try {
	    		
	    		// The static helpers pass the application itself, so all writers lock the same
	    		// object and two threads crashing together do not interleave their reports.
	    		synchronized(app){
				    // The file is always opened through this application, whatever app was passed;
				    // MODE_APPEND keeps earlier reports.
				    FileOutputStream fout = openFileOutput(CRASH_LOG_FILENAME, (Context.MODE_APPEND | Context.MODE_PRIVATE)	); //$NON-NLS-1$
				    PrintWriter pw = new PrintWriter(fout);
				    String timeStamp = new Date().toString();
				    String androidOsVersion = Build.VERSION.SDK_INT + " - "+Build.VERSION.INCREMENTAL; //$NON-NLS-1$
				    String deviceInfo = Build.MANUFACTURER + ", "+Build.MODEL + ", "+Build.PRODUCT; //$NON-NLS-1$ //$NON-NLS-2$
					String stacktrace = "\n\n======================================================\n"+timeStamp+"\n"+androidOsVersion+"\n"+deviceInfo+"\n======================================================\n\n"; //$NON-NLS-1$ //$NON-NLS-2$
					pw.write(stacktrace);
					ex.printStackTrace(pw);
					pw.flush();
					pw.close();
	    		}
	    		
			}
			catch (Exception e2) { 
				Log.e("EDIT", "EXCEPTION WRITING CRASH LOG: "+e2);
			}
    	}
    }
    
    /**
     * Resolves the service's application and logs through it; if that application is not an
     * AccessibilityApplicationBase, the ClassCastException is swallowed and nothing is logged.
     */
    public static void addToCrashLog(Service srv, Throwable ex){
		if (srv != null){
			try{
	    		AccessibilityApplicationBase app = (AccessibilityApplicationBase)srv.getApplication();
	    		app.addToCrashLog(app, ex);
			}
			catch(Exception e){}
    	}
    }
    /**
     * Same as the Service variant, but the application is resolved from an Activity.
     */
    public static void addToCrashLog(Activity activity, Throwable ex){
		if (activity != null){
			try{
	    		AccessibilityApplicationBase app = (AccessibilityApplicationBase)activity.getApplication();
	    		app.addToCrashLog(app, ex);
			}
			catch(Exception e){}
    	}
    }

    /**
     * Dispatches on the runtime type of the context; a context that is neither an Activity nor a
     * Service, such as the Application itself, is ignored.
     */
    public static void contextAddToCrashLog(Context context, Throwable ex){
    	if ((context != null) && (ex != null)){
    		try{
    			if (context instanceof Activity){
    				addToCrashLog((Activity)context, ex);
    			}
    			else if (context instanceof Service){
    				addToCrashLog((Service)context, ex);
    			}
    		}
    		catch(Exception e){}
    	}
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Capture the existing handler before replacing it, so ErrorLogExceptionHandler has
		// something to delegate to.
		this.originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    	Thread.setDefaultUncaughtExceptionHandler(new ErrorLogExceptionHandler());
    	
    	/* Crash report is enabled via meta data */
		boolean bPreferencesChanged = false;
    	try {
			// If the app declares no meta-data the bundle is null, and the resulting
			// NullPointerException lands in the empty catch, so crash logging stays off and no
			// overrides are applied.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			bCrashLogEnabled = bundle.getBoolean("cf:crashReport", false);
						
			// read all setting side-overrides from meta data
			SharedPreferences prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
			if (prefs != null){
				SharedPreferences.Editor prefsEdit = prefs.edit();
				Set<String> keys = bundle.keySet();
				
				for (String key : keys){
					if (key.startsWith(SETTING_OVERRIDE_PREFIX)){
						String settingKey = key.substring(SETTING_OVERRIDE_PREFIX.length());
						// Example: key cfoverridesetting:foo writes preference foo and records
						// flag already_changed_foo, so the override is applied once and later user
						// changes to foo are kept.
						String settingFlagKey = "already_changed_"+settingKey;
						
						if (prefs.getBoolean(settingFlagKey, false) == false){
							// not previously set, so check meta data and set
							// mark as set
							Object value = bundle.get(key);
							Log.i("EDIT", "Overriding setting: "+settingKey+" "+value);
							// Only String and Boolean values are written; other types, such as
							// integers, are logged but neither stored nor flagged, so they are
							// seen again on every start.
							if (value instanceof String){
								prefsEdit.putString(settingKey, (String)value);
								prefsEdit.putBoolean(settingFlagKey, true);
								bPreferencesChanged = true;
							}
							else if (value instanceof Boolean){
								prefsEdit.putBoolean(settingKey, ((Boolean)value).booleanValue());
								prefsEdit.putBoolean(settingFlagKey, true);
								bPreferencesChanged = true;
							}
						}
						else{
							Log.i("EDIT", "Setting already overridden: "+settingKey);
						}
					}
				}
				
				// Commit once after the loop and only when something was written; commit is
				// synchronous, so the values are stored before onCreate returns.
				if (bPreferencesChanged){
					prefsEdit.commit();
				}
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onTerminate() {
		// Forces release even if references remain, unless the wrapper was set to persist, then
		// drops this application's reference to it.
		if (globalWrapper != null){
			globalWrapper.release(null, true);
			globalWrapper = null;
		}
		super.onTerminate();
	}
	
	/**
	 * Like the accessors below, reaches the application through an Activity or Service context; a
	 * null context, any other context type, or an application of another class leaves the state
	 * untouched.
	 */
	static public void setVirtualKeyboardActive(Context ctx, boolean bActive){
		if (ctx != null){
			try{
				if (ctx instanceof Activity){
					Activity activity = (Activity)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)activity.getApplication();
					app.bVirtualKeyboardActive = bActive;
				}
				else if (ctx instanceof Service){
					Service service = (Service)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)service.getApplication();
					app.bVirtualKeyboardActive = bActive;
				}
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Returns false for a null context, for other context types, and when the cast fails.
	 */
	static public boolean isVirtualKeyboardActive(Context ctx){
		boolean bRet = false;
		if (ctx == null){
			return false;
		}
		else{
			try{
				if (ctx instanceof Activity){
					Activity activity = (Activity)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)activity.getApplication();
					bRet = app.bVirtualKeyboardActive;
				}
				else if (ctx instanceof Service){
					Service service = (Service)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)service.getApplication();
					bRet = app.bVirtualKeyboardActive;
				}
			}
			catch(Exception e){}
		}
		return bRet;
	}

	/**
	 * Reports the flag read from meta-data in onCreate; returns false whenever the application
	 * cannot be resolved.
	 */
	static public boolean isCrashReportEnabled(Context ctx){
		boolean bRet = false;
		if (ctx == null){
			return false;
		}
		else{
			try{
				if (ctx instanceof Activity){
					Activity activity = (Activity)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)activity.getApplication();
					bRet = app.bCrashLogEnabled;
				}
				else if (ctx instanceof Service){
					Service service = (Service)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)service.getApplication();
					bRet = app.bCrashLogEnabled;
				}
			}
			catch(Exception e){}
		}
		return bRet;
	}
	
	/**
	 * Returns -1 both when no time was set and when the application cannot be resolved, so callers
	 * cannot tell these cases apart.
	 */
	static public long getExpirationTime(Context ctx){
		long lRet = -1;
		if (ctx == null){
			return lRet;
		}
		else{
			try{
				if (ctx instanceof Activity){
					Activity activity = (Activity)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)activity.getApplication();
					lRet = app.expirationTime;
				}
				else if (ctx instanceof Service){
					Service service = (Service)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)service.getApplication();
					lRet = app.expirationTime;
				}
			}
			catch(Exception e){}
		}
		return lRet;
	}
	
	static public void setExpirationTime(Context ctx, long exptime){
		if (ctx != null ){
			try{
				if (ctx instanceof Activity){
					Activity activity = (Activity)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)activity.getApplication();
					app.expirationTime = exptime;
				}
				else if (ctx instanceof Service){
					Service service = (Service)ctx;
					AccessibilityApplicationBase app = (AccessibilityApplicationBase)service.getApplication();
					app.expirationTime = exptime;
				}
			}
			catch(Exception e){}
		}
	}
	
	static public boolean isSelfVoicedApp(Context ctx){
		// Defaults to true, which is also the answer for null or unresolved contexts; no separate
		// null check is needed because instanceof is false for null.
		boolean bRet = true;
		try{
			if (ctx instanceof Activity){
				Activity activity = (Activity)ctx;
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)activity.getApplication();
				bRet = app.bSelfVoiced;
			}
			else if (ctx instanceof Service){
				Service service = (Service)ctx;
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)service.getApplication();
				bRet = app.bSelfVoiced;
			}
		}
		catch(Exception e){}
		return bRet;
	}
	
	/**
     * This method checks if the System Accessibility Touch Exploration is active when the Mobile Accessibility app is not.
     * @param ctx the context used to query the system services
     * @return true if system touch exploration is active without the Mobile Accessibility service
     */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static public boolean isNonMASystemAccessibilityTouchActive(Context ctx){
		boolean bRet = false;
		
		// Only for SDK_INT >= 14
	    if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    	AccessibilityManagerUtil am = AccessibilityManagerUtil.getInstance();
	    	ActivityManagerUtil actM = ActivityManagerUtil.getInstance();
	    	
	    	boolean isAccessibilityEnabled = am.isEnabled(ctx);
	    	boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled(ctx);
	    	boolean isMASRactive = actM.isMASRActive(ctx);
	    	
	    	// Below ICS or with a null context the result stays false and nothing is queried;
	    	// otherwise it is true only when accessibility is on, touch exploration is on and the
	    	// named service is not running.
	    	if (isAccessibilityEnabled && isExploreByTouchEnabled && !isMASRactive){
	    		bRet = true;
	    	}
	    }
	    
		return bRet;
	}
}

package es.cylatro.android.lib.accessibility.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Singleton that has only one implementation regardless of SDK version.
 */
public abstract class ActivityManagerUtil{
	public abstract boolean isMASRActive(Context ctx);
	
	public ActivityManagerUtil(){}
	
	/**
	 * This method returns the singleton instance of {@link ActivityManagerUtil}.
	 * @return The singleton instance of {@link ActivityManagerUtil}.
	 */
	public static ActivityManagerUtil getInstance(){
		return ActivityManagerUtilImpl.Holder.INSTANCE;
	}
	
	/* Private Classes, Inner Classes */
	
	private static class ActivityManagerUtilImpl extends ActivityManagerUtil{
		protected ActivityManager actManager;
		
		private ActivityManagerUtilImpl(){
			actManager = null;
		}

		private static class Holder{
			private static final ActivityManagerUtilImpl INSTANCE = new ActivityManagerUtilImpl();
		}
		
		/**
		 * Checks whether the Mobile Accessibility accessibility service is running.
		 * @param ctx the context used to query the activity manager
		 * @return true if the service is among the running services
		 */
		@Override
		public boolean isMASRActive(Context ctx){
			boolean bRet = false;
			
			if (actManager == null)
				actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

			// Integer.MAX_VALUE asks for every running service so the search cannot miss it
			// because of a limit.
			List<ActivityManager.RunningServiceInfo> services = actManager.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo rsi : services){
				// Matched by exact class name; a service renamed or moved to another package will
				// not be detected.
				if ("es.cylatro.android.app.ma.MAAccessibilityService".equals(rsi.service.getClassName())){
					// The MAAccessibility service is running.
					bRet = true;
					break;
				}
			}
			return bRet;
		}
	}
}

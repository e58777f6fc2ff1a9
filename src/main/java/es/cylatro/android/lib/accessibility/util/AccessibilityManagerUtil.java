/*
 * Gives version-dependent access to the platform AccessibilityManager. getInstance picks one of
 * three singletons by SDK level, so callers can query accessibility state and send spoken
 * announcements without checking the version themselves. Before ICS, touch exploration is reported
 * off and announcements do nothing; ICS adds the real touch-exploration query; Jelly Bean and
 * later also send announcements through the focused view. Each implementation looks up the system
 * service from the first context it receives and reuses it afterwards.
 */
package es.cylatro.android.lib.accessibility.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public abstract class AccessibilityManagerUtil{
	public abstract boolean isEnabled(Context ctx);
    public abstract boolean isTouchExplorationEnabled(Context ctx);
	public abstract void makeAnnouncement(Context ctx, String text);
	
	/**
	 * This method returns the singleton instance of {@link AccessibilityManagerUtil}.
	 * @return The singleton instance of {@link AccessibilityManagerUtil}.
	 */
	public static AccessibilityManagerUtil getInstance(){
		// Example: SDK 15 is not below 14 but is below 16, so the ICS implementation is returned.
		// Each Holder is initialised only when first referenced, so only the implementation for
		// the running version is constructed, and class initialisation makes that creation
		// thread-safe.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return AccessibilityManagerUtilOld.Holder.INSTANCE;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			return AccessibilityManagerUtilICS.Holder.INSTANCE;
		}
		else{
			return AccessibilityManagerUtilJellyBean.Holder.INSTANCE;
		}
	}
	
	/* Private Classes, Inner Classes */	
	private static class AccessibilityManagerUtilOld extends AccessibilityManagerUtil{
		protected AccessibilityManager accManager;
		
		private AccessibilityManagerUtilOld(){
			accManager = null;
		}
		
		private static class Holder{
			private static final AccessibilityManagerUtilOld INSTANCE = new AccessibilityManagerUtilOld();
		}

		@Override
		public boolean isEnabled(Context ctx) {
	    	// Cached on first use, so the first context passed decides which manager is held and
	    	// later contexts are ignored.
	    	if (accManager == null)
	    		accManager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);

	    	return accManager.isEnabled();
		}
		
	    @Override
	    public boolean isTouchExplorationEnabled(Context ctx){
	    	// Touch exploration does not exist before ICS, so this implementation always reports
	    	// false.
	    	return false;
	    }

		@Override
		public void makeAnnouncement(Context ctx, String text) {
			// Announcements are not supported on this version
		}

	}

	private static class AccessibilityManagerUtilICS extends AccessibilityManagerUtil{
		protected AccessibilityManager accManager;
		
		private AccessibilityManagerUtilICS(){
			accManager = null;
		}

		private static class Holder{
			private static final AccessibilityManagerUtilICS INSTANCE = new AccessibilityManagerUtilICS();
		}

		@Override
		public boolean isEnabled(Context ctx) {
	    	if (accManager == null)
	    		accManager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);

	    	return accManager.isEnabled();
		}

		// 14 => Build.VERSION_CODES.ICE_CREAM_SANDWICH
	    @Override
		public boolean isTouchExplorationEnabled(Context ctx){
	        
	        if (accManager == null)
	            accManager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
	        
	        return accManager.isTouchExplorationEnabled();
	    }

		@Override
		public void makeAnnouncement(Context ctx, String text) {
			// Announcements are not supported before Jelly Bean
		}
	}
	
	/**
	 * Extends the ICS implementation but overrides every method, using its own accManager field.
	 */
	private static class AccessibilityManagerUtilJellyBean extends AccessibilityManagerUtilICS{
		protected AccessibilityManager accManager;
		
		private AccessibilityManagerUtilJellyBean(){
			accManager = null;
		}

		private static class Holder{
			private static final AccessibilityManagerUtilJellyBean INSTANCE = new AccessibilityManagerUtilJellyBean();
		}

		@Override
		public boolean isEnabled(Context ctx) {
	    	if (accManager == null)
	    		accManager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);

	    	return accManager.isEnabled();
		}

		// 14 => Build.VERSION_CODES.ICE_CREAM_SANDWICH
	    @Override
		public boolean isTouchExplorationEnabled(Context ctx){
	        
	        if (accManager == null)
	            accManager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
	        
	        return accManager.isTouchExplorationEnabled();
	    }

	    @SuppressLint("NewApi")
		@Override
		public void makeAnnouncement(Context ctx, String text) {
	        if (accManager == null){
	        	accManager = (AccessibilityManager)ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
	        }
	        
	        // Any failure, including a context that is not an Activity, is caught and logged, and
	        // no announcement is made.
	        try {
	        	// Create announcement event.
	        	AccessibilityEvent announcement = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
	        	// Fill in the event origin information.
	        	announcement.setClassName(ctx.getClass().getName());
	        	announcement.setPackageName(ctx.getPackageName());
	        	announcement.setEventTime(SystemClock.uptimeMillis());
	        	// Add the text we want spoken.
	        	announcement.getText().add(text);

	        	// Send the event through the parent of the focused view.
	        	Activity activityCaller = (Activity)ctx;
	        	// With no focused view there is nothing to attach the event to, so the
	        	// announcement is dropped.
	        	View currView = activityCaller.getCurrentFocus();
	        	if (currView != null){
	            	announcement.setSource(currView, View.NO_ID);
	            	// The event travels up through the focused view's accessibility parent; if
	            	// there is no such parent, nothing is sent.
	            	ViewParent parent = currView.getParentForAccessibility();
	            	if (parent != null){
	            		parent.requestSendAccessibilityEvent(currView, announcement);
	            	}
	        	}
	        	
	        } catch (Exception e) {
	        	Log.e("SR", "Exception sending announcement: "+e);
	        }
	        
		}
	}

}

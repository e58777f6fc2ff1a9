/*
 * Process-wide holder for costly shared objects (a TextToSpeech engine, a VocalizerEngine and
 * virtual keyboard data), kept in the application's globalWrapper field so activities can reuse
 * them. create returns the existing wrapper or makes a new one with a reference count of 1.
 * release lowers the count and frees the engines when it reaches zero or when forced, unless
 * setForcePersist(true) was called. Calling create on an existing wrapper does not raise the
 * count; only incrementReferenceCount adds further references.
 */
package es.cylatro.android.lib.accessibility.util;

import android.app.Activity;
import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.nuance.android.vocalizer.VocalizerEngine;

import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboardData;

public class AccessibilityGlobalWrapper {

	private TextToSpeech speechEngine;
	private VirtualKeyboardData virtualKeyboardData;
	private VocalizerEngine vocalizerEngine;
	
    /**
     * Starts at 0; release treats any value at or below zero as no remaining users.
     */
    private int referenceCount = 0;
    /**
     * While true, release frees nothing, even when bForce is set.
     */
    private boolean forcePersist;
    
    public static AccessibilityGlobalWrapper get(Activity activity){
        return ((AccessibilityApplicationBase)activity.getApplication()).globalWrapper;
    }

    public static AccessibilityGlobalWrapper get(Application application){
        return ((AccessibilityApplicationBase)application).globalWrapper;
    }

    /**
     * Example: the first call stores a new wrapper with count 1; a second call returns that same
     * wrapper and the count stays at 1.
     */
    public static AccessibilityGlobalWrapper create(Activity activity){
    	AccessibilityGlobalWrapper wrapper = get(activity);
    	if (wrapper != null)
    		return wrapper;
        else{
        	AccessibilityGlobalWrapper newWrapper = new AccessibilityGlobalWrapper();
        	
            if (newWrapper != null){
                newWrapper.incrementReferenceCount();
                ((AccessibilityApplicationBase)activity.getApplication()).globalWrapper = newWrapper;
            }
            return newWrapper;
        }
    }

    public static AccessibilityGlobalWrapper create(Application application){
    	AccessibilityGlobalWrapper wrapper = get(application);
    	if (wrapper != null)
    		return wrapper;
        else{
        	AccessibilityGlobalWrapper newWrapper = new AccessibilityGlobalWrapper();
        	
            if (newWrapper != null){
                newWrapper.incrementReferenceCount();
                ((AccessibilityApplicationBase)application).globalWrapper = newWrapper;
            }
            return newWrapper;
        }
    }
    
    public AccessibilityGlobalWrapper(){
    	super();
    	
    	speechEngine = null;
    	virtualKeyboardData = null;
    	vocalizerEngine = null;
    	referenceCount = 0;
    	forcePersist = false;
    }
    
    public int incrementReferenceCount(){
    	referenceCount++;
    	return referenceCount;
    }

    public int decrementReferenceCount(){
    	referenceCount--;
    	return referenceCount;
    }
    
    public void setForcePersist(boolean bPersist){
    	forcePersist = bPersist;
    }
    
    /**
     * The count is lowered even when nothing is freed. Example: with count 2, release(a, false)
     * leaves count 1 and the engines intact; a second call brings it to 0 and frees them.
     */
    public void release(Activity activity, boolean bForce){
        int ref = decrementReferenceCount();
        if (!forcePersist && (bForce || ref <= 0)){
            if (speechEngine != null){
                speechEngine.shutdown();
            }
            if (vocalizerEngine != null){
                vocalizerEngine.release();
                vocalizerEngine = null;
            }

            virtualKeyboardData = null;
            speechEngine = null;

            // With a null activity, as onTerminate passes, the application field is left for the
            // caller to clear.
            if (activity != null)
                ((AccessibilityApplicationBase)activity.getApplication()).globalWrapper = null;
        }
    }

    /**
     * Non-forced release of the wrapper attached to the activity's application; does nothing when
     * there is none.
     */
    public static void releaseObjects(Activity activity){
    	AccessibilityGlobalWrapper wrapper = get(activity);

        if (wrapper != null)
        	wrapper.release(activity, false);
    }
    
    
    public TextToSpeech getSpeechEngine() {
		return speechEngine;
	}

	public void setSpeechEngine(TextToSpeech se) {
		this.speechEngine = se;
	}

	public VocalizerEngine getVocalizerEngine() {
		return this.vocalizerEngine;
	}
	
	public void setVocalizerEngine(VocalizerEngine ve){
		this.vocalizerEngine = ve;
	}

	public VirtualKeyboardData getVirtualKeyboardData() {
		return virtualKeyboardData;
	}

	public void setVirtualKeyboardData(VirtualKeyboardData vkd) {
		this.virtualKeyboardData = vkd;
	}

}

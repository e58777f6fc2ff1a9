/*
 * SoundPool subclass that gives short audio and vibration cues for navigation events: entering the
 * quick menu, cycling a list, moving focus, acting, hitting a limit and scrolling. The six sounds
 * are loaded lazily on the first event. Each notify method then plays its sound and vibrates,
 * gated by two flags that onHandleSharedPreferenceChanged refreshes from shared preferences.
 * shutDown unloads the sounds and releases the pool.
 */
package es.cylatro.android.lib.accessibility.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import es.cylatro.android.lib.accessibility.R;

public class SoundManager extends SoundPool{
	private int quickMenuSoundId;
	private int listLoopSoundId;
	private int actionSoundId;
	private int focusChangeSoundId;
	private int limitReachedSoundId;
	private int scrollUpSoundId;
	
	private Vibrator vibrator;
	private boolean soundFeedback;
	private boolean vibrationFeedback;
	
	private boolean soundsLoaded;
	private Context context;
	
	public SoundManager(Context ctx) {
		// Up to 10 streams can play at once, routed to the music audio stream.
		super(10, AudioManager.STREAM_MUSIC, 0);
		// -1 marks a sound that has not been loaded; every notify method and shutDown check for
		// it.
		quickMenuSoundId = -1;
		listLoopSoundId = -1;
		actionSoundId = -1;
		focusChangeSoundId = -1;
		limitReachedSoundId = -1;
		scrollUpSoundId = -1;
		
		vibrator = null;
		soundFeedback = true;
		vibrationFeedback = true;
		
		soundsLoaded = false;
		context = ctx;
		
		// May be null when the device offers no vibrator service; every vibrate call checks for
		// null first.
		vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Runs once: soundsLoaded is set after the six loads, so later events go straight to playback.
	 */
	private void loadSounds(){
		if (! soundsLoaded){
			quickMenuSoundId = load(context,R.raw.access_quick_menu_enter_sound,1);
			listLoopSoundId = load(context, R.raw.access_list_cycle_sound, 1);
			actionSoundId = load(context, R.raw.access_action_sound, 1);
			focusChangeSoundId = load(context, R.raw.access_focus_change_sound, 1);
			limitReachedSoundId = load(context, R.raw.access_limit_reached, 1);
			scrollUpSoundId = load(context, R.raw.access_scroll_up, 1);
			
			soundsLoaded = true;
		}
	}
	
	public void notifyQuickMenuEvent(){
		
		loadSounds();
		
		if (soundFeedback && (quickMenuSoundId != -1)){
			stop(quickMenuSoundId);
			// Arguments: full left and right volume, priority 3, no looping, and normal playback
			// rate 1.
			play(quickMenuSoundId, 1, 1, 3,0, 1);
		}
		if (vibrationFeedback && vibrator !=null){
			// Cancel any running vibration first, so each event starts its own fresh 50 ms pulse.
			vibrator.cancel();
			vibrator.vibrate(50);
		}
	}
	
	public void notifyListLoopEvent(){
		
		loadSounds();
		
		if (soundFeedback && (listLoopSoundId != -1)){
			stop(listLoopSoundId);
			play(listLoopSoundId,1,1,3, 0, 1);
		}
		
		if (vibrationFeedback && vibrator !=null){
			vibrator.cancel();
			vibrator.vibrate(50);
		}		
	}
	
	/**
	 * fPercentage is used as the playback rate, which SoundPool limits to 0.5–2.0; for example,
	 * 0.5 plays the sound at half speed and lower pitch. This cue ignores the sound preference and
	 * never vibrates.
	 */
	public void notifyScrollEvent(final float fPercentage){
		
		loadSounds();
		
		if (scrollUpSoundId != -1){
			stop(scrollUpSoundId);
			play(scrollUpSoundId,1,1,3, 0, fPercentage);
		}
		
	}
	
	public void notifyFocusChangeEvent(){
		
		loadSounds();
		
		if (soundFeedback && (focusChangeSoundId != -1)){
			stop(focusChangeSoundId);
			play(focusChangeSoundId, 1, 1, 3, 0, 1);
		}
		if (vibrationFeedback && vibrator !=null){
			vibrator.cancel();
			vibrator.vibrate(50);
		}
	}
	
	/**
	 * Exploring focus gives the same cue as a focus change.
	 */
	public void notifyFocusExploreEvent(){
		notifyFocusChangeEvent();
	}
	
	public void notifyActionEvent(){
		
		loadSounds();
		
		if (soundFeedback && (actionSoundId != -1)){
			stop(actionSoundId);
			play(actionSoundId, 1, 1, 3, 0, 1);
		}
		if (vibrationFeedback && vibrator !=null){
			vibrator.cancel();
			vibrator.vibrate(50);
		}
	}
	
	/**
	 * Sound only; this cue never vibrates.
	 */
	public void notifyLimitReached(){
		
		loadSounds();
		
		if (soundFeedback && (limitReachedSoundId != -1)){
			stop(limitReachedSoundId);
			play(limitReachedSoundId, 1, 1, 3, 0, 1);
		}
	}
	
	/**
	 * A null key re-reads both flags; otherwise only the flag matching the key is refreshed. Both
	 * default to true when the preference is absent.
	 */
	public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key == null || key.compareTo("access_commonprefs_soundwhennavigating") == 0)
			soundFeedback = sharedPreferences.getBoolean("access_commonprefs_soundwhennavigating", true);
		
		if (key == null || key.compareTo("access_commonprefs_vibratewhennavigating") == 0)
			vibrationFeedback = sharedPreferences.getBoolean("access_commonprefs_vibratewhennavigating", true);
	}

	/**
	 * Only sounds that were actually loaded are unloaded, so calling this before any event just
	 * releases the pool.
	 */
	public void shutDown() {
		/* Unload all the sounds and dispose the audio resources. */
		if (quickMenuSoundId != -1)
			unload(quickMenuSoundId);
		
		if (listLoopSoundId != -1)
			unload(listLoopSoundId);
		
		if (actionSoundId != -1)
			unload(actionSoundId);
		
		if (focusChangeSoundId != -1)
			unload(focusChangeSoundId);
		
		if (limitReachedSoundId != -1)
			unload(limitReachedSoundId);
		
		if (scrollUpSoundId != -1)
			unload(scrollUpSoundId);
		
		super.release();
	}
}

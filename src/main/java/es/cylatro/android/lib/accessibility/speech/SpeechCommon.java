/*
 * Holds the shared 0..10 ranges and defaults for rate, pitch and volume, a clamp for stored
 * values, and a linear mapping from that scale onto an engine's own scale.
 */
package es.cylatro.android.lib.accessibility.speech;

public class SpeechCommon {

	public static final int MAX_RATE = 10;
	public static final int MIN_RATE = 0;
	public static final int DEFAULT_RATE = 5;
	public static final int MAX_PITCH = 10;
	public static final int MIN_PITCH = 0;
	public static final int DEFAULT_PITCH = 5;
	public static final int MIN_VOLUME = 0;
	public static final int MAX_VOLUME = 10;
	public static final int DEFAULT_VOLUME = 10;
	
	/**
	 * Maps values above and below the default separately, so each default lines up with the other;
	 * for custom 0..10 with default 5 and engine 0.5..2.0 with default 1.0, the value 7.5 gives
	 * 1.0+0.5*1.0=1.5 and 0 gives 1.0-1*0.5=0.5.
	 */
	public static float TranslateRange(float aCustomMin, float aCustomMax, float aCustomValue,float aCustomDefault,
									   float aTTSMin, float aTTSMax,float ATTSDefault){

		float returnValue = ATTSDefault;

		// A value equal to the default returns the engine default directly, without doing any
		// division.
		if (aCustomValue != aCustomDefault)
		{
			if (aCustomValue >= aCustomDefault)
			{
				float PctCustom = (aCustomValue - aCustomDefault) / (aCustomMax - aCustomDefault);
				float ToAdd = PctCustom * (aTTSMax - ATTSDefault);
				returnValue = ATTSDefault + ToAdd;
			}
			else
			{
				float PctCustom = (aCustomValue - aCustomDefault) / (aCustomDefault - aCustomMin);
				float ToAdd = PctCustom * (ATTSDefault - aTTSMin);
				returnValue = ATTSDefault + ToAdd;
			}
		}

		return returnValue;
	}

	/**
	 * Clamps to the literal 0..10 range, so -3 gives 0 and 12 gives 10.
	 */
	public static int checkSpeechPropRange(int v) {
		if (v < 0) v = 0;
		else if (v > 10) v = 10;
		return v;
	}
}

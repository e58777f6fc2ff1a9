/*
 * A dial-pad dialog that builds a phone number from on-screen keys and hardware keys. Each key
 * button appends its character to the number field, plays a DTMF tone and speaks the character.
 * The clear button removes the last character and announces it, and the dial button passes the
 * text to the parent activity's callNumber. dispatchKeyEvent sends hardware key presses to the
 * matching on-screen button, so both kinds of input go through the same click handlers. One
 * ToneGenerator is built in the constructor at a volume taken from the music stream, and onStop
 * silences it.
 */
package es.cylatro.android.app.ma.phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleImageButton;

public class MAPhoneDialNumberDlg extends AccessibleDialog {

	/**
	 * Tone length in milliseconds passed to startTone; '+' doubles it to 500.
	 */
	static private final int DTMF_DURATION = 250;

	/**
	 * Passed to KeyEvent.getMatch in dispatchKeyEvent; a key that can produce none of these gives
	 * 0 and is not routed to a button.
	 */
	public final static char[] CHARACTERS = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*', '+'
	};

	private AccessibleEditView addressField = null;
	/**
	 * Used for strings and cast to AccessibleActivity when dialing, so the dialog must be created
	 * from an AccessibleActivity for the dial button to work.
	 */
	Context parentContext = null;

	private AudioManager audioManager = null;
	private ToneGenerator toneGenerator = null;

	private DialerKeyListener dialKeyListener = null;

	MAPhoneDialNumberDlg(Context parent) {

		super(parent);
		getAccessibilityInputManager().setTextInputAllowed(true);
		parentContext = parent;
		dialKeyListener = DialerKeyListener.getInstance();

		setContentView(R.layout.phone_dialpad);
		addressField = (AccessibleEditView) findViewById(R.id.phoneEditDialNumber);

		// Each call wires one button to append the given string; the string's first character
		// picks the tone.
		setKeyInputButtonHandler(R.id.Button1, "1");
		setKeyInputButtonHandler(R.id.Button2, "2");
		setKeyInputButtonHandler(R.id.Button3, "3");
		setKeyInputButtonHandler(R.id.Button4, "4");
		setKeyInputButtonHandler(R.id.Button5, "5");
		setKeyInputButtonHandler(R.id.Button6, "6");
		setKeyInputButtonHandler(R.id.Button7, "7");
		setKeyInputButtonHandler(R.id.Button8, "8");
		setKeyInputButtonHandler(R.id.Button9, "9");
		setKeyInputButtonHandler(R.id.Button0, "0");
		setKeyInputButtonHandler(R.id.ButtonPlus, "+");
		setKeyInputButtonHandler(R.id.ButtonPound, "#");
		setKeyInputButtonHandler(R.id.ButtonStar, "*");

		AccessibleImageButton btn = (AccessibleImageButton) findViewById(R.id.ButtonClear);
		btn.setAlternativeText(context.getString(R.string.access_virtualkeyboard_backspace_key));
		btn.setAutoPressOnReview(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the last character is removed, and an empty field is left alone; for "123"
				// the speech client says "3" and then the deleted message, and the field becomes
				// "12".
				String text = addressField.getText().toString();
				if (text != null && text.length() > 0) {
					char delChar = text.charAt(text.length()-1);
					SpeechClient speaker = parentActivity.getSpeechClient();
					if (speaker != null)
					{
						// Current speech is stopped first so the deletion is announced right away.
						speaker.stop(20);
						speaker.speak(20, "" + delChar);
						speaker.speak(20, parentContext.getString(R.string.access_deleted));
					}
					if (text.length() ==1) {
						text = "";
					} else {
						text = text.substring(0,text.length()-1);
					}
					addressField.setText(text);
				}
			}
		});

		((Button) findViewById(R.id.phone_dialdlg_dial)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strNumber = addressField.getText().toString();
				// An empty field does nothing; otherwise the whole text goes to callNumber.
				if (strNumber != null && strNumber.length() > 0) {
					((AccessibleActivity) parentContext).getAccessibleActivityUtil().callNumber(strNumber);
				}
			}
		});

		((Button) findViewById(R.id.phone_dialdlg_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		audioManager = (AudioManager) parent.getSystemService(Context.AUDIO_SERVICE);
		int streamType = AudioManager.STREAM_MUSIC;
		// Scales the music stream's volume to a 0-100 percentage with integer division, e.g. level
		// 7 of maximum 15 gives 700/15 = 46; the clamp keeps the value inside the 0-100 range.
		int volume = (audioManager.getStreamVolume(streamType) * 100)
				/ audioManager.getStreamMaxVolume(streamType);
		if (volume > 100) {
			volume = 100;
		} else if (volume < 0) {
			volume = 0;
		}
		// Created once per dialog and reused by every key press; onStop only stops the current
		// tone.
		toneGenerator = new ToneGenerator(streamType, volume);
	}

	private void setKeyInputButtonHandler(int btnID, final String strText) {
		AccessibleButton btn = (AccessibleButton) findViewById(btnID);
		btn.setAutoPressOnReview(true);
		btn.setSpeakPrompt(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 marks a character with no tone; the text is still spoken and appended.
				int tone = -1;
				if (strText.length() > 0) {
					int toneDuration = DTMF_DURATION;
					switch (strText.charAt(0)) {
					case '1':
						tone = ToneGenerator.TONE_DTMF_1;
						break;
					case '2':
						tone = ToneGenerator.TONE_DTMF_2;
						break;
					case '3':
						tone = ToneGenerator.TONE_DTMF_3;
						break;
					case '4':
						tone = ToneGenerator.TONE_DTMF_4;
						break;
					case '5':
						tone = ToneGenerator.TONE_DTMF_5;
						break;
					case '6':
						tone = ToneGenerator.TONE_DTMF_6;
						break;
					case '7':
						tone = ToneGenerator.TONE_DTMF_7;
						break;
					case '8':
						tone = ToneGenerator.TONE_DTMF_8;
						break;
					case '9':
						tone = ToneGenerator.TONE_DTMF_9;
						break;
					case '0':
						tone = ToneGenerator.TONE_DTMF_0;
						break;

					case '*':
						tone = ToneGenerator.TONE_DTMF_S;
						break;

					case '#':
						tone = ToneGenerator.TONE_DTMF_P;
						break;

					case '+':
						// '+' is entered with a long press of 0
						tone = ToneGenerator.TONE_DTMF_0;
						// 250 ms doubled gives 500 ms for '+'.
						toneDuration *= 2;
						break;
					}
					if (tone != -1 && toneGenerator != null) {
						// Stopping first cuts off the previous tone, so quick presses do not
						// overlap.
						toneGenerator.stopTone();
						toneGenerator.startTone(tone, toneDuration);
					}
					((MAPhoneActivity) getOwnerActivity()).getSpeechClient().speak(1, strText);
					// Always appends at the end of the text, wherever the cursor is.
					addressField.setText(addressField.getText().toString() + strText);
				}
			}
		});
	}

	@Override
	public void onStart() {

		// Each showing starts with an empty number.
		addressField.setText("");
		setFocusOnShow(findViewById(R.id.Button5));

		setTitle(context.getString(R.string.phone_activity_dialeractivity));

		super.onStart();
	}

	@Override
	public void onStop() {
		if (toneGenerator != null) {
			// Silences a tone still playing when the dialog is hidden.
			toneGenerator.stopTone();
		}
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// getMatch returns the character from CHARACTERS that this key can produce, or 0 if it can
		// produce none.
		char match = event.getMatch(MAPhoneDialNumberDlg.CHARACTERS);

		if (match != 0 ||
				event.getKeyCode() == KeyEvent.KEYCODE_DEL) { //BACKSPACE
			AccessibleButton btn = null;
			// Buttons are clicked only on key-down, so one press does not type twice.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
					AccessibleImageButton imgBtn = (AccessibleImageButton) findViewById(R.id.ButtonClear);
					// Backspace runs the clear button's handler and returns true, so the base
					// dispatch never sees it.
					imgBtn.performClick();
					return true;
				}
				switch(match) {
				case '0':
					btn = (AccessibleButton) findViewById(R.id.Button0);
					break;
				case '1':
					btn = (AccessibleButton) findViewById(R.id.Button1);
					break;
				case '2':
					btn = (AccessibleButton) findViewById(R.id.Button2);
					break;
				case '3':
					btn = (AccessibleButton) findViewById(R.id.Button3);
					break;
				case '4':
					btn = (AccessibleButton) findViewById(R.id.Button4);
					break;
				case '5':
					btn = (AccessibleButton) findViewById(R.id.Button5);
					break;
				case '6':
					btn = (AccessibleButton) findViewById(R.id.Button6);
					break;
				case '7':
					btn = (AccessibleButton) findViewById(R.id.Button7);
					break;
				case '8':
					btn = (AccessibleButton) findViewById(R.id.Button8);
					break;
				case '9':
					btn = (AccessibleButton) findViewById(R.id.Button9);
					break;
				case '*':
					btn = (AccessibleButton) findViewById(R.id.ButtonStar);
					break;
				case '#':
					btn = (AccessibleButton) findViewById(R.id.ButtonPound);
					break;
				case '+':
					btn = (AccessibleButton) findViewById(R.id.ButtonPlus);
					break;
				}
				if (btn != null) {
					// Focus moves to the pressed key before the click, which then runs the same
					// tone, speech and append steps as a touch; the event is still passed to the
					// base dispatch afterwards.
					btn.requestFocus(1234);
					btn.performClick();
				}
			}
			return super.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}
}

/*
 * Drives dictation on the edit field of AccessibilityInputManagerTest.Screen through a
 * ScreenDriver that starts the activity and collects what is spoken. A synthetic two-finger double
 * tap on the decor view is the trigger. The recognizer shadow then fires results or errors, and
 * each test checks the field's text and the spoken lines. spoken() drains the collected speech on
 * every call, so each assertion sees only what was said since the previous call.
 */
package es.cylatro.android.lib.accessibility.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.lib.accessibility.asr.AccessibleASR;

/**
 * Dictation into the focused edit field of a screen: the two-finger double tap starts
 * Android's recognizer; its result is typed into the field and spoken, its errors are spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    private ScreenDriver driver;
    private AccessibilityInputManagerTest.Screen screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        // The test screen is reused; focusing its edit field and draining the start-up speech
        // leaves later assertions with only what dictation produces.
        screen = driver.start(AccessibilityInputManagerTest.Screen.class, null);
        screen.edit.requestFocus();
        ScreenDriver.idle(100);
        driver.spoken();
    }

    @After
    public void tearDown() {
        AccessibleASR.getInstance().shutDown();     // the recognizer is kept for the process
        driver.close();
    }

    /** The phone has a speech recognition service (as Google's app provides). */
    private void installRecognizer() {
        // Registers a service component with an intent filter for the recognition service
        // interface, so the package manager reports a recognizer as present.
        ComponentName service = new ComponentName("com.google.android.googlequicksearchbox", "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        shadowOf(driver.app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(driver.app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** Two fingers tap twice on the screen. */
    private void twoFingerDoubleTap() {
        View window = screen.getWindow().getDecorView();
        // Two pointers, ids 0 and 1, at y 200 and 60 px apart (x 100 and 160).
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 60 * i;
            at[i].y = 200;
        }
        for (int tap = 0; tap < 2; tap++) {
            long down = SystemClock.uptimeMillis();
            // One tap is four events: first finger down, second finger down at index 1, second
            // finger up at index 1, first finger up; count gives the pointers in each event (1, 2,
            // 2, 1), so obtain uses only the first entry of each array for the single-finger
            // events.
            int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
            int[] count = { 1, 2, 2, 1 };
            for (int i = 0; i < 4; i++) {
                window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], count[i], fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
                // Waits 20 ms between events, 80 ms between the two taps and 100 ms after the
                // gesture, so the gesture is recognised and the recognizer started before the test
                // goes on.
                ScreenDriver.idle(20);
            }
            ScreenDriver.idle(80);
        }
        ScreenDriver.idle(100);
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        // Candidates are stored in the given order under the key the recognizer uses for its
        // results.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void theDictationCommandStartsTheRecognizerWhoseResultIsTypedAndSpoken() {
        installRecognizer();
        screen.edit.setText("Note: ");
        screen.edit.setSelection(6);
        ScreenDriver.idle(100);
        driver.spoken();                            // the field's echo
        twoFingerDoubleTap();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Of the two candidates only the first is used: it is inserted at the cursor, position 6
        // after "Note: ", giving "Note: buy milk", and it is the only line spoken.
        shadowOf(recognizer).triggerOnResults(results("buy milk", "by milk"));
        ScreenDriver.idle(100);
        assertEquals("Note: buy milk", screen.edit.getText().toString());
        assertEquals(Arrays.asList("buy milk"), driver.spoken());
    }

    @Test
    public void recognizerErrorsAreSpoken() {
        // No recognition service is registered yet, so the gesture only speaks that recognition is
        // unavailable.
        twoFingerDoubleTap();
        assertEquals(Arrays.asList("Speech recognition is not available"), driver.spoken());

        installRecognizer();
        // errors[i] must produce spoken[i]; each round starts a fresh recognizer and drains the
        // speech it triggers.
        int[] errors = { SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_CLIENT };
        String[] spoken = { "Speech recognition cannot connect", "Nothing was recognised", "Speech recognition failed" };
        for (int i = 0; i < errors.length; i++) {
            twoFingerDoubleTap();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(errors[i]);
            ScreenDriver.idle(100);
            assertEquals(Arrays.asList(spoken[i]), driver.spoken());
        }
        twoFingerDoubleTap();
        // An empty result list counts as nothing recognised, and the field keeps its empty text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results());
        ScreenDriver.idle(100);
        assertEquals(Arrays.asList("Nothing was recognised"), driver.spoken());
        assertEquals("", screen.edit.getText().toString());
    }
}

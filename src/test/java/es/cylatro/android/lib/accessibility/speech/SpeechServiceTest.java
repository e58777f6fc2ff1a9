/*
 * Tests the speech path end to end under Robolectric. setUp binds the speech and braille services,
 * then connects a SpeechClient that has an initialised TextProcessor. Each test queues text
 * through that client and runs the main looper so the queued work is delivered. It then compares
 * the text recorded by SpokenOutput with what was expected, and checks the utterance ids that the
 * listener received. tearDown closes the SpokenOutput made for the test.
 */
package es.cylatro.android.lib.accessibility.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.cylatro.android.app.ma.Services;
import es.cylatro.android.app.ma.SpokenOutput;
import es.cylatro.android.lib.accessibility.text.TextProcessor;

/**
 * A client in the app speaks through the real SpeechServer to the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    private SpokenOutput speech;
    private SpeechClient client;
    /**
     * Utterance ids in the order onSpeechCompleted reported them; every speakNotify in a test
     * shares this list.
     */
    private final List<String> completed = new ArrayList<>();
    private final SpeechClientListener listener = new SpeechClientListener() {
        @Override
        public void onSpeechCompleted(String id) {
            completed.add(id);
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Services.bindSpeechAndBraille(app);
        speech = new SpokenOutput();
        TextProcessor textProcessor = new TextProcessor();
        textProcessor.Initialize(app);
        client = new SpeechClient(app);
        client.setTextProcessor(textProcessor);
        client.connect();
        // Runs whatever connect posted to the main looper, so the connection is in place before a
        // test speaks.
        idle();
    }

    @After
    public void tearDown() {
        speech.close();
    }

    /**
     * Runs every message ready on the main looper; assertions come only after this, because the
     * requests take effect there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> spoken() {
        return speech.spoken();
    }

    @Test
    public void speaksProcessedTextInOrderAndReportsCompletion() {
        client.speak(SpeechClient.PRIORITY_STANDARD, "Call (home)");
        String id = client.speakNotify(SpeechClient.PRIORITY_NOTIFICATION, "Done", listener);
        idle();
        // The parentheses become spoken names padded with spaces, so "Call (home)" gets two spaces
        // after Call and a trailing space. The standard-priority text is spoken before the
        // notification-priority text queued after it.
        assertEquals(Arrays.asList("Call  open parenthesis home close parenthesis ", "Done"), spoken());
        // Only the speakNotify call reports completion; a plain speak gives the listener no id.
        assertEquals(Arrays.asList(id), completed);
    }

    @Test
    public void stopDropsQueuedSpeechOfItsPriorityOrLower() {
        client.speak(5, "low");
        client.speak(20, "high");
        // stop(10) drops "low" (priority 5) but keeps "high" (20); "after" is queued after the
        // stop, so its priority of 1 does not stop it being spoken.
        client.stop(10);
        client.speak(1, "after");
        idle();
        assertEquals(Arrays.asList("high", "after"), spoken());
    }

    @Test
    public void mutedNothingIsSpokenButCompletionStillComes() {
        client.setMute(true);
        String first = client.speakNotify(1, "one", listener);
        String second = client.speakNotify(1, "two", listener);
        idle();
        // While muted, nothing reaches the output, yet both completions come, in request order.
        assertEquals(Arrays.asList(), spoken());
        assertEquals(Arrays.asList(first, second), completed);

        client.setMute(false);
        client.speak(1, "three");
        idle();
        assertEquals(Arrays.asList("three"), spoken());
    }
}

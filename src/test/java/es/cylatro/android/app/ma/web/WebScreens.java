/*
 * Drives the web screens the way the device would. The constructor binds the speech and braille
 * services to the application and opens a SpokenOutput, which collects what reaches the speech
 * engine until close. idle and waitFor run the main looper while other threads, such as downloads,
 * make progress. start builds an activity, waits for its screen and accepts the first-run licence
 * dialog. key and menu pass input through ScreenDriver.
 */
package es.cylatro.android.app.ma.web;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.app.ma.ScreenDriver;
import es.cylatro.android.app.ma.Services;
import es.cylatro.android.app.ma.SpokenOutput;

/** Runs the web screens as Android does: real speech service, keys through the window, speech read back. */
class WebScreens {
    private final SpokenOutput speech;

    WebScreens() {
        Services.bindSpeechAndBraille(RuntimeEnvironment.getApplication());
        speech = new SpokenOutput();
    }

    void close() {
        speech.close();
    }

    /** What reached the speech engine since the last call. */
    List<String> spoken() {
        // Runs the looper first, so that speech already posted reaches the engine before it is
        // read.
        idle();
        return speech.spoken();
    }

    static void idle() {
        ScreenDriver.idle(10);
    }

    /** Runs the main looper until the condition holds (other threads at work). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1500 tries with a 10 ms sleep each, so the wait gives up after 15 seconds or
        // more; the last assert then fails without a message.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Runs whatever the last check let post, so callers see a settled screen.
        idle();
        assertTrue(condition.call());
    }

    /** Starts the activity, waits until its screen is built and accepts the licence message, shown once a process. */
    <T extends Activity> T start(Class<T> cls, Intent intent, final int viewId) throws Exception {
        // The dialog that was already there, so that an earlier dialog is not taken for this
        // activity's licence message.
        Dialog before = ShadowDialog.getLatestDialog();
        final T activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> activity.findViewById(viewId) != null);
        Dialog licence = ShadowDialog.getLatestDialog();
        // Only a dialog that is new and showing is accepted; in later tests of the same process no
        // licence appears.
        if (licence != before && licence.isShowing())
            licence.findViewById(android.R.id.button1).performClick();
        idle();
        return activity;
    }

    static void key(Activity activity, int keyCode) {
        ScreenDriver.key(activity, keyCode, 10);
    }

    /** Opens the quick menu with MENU and chooses the options named, submenu headers first. */
    static void menu(Activity activity, String... path) {
        ScreenDriver.choose(activity, 10, path);
    }
}

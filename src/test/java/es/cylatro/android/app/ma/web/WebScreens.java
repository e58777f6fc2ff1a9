package es.cylatro.android.app.ma.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.app.ma.Services;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

/** Runs the web screens as Android does: real speech service, keys through the window, speech read back. */
class WebScreens {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    WebScreens() {
        Services.bindSpeechAndBraille(RuntimeEnvironment.getApplication());
        System.setOut(new PrintStream(out, true));
    }

    void close() {
        System.setOut(stdout);
    }

    /** What reached the speech engine since the last call. */
    List<String> spoken() {
        idle();
        List<String> lines = new ArrayList<>();
        for (String line : out.toString().split("\n"))
            if (line.startsWith("[speech] "))
                lines.add(line.substring(9));
        out.reset();
        return lines;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds (other threads at work). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(condition.call());
    }

    /** Starts the activity, waits until its screen is built and accepts the licence message, shown once a process. */
    <T extends Activity> T start(Class<T> cls, Intent intent, final int viewId) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        final T activity = Robolectric.buildActivity(cls, intent).setup().get();
        waitFor(() -> activity.findViewById(viewId) != null);
        Dialog licence = ShadowDialog.getLatestDialog();
        if (licence != before && licence.isShowing())
            licence.findViewById(android.R.id.button1).performClick();
        idle();
        return activity;
    }

    static void key(Activity activity, int keyCode) {
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Opens the quick menu with MENU and chooses the options named, submenu headers first. */
    static void menu(Activity activity, String... path) {
        key(activity, KeyEvent.KEYCODE_MENU);
        AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
        for (String option : path) {
            ListAdapter items = menu.getListView().getAdapter();
            int position = 0;
            while (!items.getItem(position).toString().equals(option))
                position++;
            menu.getListView().performItemClick(null, position, items.getItemId(position));
            idle();
        }
    }
}

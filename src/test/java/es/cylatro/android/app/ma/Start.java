/*
 * run drives the whole session. It prepares the phone, records the background service Phone
 * already built, starts the mail server and opens the home screen, then handles one standard-input
 * line per key. The open activities live on stack, newest on top. open pushes one and sets it up,
 * while settle pops finished ones, hands their results back and opens whatever they started.
 * settle is the only place where time passes: it moves the main looper by the wall time since
 * clock, fires alarms that are due, starts queued services and moves the window focus. Every key,
 * display byte and open ends in settle, and the loop stops once the stack is empty.
 */
package es.cylatro.android.app.ma;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import es.cylatro.android.app.ma.web.WebShadows;

/**
 * The start: runs the suite in Robolectric as a phone would. Creates the application, lets the
 * app's own service binds and starts reach its real services, registers the system provider
 * stand-ins, starts the home screen, then reads key names from standard input (one a line:
 * DPAD_DOWN, ENTER, MENU, BACK ...) and dispatches each to the front window. What the app speaks
 * comes out as "[speech] ..." lines; "[front] ..." names the activity in front after each change.
 * A line "SHIFT+<key>" holds SHIFT. The paired braille display prints what it receives as
 * "[display] ..."; a line "DISPLAY <key>" sends that key code from the display as one byte.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebShadows.FocusableWebView.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Lets the suite run as a plain program. JUnit runs the single test, failure traces go to
     * standard error, and the exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The back stack of open activities. peek gives the front one, and the stack is empty only
     * once the home screen has finished.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The window that has the focus: the newest dialog showing, else the front activity. */
    private Object focused = null;
    /** The services the app started, each built once, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** When the phone's clock last moved: it follows the wall clock. */
    private long clock = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        Phone.prepare(app);
        // Recording the instance Phone built means a later startService of this class reaches that
        // instance rather than a new one.
        services.put(MABackgroundService.class.getName(), Phone.backgroundService);
        startMailServer();
        open(Robolectric.buildActivity(MAMainActivity.class, new Intent(Intent.ACTION_MAIN)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The DISPLAY prefix is stripped only for the key lookup. The raw line decides below
            // whether the key goes to the display.
            String name = line.trim().replaceFirst("^DISPLAY +", "");
            // SHIFT+<key> is the key with SHIFT held
            int meta = name.startsWith("SHIFT+") ? KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON : 0;
            name = name.replaceFirst("^SHIFT\\+", "");
            // keyCodeFromString takes the constant's name, so ENTER becomes KEYCODE_ENTER. A name
            // it does not know gives KEYCODE_UNKNOWN.
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name);
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                System.out.println("[host] unknown key " + line.trim());
                continue;
            }
            System.out.println("[key] " + line.trim());
            if (line.trim().startsWith("DISPLAY ")) {
                // The code is written to the display's input stream as a single byte (its low 8
                // bits), as if the display had sent it. Flushing makes it readable before settle
                // lets the app run.
                shadowOf(Phone.brailleDisplay()).getInputStreamFeeder().write(keyCode);
                shadowOf(Phone.brailleDisplay()).getInputStreamFeeder().flush();
                settle();
                continue;
            }
            // The dialog is captured before the down event, because handling the down may dismiss
            // it.
            Dialog dialog = frontDialog();
            Window window = frontWindow();
            // Down and up carry the same meta state, so SHIFT stays held across the whole key
            // press.
            window.getCallback().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
            // The key's up goes to the window that took its down, if it still shows
            if (dialog == null || dialog.isShowing())
                window.getCallback().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
            settle();
            // An empty stack means the home screen has finished, and the remaining input is not
            // read.
            if (stack.isEmpty())
                break;
        }
    }

    /**
     * Gmail's servers can't be had here: GreenMail plays them on loopback (IMAPS and SMTPS) with
     * the account user@localhost, password secret, which the user enters in the email settings.
     * Like a real server, they keep an idle client for 30 minutes (GreenMail's own limit is 30 s).
     */
    private static void startMailServer() {
        // Dynamic ports avoid clashing with anything already listening. The chosen ports reach the
        // app through the system properties set below.
        GreenMail mail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.IMAPS.dynamicPort() });
        mail.start();
        mail.setUser("user@localhost", "user@localhost", "secret");
        mail.getImaps().setClientSocketTimeout(30 * 60 * 1000);
        mail.getSmtps().setClientSocketTimeout(30 * 60 * 1000);
        System.setProperty("ma.email.imap.host", "localhost");
        System.setProperty("ma.email.imap.port", "" + mail.getImaps().getPort());
        System.setProperty("ma.email.smtp.host", "localhost");
        System.setProperty("ma.email.smtp.port", "" + mail.getSmtps().getPort());
        // Trusting every host lets the mail client accept the test server's certificate over IMAPS
        // and SMTPS.
        System.setProperty("mail.imaps.ssl.trust", "*");
        System.setProperty("mail.smtps.ssl.trust", "*");
    }

    /** The newest dialog still showing, else null. */
    private static Dialog frontDialog() {
        // Shown dialogs are listed in showing order, so the search runs from the end and skips
        // entries that no longer show.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing())
                return dialog;
        }
        return null;
    }

    private Window frontWindow() {
        Dialog dialog = frontDialog();
        // With no dialog showing, the front activity's window takes the key.
        return dialog != null ? dialog.getWindow() : stack.peek().get().getWindow();
    }

    /** Gives the front activity the window focus when no dialog covers it, as Android does. */
    private void moveFocus() {
        Dialog dialog = frontDialog();
        Object front = dialog != null ? dialog : stack.peek();
        // Focus events are sent only on a change, not on every settle round.
        if (front == focused)
            return;
        // Only an activity still on the stack is told it lost focus. One already popped and
        // destroyed gets no event.
        if (focused instanceof ActivityController && stack.contains(focused))
            ((ActivityController<?>) focused).windowFocusChanged(false);
        // A dialog that comes to the front is sent nothing here; only the activity it covers loses
        // focus.
        if (front instanceof ActivityController)
            ((ActivityController<?>) front).windowFocusChanged(true);
        focused = front;
    }

    private void open(ActivityController<? extends Activity> controller) {
        // The covered activity is paused and stopped before the new one is created, in Android's
        // order.
        if (!stack.isEmpty())
            stack.peek().pause().stop();
        stack.push(controller);
        // setup runs create, start, postCreate, resume and visible in turn.
        controller.setup();
        System.out.println("[front] " + controller.get().getClass().getName());
        settle();
    }

    /**
     * Runs the main looper and lets the app's worker threads post to it until the app has been
     * quiet for a while; then starts the activities it asked for and closes those that finished.
     */
    private void settle() {
        // Settling lasts three seconds from its start, unless the last activity closes first.
        // Handing back a result restarts the span.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // The looper moves by exactly the wall time since the previous move, so delayed posts
            // keep pace with real time. For example, a round that took 20 ms moves it about 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            printDisplay();
            try {
                // The pause gives the app's worker threads time to post to the main looper before
                // the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends settling at once, and queued work waits for the next call.
                return;
            }
            if (stack.isEmpty())
                return;
            // An activity that finished while another was started over it (a trampoline) leaves
            for (ActivityController<? extends Activity> below : stack.toArray(new ActivityController<?>[0]))
                if (below != stack.peek() && below.get().isFinishing()) {
                    // The stack is copied before the loop, so removing from it while walking is
                    // allowed. The front activity is left for the finishing check below.
                    stack.remove(below);
                    below.destroy();
                }
            moveFocus();
            // The alarms the app set (all of them on the wall clock) go off once their time has come
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // An alarm is compared with the wall clock and goes off in the first round at or after
            // its time, which may fall within a later key's settle.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
                    alarms.fireAlarm(alarm);
            // A service is built and created only at its first start. Each start, first or later,
            // then sends a start command with flags 0 and start id 1.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
                services.computeIfAbsent(service.getComponent().getClassName(), Start::buildService)
                        .withIntent(service).startCommand(0, 1);
            Activity front = stack.peek().get();
            // Only one started activity is handled per round. open settles again by recursion, so
            // this call returns once that is done.
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next != null) {
                startFromIntent(next);
                return;
            }
            if (front.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                // The result is read before destroy, while the finished activity still holds it.
                Intent result = shadowOf(front).getResultIntent();
                int resultCode = shadowOf(front).getResultCode();
                done.pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("[front] none: the suite has closed");
                    return;
                }
                Activity back = stack.peek().get();
                Intent started = front.getIntent();
                // The uncovered activity is restarted and resumed before it receives the result.
                stack.peek().restart().start().resume();
                // receiveResult matches the pending request by the intent the finished activity
                // was started with.
                shadowOf(back).receiveResult(started, resultCode, result);
                System.out.println("[front] " + back.getClass().getName());
                // The span restarts so that the uncovered activity gets its own three seconds to
                // settle.
                end = System.currentTimeMillis() + 3000;
            }
        }
    }

    /** Prints what the braille display received since the last look. */
    private static void printDisplay() {
        try {
            InputStream sink = shadowOf(Phone.brailleDisplay()).getOutputStreamSink();
            // available counts the bytes sent so far. When it is zero nothing is read and nothing
            // is printed.
            byte[] bytes = new byte[sink.available()];
            if (bytes.length > 0 && sink.read(bytes) > 0)
                System.out.println("[display] " + new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Builds and creates one of the suite's services, as Android does at its first start. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> buildService(String className) {
        try {
            // The service is only created here; the caller sends the start command.
            return Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startFromIntent(Intent intent) {
        // Only an explicit intent names a class. An implicit one, matched by action, has no
        // component.
        String target = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        try {
            if (target != null) {
                // A class found on the classpath is opened as a new activity on top of the stack.
                open(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(target), intent));
                return;
            }
        } catch (ClassNotFoundException e) {
            // not one of the suite's activities: reported below
        }
        // Any other intent is only printed as a URI, so the current screen stays in front and
        // settling goes on.
        System.out.println("[intent] " + intent.toUri(0));
        settle();
    }
}

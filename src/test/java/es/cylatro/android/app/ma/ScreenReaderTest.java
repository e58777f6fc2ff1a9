/*
 * Enables MAAccessibilityService as the system would, with the service info built from the
 * package's declared accessibility service. It then feeds the service hand-built events and
 * gestures from another package and asserts what ScreenDriver records as spoken. Two shadows stand
 * in for the system: SystemConnection keeps the service info the service sets, so tests can read
 * its touch-exploration flag, and SystemNodes tracks which node holds accessibility focus for
 * gesture navigation. Each send delivers one event, runs 100 ms of looper time and drains speech.
 * enable and touchExploration are package-level so KeyboardTest can use them.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;

import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManagerTest;

/**
 * The screen reader, started as the system starts an enabled accessibility service, is
 * handed other apps' events and gestures and speaks them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ScreenReaderTest.SystemConnection.class, ScreenReaderTest.SystemNodes.class })
public class ScreenReaderTest {
    // A package other than the suite's, so its events count as another app's.
    private static final String OTHER = "com.example.notes";

    /** The system's side of the service connection: it keeps the info it built from the service's XML. */
    @Implements(AccessibilityService.class)
    public static class SystemConnection extends ShadowAccessibilityService {
        /**
         * Null until setServiceInfo is first called, which enable does before connecting the
         * service.
         */
        private AccessibilityServiceInfo info;

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    /** The system's window nodes: it remembers which node holds the accessibility focus. */
    @Implements(AccessibilityNodeInfo.class)
    public static class SystemNodes extends ShadowAccessibilityNodeInfo {
        /**
         * Static, so it is shared by every node shadow and carries over between tests unless
         * reset; it holds a copy obtained from the focused node.
         */
        static AccessibilityNodeInfo focused;
        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected boolean performAction(int action) {
            // Only ACTION_ACCESSIBILITY_FOCUS is recorded, and every action reports success.
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
                focused = AccessibilityNodeInfo.obtain(node);
            return true;
        }

        @Implementation
        protected AccessibilityNodeInfo findFocus(int type) {
            // Returns a fresh copy of the recorded node, whatever the focus type and whichever
            // node it is called on.
            return focused == null ? null : AccessibilityNodeInfo.obtain(focused);
        }
    }

    private ScreenDriver driver;
    private ServiceController<MAAccessibilityService> controller;
    private MAAccessibilityService sr;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
        // Cleared before the service starts, so no focus from an earlier test remains.
        SystemNodes.focused = null;
        controller = enable(driver.app);
        sr = controller.get();
    }

    /** The user enables the screen reader: the system creates it, gives it the info its XML declares and connects it. */
    static ServiceController<MAAccessibilityService> enable(Application app) throws Exception {
        ServiceController<MAAccessibilityService> controller = Robolectric.buildService(MAAccessibilityService.class).create();
        MAAccessibilityService sr = controller.get();
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // Queries the package's services for the accessibility SERVICE_INTERFACE with their
        // metadata and builds the info from the first match, as the system builds it from the
        // service's XML; the info is set before onServiceConnected.
        sr.setServiceInfo(new AccessibilityServiceInfo(app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0), app));
        sr.onServiceConnected();
        // 100 ms of looper time lets the start-up announcement be spoken.
        ScreenDriver.idle(100);
        return controller;
    }

    @After
    public void tearDown() {
        controller.destroy();
        driver.close();
    }

    private static AccessibilityEvent event(int type, String pkg, String cls, CharSequence... text) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        e.setClassName(cls);
        e.setEnabled(true);
        // Each text part becomes one entry of the event's text list.
        e.getText().addAll(Arrays.asList(text));
        return e;
    }

    private java.util.List<String> send(AccessibilityEvent e) {
        sr.onAccessibilityEvent(e);
        ScreenDriver.idle(100);
        return driver.spoken();
    }

    private boolean touchExploration() {
        return touchExploration(sr);
    }

    static boolean touchExploration(MAAccessibilityService sr) {
        // Reads the flag from the latest info the service set, as kept by SystemConnection.
        return (sr.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE) != 0;
    }

    @Test
    public void speaksFocusedClickedTypedAndScrolledEventsOfOtherApps() {
        assertEquals(Arrays.asList("Screen reader started"), driver.spoken());
        // A focused button speaks its text and then its role; a click speaks clicked first.
        assertEquals(Arrays.asList("OK", "button"), send(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, OTHER, "android.widget.Button", "OK")));
        assertEquals(Arrays.asList("clicked", "OK"), send(event(AccessibilityEvent.TYPE_VIEW_CLICKED, OTHER, "android.widget.Button", "OK")));

        AccessibilityEvent typed = event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, OTHER, "android.widget.EditText", "Hello");
        // Added text is read from fromIndex for addedCount characters: Hello, from 4 with 1 added,
        // gives o.
        typed.setFromIndex(4);
        typed.setAddedCount(1);
        assertEquals(Arrays.asList("o"), send(typed));

        AccessibilityEvent item = event(AccessibilityEvent.TYPE_VIEW_SELECTED, OTHER, "android.widget.TextView", "Milk");
        item.setItemCount(3);
        // The index is 0-based and spoken 1-based, so index 1 of 3 is spoken as 2 of 3.
        item.setCurrentItemIndex(1);
        assertEquals(Arrays.asList("Milk", "2 of 3"), send(item));

        // Sent through send, so whatever it says is drained before the scroll.
        send(event(AccessibilityEvent.TYPE_VIEW_HOVER_EXIT, OTHER, "android.widget.ListView"));
        AccessibilityEvent scrolled = event(AccessibilityEvent.TYPE_VIEW_SCROLLED, OTHER, "android.widget.ListView");
        scrolled.setFromIndex(10);
        scrolled.setToIndex(19);
        scrolled.setItemCount(50);
        sr.onAccessibilityEvent(scrolled);
        // The scroll event is delivered directly and given 1100 ms of looper time before its
        // speech is read; indices 10 to 19 are spoken 1-based, as 11 to 20.
        ScreenDriver.idle(1100);
        assertEquals(Arrays.asList("showing items 11 to 20 of 50"), driver.spoken());
    }

    @Test
    public void aWindowChangeSpeaksItsTitle() {
        driver.spoken();
        // A window change speaks the event's text and then window.
        assertEquals(Arrays.asList("Notes", "window"),
                send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, OTHER, "com.example.notes.NotesActivity", "Notes")));
    }

    @Test
    public void gesturesMoveTheFocusGoBackAndHome() {
        // The root wraps a TextView only to obtain a node; its children are what the gestures move
        // through.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(new TextView(driver.app));
        for (int i = 1; i <= 8; i++)
            item(root, "Item " + i);
        ((SystemConnection) Shadow.extract(sr)).setRootInActiveWindow(root);
        driver.spoken();

        for (int gesture : new int[] { AccessibilityService.GESTURE_SWIPE_DOWN, AccessibilityService.GESTURE_SWIPE_DOWN,
                AccessibilityService.GESTURE_SWIPE_RIGHT, AccessibilityService.GESTURE_SWIPE_UP, AccessibilityService.GESTURE_SWIPE_LEFT }) {
            sr.onGesture(gesture);
            ScreenDriver.idle(100);
        }
        // With no focus yet, DOWN focuses Item 1 and DOWN again Item 2; RIGHT moves five ahead to
        // 7, UP one back to 6, and LEFT five back to 1.
        assertEquals(Arrays.asList("Item 1", "Item 2", "Item 7", "Item 6", "Item 1"), driver.spoken());

        sr.onGesture(AccessibilityService.GESTURE_SWIPE_DOWN_AND_LEFT);
        sr.onGesture(AccessibilityService.GESTURE_SWIPE_DOWN_AND_RIGHT);
        sr.onGesture(AccessibilityService.GESTURE_SWIPE_UP_AND_LEFT);
        // The corner gestures speak nothing; the shadow records back, home and notifications, in
        // order.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(sr).getGlobalActionsPerformed());

        // An item that holds others is passed into them, and back through them to it
        root = AccessibilityNodeInfo.obtain(new TextView(driver.app));
        // Group holds Inner, and Next is Group's sibling.
        item(item(root, "Group"), "Inner");
        item(root, "Next");
        ((SystemConnection) Shadow.extract(sr)).setRootInActiveWindow(root);
        // The focus from the first tree is cleared, so navigation starts afresh in the new one.
        SystemNodes.focused = null;
        for (int gesture : new int[] { AccessibilityService.GESTURE_SWIPE_DOWN, AccessibilityService.GESTURE_SWIPE_DOWN,
                AccessibilityService.GESTURE_SWIPE_DOWN, AccessibilityService.GESTURE_SWIPE_UP, AccessibilityService.GESTURE_SWIPE_UP }) {
            sr.onGesture(gesture);
            ScreenDriver.idle(100);
        }
        // DOWN visits Group, enters it to Inner, then leaves to Next; UP returns through Inner to
        // Group.
        assertEquals(Arrays.asList("Group", "Inner", "Next", "Inner", "Group"), driver.spoken());
    }

    /** A visible text node added to the parent's children. */
    private AccessibilityNodeInfo item(AccessibilityNodeInfo parent, String text) {
        AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain(new TextView(driver.app));
        child.setText(text);
        child.setClassName("android.widget.TextView");
        // Each child is visible, with text and a TextView class name, and is added through the
        // parent's shadow so that the parent reports it as a child.
        child.setVisibleToUser(true);
        ((ShadowAccessibilityNodeInfo) Shadow.extract(parent)).addChild(child);
        return child;
    }

    @Test
    public void keepsQuietInsideTheSuiteAndWarnsOnLeavingIt() {
        String ma = driver.app.getPackageName();
        driver.spoken();
        assertTrue(touchExploration());
        assertEquals(Arrays.asList(), send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, ma, "android.widget.FrameLayout", "Phone")));
        assertEquals(Arrays.asList(), send(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, ma, "android.widget.Button", "Call")));
        // Events from the suite's own package produce no speech, and a focus event from the suite
        // turns touch exploration off.
        assertFalse(touchExploration());

        // Leaving the suite: after the code's delay it says so, unless the user comes straight back
        sr.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, OTHER, "android.app.Activity", "Notes"));
        sr.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, ma, "android.widget.FrameLayout", "Phone"));
        // Coming back within the delay cancels the pending warning, so nothing has been said after
        // 1000 ms.
        ScreenDriver.idle(1000);
        assertEquals(Arrays.asList(), driver.spoken());
        assertEquals(Arrays.asList("Notes", "window"),
                send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, OTHER, "android.app.Activity", "Notes")));
        // Leaving and staying speaks the window at once and turns touch exploration back on; the
        // warning follows after 500 ms more.
        assertTrue(touchExploration());
        ScreenDriver.idle(500);
        assertEquals(Arrays.asList("You are outside MA"), driver.spoken());
    }

    @Test
    public void unlicensedItAsksToRegisterAfterTenMinutes() throws Exception {
        driver.start(AccessibilityInputManagerTest.Screen.class, null);   // the licence check refuses
        driver.spoken();
        assertEquals(Arrays.asList("OK", "button"), send(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, OTHER, "android.widget.Button", "OK")));
        // Ten minutes of looper time, 600,000 ms, pass the reminder period.
        ScreenDriver.idle(10 * 60 * 1000);
        driver.spoken();                                                   // the screen's own licence notice again
        // After the period, the next event's speech is the register reminder, said twice, instead
        // of the button.
        assertEquals(Arrays.asList("Please register MA to keep using it", "Please register MA to keep using it"),
                send(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, OTHER, "android.widget.Button", "OK")));
    }

    @Test
    public void styledTextIsSpokenOnceAndAnnouncementsAreSpoken() {
        driver.spoken();
        SpannableString styled = new SpannableString("Inbox");
        // Bold over all five characters of Inbox.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        AccessibilityEvent item = event(AccessibilityEvent.TYPE_VIEW_FOCUSED, OTHER, "android.widget.TextView", "Inbox");
        item.setContentDescription(styled);
        // The styled content description does not make the text repeat: the item is spoken once.
        assertEquals(Arrays.asList("Inbox"), send(item));
        // An announcement's text is spoken even when it is a SpannableString.
        assertEquals(Arrays.asList("Message sent"), send(event(AccessibilityEvent.TYPE_ANNOUNCEMENT, OTHER, "android.widget.TextView", new SpannableString("Message sent"))));
    }
}

/*
 * Tests the browser's download path end to end against an HTTP server on the loopback address.
 * Each download goes in through the web view's download listener and its confirmation dialog.
 * runService then hands the queued start request to a WebDownloadService built by hand, and the
 * results that service sends back are counted. waitEnded(n) therefore means that n downloads have
 * ended in the test so far. The checks cover the files in the download folder, speech,
 * notifications and the WebDownloadManagerActivity list, its menus and row taps. The
 * DownloadManager singleton is rebuilt before each test, so list positions always start at 0.
 */
package es.cylatro.android.app.ma.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;

/** Downloads from a loopback server, their notifications and speech, the download manager. */
@RunWith(RobolectricTestRunner.class)
// Plain HTTP only: Conscrypt, once installed in the JVM, would stay for the suite's TLS servers
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebDownloadTest {
    private Application app;
    private WebScreens screens;
    private HttpServer server;
    private String base;
    private WebDownloadService service;
    private WebBrowserActivity browser;
    private DownloadManager dm;
    /**
     * Written by the test thread and read by the server's handler threads, hence volatile; setting
     * it switches /missing.zip from a bodiless 404 to a 10-byte 200.
     */
    private volatile boolean missingServed;
    /**
     * The arg1 of every MESSAGE_RESULT the service sends, in order of arrival, so index n is the
     * (n+1)th download to end, whatever its list position.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        screens = new WebScreens();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The manager is one per process; each test is a new process
        Field instance = DownloadManager.class.getDeclaredField("downloadManager");
        instance.setAccessible(true);
        instance.set(null, null);
        dm = DownloadManager.getDownloadManager();

        // Port 0 lets the system pick a free port, which base reads back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report.pdf", exchange -> {
            // A declared length of 3000 with exactly 3000 zero bytes, which is the file size the
            // tests assert.
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.createContext("/missing.zip", exchange -> {
            // A length of -1 sends headers with no body, so the first request is a plain 404; once
            // missingServed is set, the retry gets 10 bytes.
            exchange.sendResponseHeaders(missingServed ? 200 : 404, missingServed ? 10 : -1);
            exchange.getResponseBody().write(new byte[missingServed ? 10 : 0]);
            exchange.close();
        });
        // 600 KB in 10 KB pieces, one every 100 ms
        server.createContext("/slow.bin", exchange -> {
            // 60 writes of 10 KB, each followed by a 100 ms sleep, take about six seconds, which
            // leaves time to cancel and to hear progress.
            exchange.sendResponseHeaders(200, 600 * 1024);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 60; i++) {
                    body.write(new byte[10 * 1024]);
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (Exception closedByClient) {
            }
            exchange.close();
        });
        // A cached pool serves each request on its own thread, so two slow.bin transfers and a
        // report.pdf can run at the same time.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

        // The service is never started by the system here; it only receives what runService passes
        // to onStartCommand.
        service = Robolectric.buildService(WebDownloadService.class).create().get();
        browser = screens.start(WebBrowserActivity.class, null, R.id.web_webview);
    }

    @After
    public void tearDown() {
        server.stop(0);
        screens.close();
    }

    /** Hands the service the start request the app just made, as Android does. */
    private void runService() {
        // Started-service intents queue in order; any that are not for WebDownloadService are
        // taken off and dropped until the download request is reached.
        Intent request = shadowOf(app).getNextStartedService();
        while (request.getComponent() == null || !request.getComponent().getClassName().equals(WebDownloadService.class.getName()))
            request = shadowOf(app).getNextStartedService();
        final Messenger toActivity = (Messenger) request.getExtras().get("MESSENGER");
        if (toActivity != null) {
            // Keeps the results the activity receives, then passes every message on
            request.putExtra("MESSENGER", new Messenger(new android.os.Handler(android.os.Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == WebDownloadService.MESSAGE_RESULT)
                        results.add(msg.arg1);
                    try {
                        // The message being handled cannot be sent again while it is in use, so a
                        // copy is forwarded.
                        toActivity.send(Message.obtain(msg));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }));
        }
        // The flags are 0 and the start id is always 1, since each request is delivered on its
        // own.
        service.onStartCommand(request, 0, 1);
    }

    /** A download the way the browser starts one: its web view's download listener, then OK. */
    private void download(String name, String mimeType) throws Exception {
        // The list size before the click, so the wait below means this download, and not an
        // earlier one, has joined the list.
        final int downloads = dm.getDownloadList().size();
        AccessibleWebView web = (AccessibleWebView) browser.findViewById(R.id.web_webview);
        // No content disposition and a content length of 0, so the name comes from the URL path
        // and the type from mimeType.
        shadowOf(web).getDownloadListener().onDownloadStart(base + "/" + name, "test", null, mimeType, 0);
        WebScreens.idle();
        // button1 is the dialog's positive button, which confirms the download.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        runService();
        WebScreens.waitFor(() -> dm.getDownloadList().size() > downloads);
    }

    /**
     * count is cumulative over the whole test, so the second download ending is waitEnded(2).
     */
    private void waitEnded(final int count) throws Exception {
        WebScreens.waitFor(() -> results.size() >= count);
    }

    private WebDownloadManagerActivity manager() throws Exception {
        // The manager is not launched by Robolectric, only recorded as an intent, which is then
        // started with its extras.
        WebScreens.menu(browser, app.getString(R.string.web_quickmenu_command_canceldownloadmenu));
        Intent open = shadowOf(browser).getNextStartedActivity();
        return screens.start(WebDownloadManagerActivity.class, open, android.R.id.list);
    }

    private static void tap(WebDownloadManagerActivity manager, int position) {
        AccessibleListView list = (AccessibleListView) manager.findViewById(android.R.id.list);
        // No row view is passed; the click carries only the position and the adapter's id for it.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        WebScreens.idle();
    }

    private static String row(WebDownloadManagerActivity manager, int position) {
        ListAdapter items = ((AccessibleListView) manager.findViewById(android.R.id.list)).getAdapter();
        // Rows are compared by their item text, for example status text, name and percent as in
        // "finish text report.pdf 100%".
        return items.getItem(position).toString();
    }

    /** An app of the device that views the file. */
    private void viewer(File file) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Without this entry, an ACTION_VIEW for this file with the PDF type would resolve to no
        // app on the test device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"), viewer);
    }

    private Notification notification(int id) {
        // The tests read id 5 for the ongoing progress, 6 for the failure summary and 7 for a
        // finished download.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void downloadIsSavedNotifiedSpokenAndListedInTheManager() throws Exception {
        download("report.pdf", "application/pdf");
        waitEnded(1);
        File file = new File(dm.getDownloadPath(), "report.pdf");
        assertEquals(3000, file.length());
        // The partial .tmp file must be gone once the download has finished.
        assertFalse(new File(dm.getDownloadPath(), "report.pdf.tmp").exists());
        List<String> speech = screens.spoken();
        assertTrue(speech.contains(app.getString(R.string.web_download_start)));
        assertTrue(speech.contains("report.pdf " + app.getString(R.string.web_download_finish)));
        assertEquals(app.getString(R.string.web_download_finish), String.valueOf(notification(7).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(WebDownloadManagerActivity.class.getName(),
                shadowOf(notification(7).contentIntent).getSavedIntent().getComponent().getClassName());
        // The first download's result is RESULT_OK.
        assertEquals(Activity.RESULT_OK, (int) results.get(0));

        WebDownloadManagerActivity manager = manager();
        // Status text, file name and percent, separated by spaces.
        assertEquals(app.getString(R.string.web_download_finish) + " report.pdf 100%", row(manager, 0));

        // Tapping a finished download opens the file, once the user accepts leaving the app
        viewer(file);
        tap(manager, 0);
        // Accepts the dialog about leaving the app before the view intent is sent.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(Uri.fromFile(file), shadowOf(manager).getNextStartedActivity().getData());

        // The folder opens in the Files app of this package
        shadowOf(app).checkActivities(true);
        WebScreens.menu(manager, app.getString(R.string.web_quickmenu_command_opendownloadfolder));
        Intent folder = shadowOf(manager).getNextStartedActivity();
        assertEquals(app.getPackageName(), folder.getComponent().getPackageName());
        assertEquals("es.cylatro.android.app.ma.files.MAFilesActivity", folder.getComponent().getClassName());
        assertEquals(dm.getDownloadPath(), folder.getStringExtra("path"));

        WebScreens.menu(manager, app.getString(R.string.web_quickmenu_command_clearlist));
        assertEquals(0, dm.getDownloadList().size());
        // The manager closes itself once its list is empty.
        assertTrue(manager.isFinishing());
    }

    @Test
    public void sameNameIsSavedUnderANewNameThatTheManagerOpens() throws Exception {
        download("report.pdf", "application/pdf");
        waitEnded(1);
        download("report.pdf", "application/pdf");
        waitEnded(2);
        assertTrue(new File(dm.getDownloadPath(), "report.pdf").exists());
        // The second copy gets a "1" in front of the name instead of overwriting the first, giving
        // 1report.pdf.
        File second = new File(dm.getDownloadPath(), "1report.pdf");
        assertEquals(3000, second.length());
        // Position 1 holds the renamed entry, which is why tap(manager, 1) must open 1report.pdf.
        assertEquals("1report.pdf", dm.getDownloadList().get(1).filename);

        WebDownloadManagerActivity manager = manager();
        viewer(second);
        tap(manager, 1);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(Uri.fromFile(second), shadowOf(manager).getNextStartedActivity().getData());
    }

    @Test
    public void failedDownloadIsToldAndRetriedFromTheManager() throws Exception {
        download("report.pdf", "application/pdf");
        waitEnded(1);
        download("missing.zip", "application/zip");
        waitEnded(2);
        // A failure after a success gives no file as its result
        assertEquals(0, (int) results.get(1));
        // Neither the file nor its partial .tmp copy remains after a 404.
        assertFalse(new File(dm.getDownloadPath(), "missing.zip").exists());
        assertFalse(new File(dm.getDownloadPath(), "missing.zip.tmp").exists());
        boolean told = false;
        for (String line : screens.spoken())
            told |= line.startsWith("missing.zip " + app.getString(R.string.web_download_fail));
        assertTrue(told);
        // The failure notification's summary is the failure text followed by the number of
        // failures, here 1.
        assertEquals(app.getString(R.string.web_download_fail) + ", 1", String.valueOf(notification(6).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));

        WebDownloadManagerActivity manager = manager();
        // The failed entry keeps its position, 1, and shows 0%.
        assertEquals(app.getString(R.string.web_download_fail) + " missing.zip 0%", row(manager, 1));
        // Set before the tap so that the retried request receives the 200 response.
        missingServed = true;
        tap(manager, 1);
        // The tap queues a new start request, which is delivered here like any other.
        runService();
        waitEnded(3);
        assertEquals(10, new File(dm.getDownloadPath(), "missing.zip").length());
        WebScreens.idle();
        // The row is refreshed asynchronously after the result, so it is polled.
        WebScreens.waitFor(() -> row(manager, 1).equals(app.getString(R.string.web_download_finish) + " missing.zip 100%"));
    }

    @Test
    public void cancelStopsTheDownloadAndCancelAllStopsEvery() throws Exception {
        // Opened empty, as from a notification, the manager lists the download once it starts
        WebDownloadManagerActivity manager = screens.start(WebDownloadManagerActivity.class,
                new Intent(app, WebDownloadManagerActivity.class), android.R.id.list);
        download("slow.bin", "application/octet-stream");
        // Waits until some bytes have arrived and the empty manager shows the new row, so the tap
        // below hits a running download.
        WebScreens.waitFor(() -> dm.getPercent(0) > 0 && ((AccessibleListView) manager.findViewById(android.R.id.list)).getCount() == 1);
        tap(manager, 0);
        // The cancelled download still sends a result, which is the first one.
        waitEnded(1);
        assertTrue(dm.getCancel(0));
        assertFalse(new File(dm.getDownloadPath(), "slow.bin").exists());
        assertFalse(new File(dm.getDownloadPath(), "slow.bin.tmp").exists());
        assertTrue(screens.spoken().contains(app.getString(R.string.web_download_canceled)));

        download("slow.bin", "application/octet-stream");
        download("report.pdf", "application/pdf");
        // The result count reaches 2 when report.pdf (position 2) ends, while slow.bin at position
        // 1 keeps running.
        waitEnded(2);
        download("slow.bin", "application/octet-stream");
        // Both slow.bin downloads, at positions 1 and 3, are running when cancel all is chosen.
        WebScreens.waitFor(() -> dm.getActiveDownloads() == 2);
        WebScreens.menu(manager, app.getString(R.string.web_quickmenu_command_cancelalldownload));
        waitEnded(4);
        // Both cancelled downloads report, bringing the results to 4; report.pdf had already
        // finished and is not marked.
        assertTrue(dm.getCancel(1) && dm.getCancel(3));
        assertFalse(dm.getCancel(2));
        List<String> speech = screens.spoken();
        assertTrue(speech.contains(app.getString(R.string.web_downloads_canceled)));
        // Cancel all speaks one plural message instead of one message per download.
        assertFalse(speech.contains(app.getString(R.string.web_download_canceled)));
        // The cancel-all flag is cleared once every download has stopped.
        assertFalse(dm.getCancelAll());
    }

    @Test
    public void progressIsSpokenAtThePeriodWhileDownloading() throws Exception {
        download("slow.bin", "application/octet-stream");
        String started = app.getString(R.string.web_download_start);
        // Matches the announcement text, then ", slow.bin," and a number, at the start of a spoken
        // line.
        Pattern progress = Pattern.compile(Pattern.quote(app.getString(R.string.web_download_announceProgress)) + ", slow\\.bin,\\d+");
        long start = 0;
        List<Long> times = new ArrayList<>();
        // spoken() returns only new lines, so each announcement is timed once, until the single
        // result arrives.
        while (results.isEmpty()) {
            for (String line : screens.spoken()) {
                if (line.equals(started))
                    start = System.currentTimeMillis();
                else if (progress.matcher(line).lookingAt()) {
                    // Milliseconds from the start message to this announcement.
                    times.add(System.currentTimeMillis() - start);
                    // The ongoing notification shows the progress too
                    assertTrue(notification(5).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
                }
            }
            Thread.sleep(10);
        }
        // The 600 KB take six seconds: one announcement, a period after the download started
        int period = Integer.parseInt(app.getString(R.string.web_download_voiceNotificationPeriod));
        assertEquals(times.toString(), 1, times.size());
        // The announcement may come up to 100 ms early or up to one second late.
        assertTrue(times.toString(), times.get(0) >= period - 100 && times.get(0) < period + 1000);
        // The announcements end with the last download: none when the next one was due
        Thread.sleep(Math.max(0, start + 2 * period + 300 - System.currentTimeMillis()));
        assertFalse(progress.matcher(screens.spoken().toString()).find());
    }
}

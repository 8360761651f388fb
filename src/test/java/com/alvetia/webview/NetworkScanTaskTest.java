/*
 * Runs the activity's network scan against local HTTP servers on loopback addresses 127.0.77.x and
 * checks the dialog the scan ends with. setUp reports the device address through WifiManager's
 * DHCP info and clears the static task field, so that awaitScan waits for this test's own scan.
 * awaitScan polls the task's status while idling the main looper, so the task's progress and
 * result reach the UI thread. Two tests replace the AsyncTask executor with a list, which holds
 * back the scan's work until the activity has been recreated or destroyed; the work then runs on a
 * thread the test starts.
 */
package com.alvetia.webview;

import static com.alvetia.webview.MainActivityTest.A;
import static com.alvetia.webview.MainActivityTest.click;
import static com.alvetia.webview.MainActivityTest.loaded;
import static com.alvetia.webview.MainActivityTest.press;
import static com.alvetia.webview.MainActivityTest.prefs;
import static com.alvetia.webview.MainActivityTest.shownList;
import static com.alvetia.webview.MainActivityTest.start;
import static com.alvetia.webview.MainActivityTest.storeUrls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.ListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import automationserver.AutomationServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import plc.PlcWebServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkScanTaskTest {

    /**
     * URLs the scan should report for servers on those address/port pairs. The third is answered
     * like the others, but the test unchecks it.
     */
    static final String ON_8080 = "http://127.0.77.10:8080/webvisu.htm";
    static final String ON_9090 = "http://127.0.77.20:9090/webvisu.htm";
    static final String UNCHECKED = "http://127.0.77.30:8080/webvisu.htm";

    /** The device is at 127.0.77.5: the scan probes 127.0.77.0 to 127.0.77.255 on this machine. */
    @Before
    public void setUp() {
        // The task lives in a static field, so a finished task left from before would end
        // awaitScan at once.
        MainActivity.networkScanTask = null;
        DhcpInfo dhcpInfo = new DhcpInfo();
        // The field is an int with the first octet in the lowest byte: the bytes from low to high
        // are 127, 0, 77, 5, which gives 127.0.77.5.
        dhcpInfo.ipAddress = 127 | 77 << 16 | 5 << 24;
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    static void awaitScan() throws InterruptedException {
        // Waits up to 60 s. Idling delivers the task's UI-thread callbacks, and sleeping gives the
        // background thread and the servers time to work.
        long deadline = System.currentTimeMillis() + 60_000;
        while (MainActivity.networkScanTask == null || MainActivity.networkScanTask.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("the scan did not end", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle runs anything posted while the task finished.
        ShadowLooper.idleMainLooper();
    }

    static ListView offered() {
        // The scan result dialog is a support-library AlertDialog whose list holds the found URLs.
        return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The offered entries' texts; every entry must be offered checked. */
    static List<String> itemsAllChecked(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(list.isItemChecked(i));
            items.add(list.getItemAtPosition(i).toString());
        }
        return items;
    }

    static HttpURLConnection request(String url, String cookie) throws IOException {
        // getResponseCode sends the request and reads the status line, so headers such as
        // Set-Cookie can be read from the returned connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null)
            connection.setRequestProperty("Cookie", cookie);
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void scanOffersEachAnsweringPortAndAddsTheCheckedOnes() throws Exception {
        // ON_8080 is stored already, and it must still be offered and not end up twice in the
        // list.
        storeUrls(ON_8080, ON_8080);
        MainActivity activity = start().get();
        try (PlcWebServer a = new PlcWebServer("127.0.77.10", 8080);
             PlcWebServer b = new PlcWebServer("127.0.77.20", 9090);
             PlcWebServer c = new PlcWebServer("127.0.77.30", 8080)) {
            click(activity, R.id.scanItem);
            awaitScan();
        }

        ListView offered = offered();
        // All three answering servers are offered checked, in address order.
        assertEquals(List.of(ON_8080, ON_9090, UNCHECKED), itemsAllChecked(offered));
        // Clicking row 2 unchecks UNCHECKED, so only the first two are added.
        offered.performItemClick(offered.getChildAt(2), 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of(ON_8080, ON_9090), shownList(activity));
        assertEquals(Set.of(ON_8080, ON_9090), prefs().getStringSet(MainActivity.PREF_URLS, null));
    }

    @Test
    public void scanWithNoAnswerSaysSoAndKeepsTheList() throws Exception {
        storeUrls(A, A);
        MainActivity activity = start().get();

        // This host takes the connection but never answers.
        try (ServerSocket silent = new ServerSocket(8080, 50, InetAddress.getByName("127.0.77.40"))) {
            click(activity, R.id.scanItem);
            awaitScan();
        }

        // Because nothing answered, the scan must show the noUrlsFound message and keep the stored
        // list.
        assertEquals(activity.getString(R.string.noUrlsFound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of(A), shownList(activity));
    }

    @Test
    public void scanResultReachesTheRecreatedActivity() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // The executor only queues the scan's work, so the activity can be recreated before that
        // work runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<MainActivity> controller = start();
        try (PlcWebServer plc = new PlcWebServer("127.0.77.20", 9090)) {
            click(controller.get(), R.id.scanItem);
            MainActivity activity = controller.recreate().get();
            // Runs the held work on a real thread; its result has to reach the recreated
            // activity's dialog and list.
            new Thread(queued.get(0)).start();
            awaitScan();

            assertEquals(List.of(ON_9090), itemsAllChecked(offered()));
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(List.of(ON_9090), shownList(activity));
        }
    }

    @Test
    public void scanEndingAfterTheActivityIsDestroyedShowsNoDialog() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<MainActivity> controller = start();
        click(controller.get(), R.id.scanItem);
        // The scan ends with the automation server, which holds its answer until the activity is gone.
        try (ServerSocket server = new ServerSocket(8080, 50, InetAddress.getByName("127.0.78.1"))) {
            // Makes accept() fail after 60 s instead of blocking the test forever.
            server.setSoTimeout(60_000);
            // Stored after the scan started but before its work runs, and accept() below returns
            // only if the task connects to this server.
            prefs().edit().putString(MainActivity.PREF_AUTOMATION_SERVER_URL, "http://127.0.78.1:8080").apply();
            new Thread(queued.get(0)).start();
            // The accepted socket gets no answer, which keeps the scan waiting while the activity
            // is destroyed.
            Socket held = server.accept();
            ShadowLooper.idleMainLooper();
            // The newest dialog at this point; the assert at the end compares against it.
            Dialog waitDialog = ShadowDialog.getLatestDialog();
            // The activity is destroyed first and only then is the connection dropped, so the scan
            // ends afterwards.
            controller.pause().stop().destroy();
            held.close();
            server.close();
            awaitScan();

            // No newer dialog may appear once the activity is gone.
            assertSame(waitDialog, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void automationServerScanAfterLoginOffersItsVisusAndEndsTheSession() throws Exception {
        // Tenant id x7k2. PLC 17 is named Press and has two pages; PLC 42 has no name and one
        // page.
        try (AutomationServer server = new AutomationServer("x7k2")
                .plc("17", "Press", "main.htm", "alarms.htm").plc("42", null, "overview.htm").start()) {
            // Logs in to get a session; the cookie is the SESSION=... pair before the first
            // attribute.
            String session = request(server.url() + "/ui/login", null).getHeaderField("Set-Cookie").split(";")[0];
            prefs().edit().putString(MainActivity.PREF_AUTOMATION_SERVER_URL, server.url()).apply();
            storeUrls(A, A);
            MainActivity activity = start().get();

            click(activity, R.id.scanItem);
            // Puts the session into the WebView's cookie store and loads the https home page, as a
            // user who has logged in inside the WebView.
            android.webkit.CookieManager.getInstance().setCookie(server.url(), session);
            activity.webView.loadUrl(server.url().replace("http://", "https://") + "/ui/home");
            awaitScan();

            // After the scan, the WebView must be back on the selected URL A.
            assertEquals(A, loaded(activity));
            String visu = "https://%s-x7k2.visu-" + server.url().substring("http://127.".length()) + "/%s";
            assertEquals(List.of("Press main.htm", "Press alarms.htm", String.format(visu, "42", "overview.htm")), itemsAllChecked(offered()));
            // A 401 with the old cookie shows that the scan ended the session on the server.
            assertEquals(401, request(server.url() + "/api/db/TenantInformation/current/randomisedTenantId", session).getResponseCode());
        }
    }
}

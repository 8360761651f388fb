/*
 * Drives MainActivity under Robolectric through its drawer menu, dialogs and spinners. It checks
 * three things: what the WebView was asked to load, what the URL spinner lists, and what ends up
 * in the activity's preference file. Each test seeds preferences with storeUrls before start(),
 * because the activity reads them during setup. The helpers then tap a menu item, fill a dialog
 * field found by its tag and press a dialog button, idling the main looper after each step so
 * listeners and posted work have run before the asserts. Stored entries are either a plain url or
 * url|name, and the spinner shows the name when there is one. NetworkScanTaskTest reuses these
 * static helpers and constants.
 */
package com.alvetia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Page the activity is expected to load when no URL is stored, and when Help is chosen.
     */
    static final String HELP = "file:///android_asset/help.html";
    /**
     * Three distinct URLs used as stored entries; C has no port and is the one given a name in the
     * tests.
     */
    static final String A = "http://10.0.0.1:8080/webvisu.htm";
    static final String B = "http://10.0.0.2:8080/webvisu.htm";
    static final String C = "http://10.0.0.3/webvisu.htm";

    /**
     * Opens the same preference file as MainActivity, by its name constant, so tests can seed it
     * before a start and read back what the activity wrote.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the whole stored URL set and the default selection. apply() updates the in-memory
     * preferences at once, so a start() right after already sees them. The set keeps no order, so
     * any order the spinner shows comes from the activity.
     */
    static void storeUrls(String selected, String... urls) {
        prefs().edit().putStringSet(MainActivity.PREF_URLS, new HashSet<>(Arrays.asList(urls)))
                .putString(MainActivity.PREF_DEFAULT_SELECTION, selected).apply();
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so on return it has read
     * preferences and loaded its first page.
     */
    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void click(MainActivity activity, int itemId) {
        // Runs the item's action the way a tap in the drawer would.
        activity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        // Idling lets a dialog or other work posted by the item's action run before the test
        // continues.
        ShadowLooper.idleMainLooper();
    }

    static void select(android.widget.Spinner spinner, int position) {
        // Idling after setSelection lets any selection callback posted to the main looper run, so
        // its effects (load, stored default) are visible to the asserts.
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    static EditText input(String tag) {
        // Returns null if the newest dialog has no view with that tag, and the caller then fails
        // with a NullPointerException.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Presses OK (BUTTON_POSITIVE) or Cancel (BUTTON_NEGATIVE) on the dialog on top. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity's dialogs may be framework or support-library AlertDialogs, which share no
        // type with getButton, so the cast follows the runtime class.
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String loaded(MainActivity activity) {
        // The URL last passed to loadUrl on the shadow WebView; no page is actually fetched or
        // rendered.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static String shown(MainActivity activity) {
        // Reads the text of the selected row, which is what the user sees: the name for a named
        // entry, else the URL.
        return ((TextView) activity.urlSpinner.getSelectedView()).getText().toString();
    }

    static List<String> shownList(MainActivity activity) {
        List<String> list = new ArrayList<>();
        // Collects each item's toString in adapter order, which is the order the spinner shows.
        for (int i = 0; i < activity.urlSpinner.getCount(); i++)
            list.add(activity.urlSpinner.getItemAtPosition(i).toString());
        return list;
    }

    @Test
    public void firstStartShowsHelpInOpenDrawer() {
        MainActivity activity = start().get();

        assertEquals(HELP, loaded(activity));
        assertTrue(activity.dLayout.isDrawerOpen(Gravity.START));
        assertEquals(View.INVISIBLE, activity.urlSpinner.getVisibility());
        Menu menu = activity.navigationView.getMenu();
        // Items that act on a stored URL start disabled, while adding, scanning, settings and help
        // stay usable.
        for (int id : new int[] {R.id.reloadItem, R.id.removeItem, R.id.urlSpinnerItem, R.id.editVisuNameItem})
            assertFalse(menu.findItem(id).isEnabled());
        for (int id : new int[] {R.id.addItem, R.id.scanItem, R.id.timeoutSpinnerItem, R.id.editAutomationServerUrlItem, R.id.help})
            assertTrue(menu.findItem(id).isEnabled());
        // With nothing stored, "200" is the preselected timeout.
        assertEquals("200", activity.timeoutSpinner.getSelectedItem());
    }

    @Test
    public void addUrlSelectsLoadsAndStoresIt() {
        MainActivity activity = start().get();

        click(activity, R.id.addItem);
        // The add dialog opens prefilled with the scheme only.
        assertEquals("http://", input("urlInput").getText().toString());
        input("urlInput").setText(A);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(A, shown(activity));
        assertEquals(View.VISIBLE, activity.urlSpinner.getVisibility());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.reloadItem).isEnabled());
        assertEquals(A, loaded(activity));
        assertEquals(Set.of(A), prefs().getStringSet(MainActivity.PREF_URLS, null));
        assertEquals(A, prefs().getString(MainActivity.PREF_DEFAULT_SELECTION, null));

        // An empty URL must be rejected: the count stays at the single entry added above.
        click(activity, R.id.addItem);
        input("urlInput").setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.urlSpinner.getCount());
    }

    @Test
    public void pickedUrlLoadsAndIsTheDefaultAtTheNextStart() {
        // B is the default selection, and C is stored with the name "Visu 3".
        storeUrls(B, A, B, C + "|Visu 3");
        MainActivity activity = start().get();
        assertEquals(B, shown(activity));
        assertEquals(B, loaded(activity));

        // Position 1 is A, because the spinner lists "Visu 3", A, B, as the next start asserts.
        select(activity.urlSpinner, 1);
        assertEquals(A, loaded(activity));
        assertEquals(A, prefs().getString(MainActivity.PREF_DEFAULT_SELECTION, null));

        // A second start must select and load A, which the selection above stored as the default.
        MainActivity next = start().get();
        assertEquals(Arrays.asList("Visu 3", A, B), shownList(next));
        assertEquals(A, shown(next));
        assertEquals(A, loaded(next));
    }

    @Test
    public void reloadLoadsTheSelectedUrlAgain() {
        storeUrls(A, A);
        MainActivity activity = start().get();
        // Overwriting the last loaded URL means the assert below passes only if reload loads A
        // again.
        activity.webView.loadUrl("about:blank");

        click(activity, R.id.reloadItem);
        assertEquals(A, loaded(activity));
    }

    @Test
    public void visuNameIsShownSortedAndStored() {
        storeUrls(B, A, B);
        MainActivity activity = start().get();

        // Renames the selected entry B.
        click(activity, R.id.editVisuNameItem);
        input("visuNameInput").setText("Line 2");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Line 2", A), shownList(activity));
        assertEquals("Line 2", shown(activity));
        assertEquals(Set.of(A, B + "|Line 2"), prefs().getStringSet(MainActivity.PREF_URLS, null));
        assertEquals(B + "|Line 2", prefs().getString(MainActivity.PREF_DEFAULT_SELECTION, null));
        assertEquals("Line 2", shown(start().get()));
    }

    @Test
    public void removeTakesTheSelectedUrlAwayAfterOk() {
        storeUrls(B, A, B);
        MainActivity activity = start().get();

        click(activity, R.id.removeItem);
        // Cancel must leave both entries in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(A, B), shownList(activity));

        click(activity, R.id.removeItem);
        // OK removes the selected B; A then becomes both the selection and the stored default.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(A), shownList(activity));
        assertEquals(A, shown(activity));
        assertEquals(Set.of(A), prefs().getStringSet(MainActivity.PREF_URLS, null));
        assertEquals(A, prefs().getString(MainActivity.PREF_DEFAULT_SELECTION, null));

        // Removing the last entry must return to the first-start state: the help page, a hidden
        // spinner and disabled URL items. The URL set stays stored, but empty.
        click(activity, R.id.removeItem);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(HELP, loaded(activity));
        assertEquals(Set.of(), prefs().getStringSet(MainActivity.PREF_URLS, null));
        assertEquals(View.INVISIBLE, activity.urlSpinner.getVisibility());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.reloadItem).isEnabled());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.removeItem).isEnabled());
    }

    @Test
    public void timeoutIsStoredAndSelectedAtTheNextStart() {
        MainActivity activity = start().get();
        // The timeout spinner offers these three values in this order.
        assertEquals(Arrays.asList("100", "200", "300"), activity.timeoutArrayList);

        // Index 2 is "300", which is stored as a string and preselected at the next start.
        select(activity.timeoutSpinner, 2);
        assertEquals("300", prefs().getString(MainActivity.PREF_TIMEOUT, null));
        assertEquals("300", start().get().timeoutSpinner.getSelectedItem());
    }

    @Test
    public void automationServerUrlIsStoredAndShownAsTheCodeReadsIt() {
        MainActivity activity = start().get();

        click(activity, R.id.editAutomationServerUrlItem);
        // The field is empty while no server URL is stored.
        assertEquals("", input("automationServerInput").getText().toString());
        input("automationServerInput").setText("HTTP://Tenant.Example.com/ui/login");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("HTTP://Tenant.Example.com/ui/login", prefs().getString(MainActivity.PREF_AUTOMATION_SERVER_URL, null));

        click(activity, R.id.editAutomationServerUrlItem);
        assertEquals("https://tenant.example.com", input("automationServerInput").getText().toString());
    }

    @Test
    public void helpLoadsTheHelpPage() {
        storeUrls(A, A);
        MainActivity activity = start().get();

        click(activity, R.id.help);
        assertEquals(HELP, loaded(activity));
    }

    @Test
    public void backOpensTheDrawerAndKeepsTheActivity() {
        storeUrls(A, A);
        MainActivity activity = start().get();
        // With a stored URL, the drawer starts closed.
        assertFalse(activity.dLayout.isDrawerOpen(Gravity.START));

        // Back is sent as a down/up pair, as a real key press would be.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        View screen = activity.getWindow().getDecorView();
        // The drawer's slide advances while the view is drawn, so each frame idles 16 ms and draws
        // the screen onto a scratch bitmap. There are at most 100 frames before the assert.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100 && !activity.dLayout.isDrawerOpen(Gravity.START); frame++) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        assertTrue(activity.dLayout.isDrawerOpen(Gravity.START));
        // Back must open the drawer instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreationKeepsUrlsSelectionAndTimeout() {
        storeUrls(A, A, B);
        ActivityController<MainActivity> controller = start();
        // Position 1 is B (the list is A, B), and timeout index 2 is "300".
        select(controller.get().urlSpinner, 1);
        select(controller.get().timeoutSpinner, 2);
        // With the preferences cleared, the recreated activity cannot read its state back from the
        // file, so the asserts pass only if the list, selection and timeout survive recreation
        // some other way.
        prefs().edit().clear().apply();

        MainActivity activity = controller.recreate().get();
        // Lets posted selection work of the new instance run before reading the spinners.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(A, B), shownList(activity));
        assertEquals(B, shown(activity));
        assertEquals("300", activity.timeoutSpinner.getSelectedItem());
    }
}

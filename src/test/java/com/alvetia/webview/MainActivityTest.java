package com.alvetia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String HELP = "file:///android_asset/help.html";

    @Test
    public void firstStartShowsHelpInOpenDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(HELP, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.dLayout.isDrawerOpen(Gravity.START));
        assertEquals(View.INVISIBLE, activity.urlSpinner.getVisibility());
        Menu menu = activity.navigationView.getMenu();
        for (int id : new int[] {R.id.reloadItem, R.id.removeItem, R.id.urlSpinnerItem, R.id.editVisuNameItem})
            assertFalse(menu.findItem(id).isEnabled());
        for (int id : new int[] {R.id.addItem, R.id.scanItem, R.id.timeoutSpinnerItem, R.id.editAutomationServerUrlItem, R.id.help})
            assertTrue(menu.findItem(id).isEnabled());
        assertEquals("200", activity.timeoutSpinner.getSelectedItem());
    }
}

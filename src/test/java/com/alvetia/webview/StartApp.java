package com.alvetia.webview;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity under Robolectric as Android starts it (create, start, resume,
 * visible), prints what it shows and writes the screen to target/start.png. README names the
 * command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("WebView page: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Drawer open: " + activity.dLayout.isDrawerOpen(android.view.Gravity.START));
        Menu menu = activity.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only spinner items have a selected value to print; other items print their title
            // alone.
            Object selected = item.getActionView() instanceof android.widget.Spinner
                    ? ((android.widget.Spinner) item.getActionView()).getSelectedItem() : null;
            String shown = selected == null ? "" : " " + selected;
            System.out.println("  " + item.getTitle() + shown + (item.isEnabled() ? "" : " (disabled)"));
        }

        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout pass of setup(). An unlaid window of size 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }
}

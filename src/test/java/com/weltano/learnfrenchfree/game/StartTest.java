/*
 * Drives the app as the user starts it: resolves the launcher intent, builds Main, taps play,
 * builds Topics_new from the intent Main started, then taps home and checks the intent that leads
 * back. screenshot turns a laid-out window into a PNG file, and NATIVE graphics mode makes that
 * drawing produce real pixels.
 */
package com.weltano.learnfrenchfree.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start in its host (the README's start command): launches Main through its launcher intent, taps
 * play, and saves screenshots of Main's and Topics_new's windows to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * The view must already be laid out, because createBitmap rejects a width or height of 0. The
     * folder comes from the screens.dir system property, else target/screens, and a file with the
     * same name is replaced.
     */
    static void screenshot(View window, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launcherOpensMainWhosePlayButtonOpensTheTopicGrid() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and can be clicked.
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        screenshot(main.getWindow().getDecorView(), "main");
        main.findViewById(R.id.button_play).performClick();
        // Robolectric records started intents instead of launching them. The test builds the next
        // screen from this intent so that its extras reach Topics_new.
        Intent toTopics = shadowOf(main).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), toTopics.getComponent().getClassName());
        assertEquals("main", toTopics.getStringExtra("envio"));
        assertTrue(main.isFinishing());

        Topics_new topics = Robolectric.buildActivity(Topics_new.class, toTopics).setup().get();
        // Runs the work posted to the main looper so the grid lays out its rows; without it
        // getChildCount may still be 0.
        ShadowLooper.idleMainLooper();
        GridView grid = topics.findViewById(R.id.gridview);
        assertTrue(grid.getAdapter().getCount() > 0);
        assertTrue(grid.getChildCount() > 0);
        screenshot(topics.getWindow().getDecorView(), "topics_new");

        topics.findViewById(R.id.home).performClick();
        Intent toMain = shadowOf(topics).getNextStartedActivity();
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        assertEquals("topics", toMain.getStringExtra("envio"));
    }
}

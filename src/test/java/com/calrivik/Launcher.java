package com.calrivik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start: Robolectric creates BaseApplication, this starts Calrivik from its
 * launcher intent, runs the main looper for a bounded time, saves a screenshot and prints the texts
 * on screen. Not part of the normal test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // the device plays every stream address: one minute of video, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calrivik");
        Calrivik activity = Robolectric.buildActivity(Calrivik.class, intent).setup().get();
        // Runs for the launch.seconds system property, 8 seconds by default.
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper 100 ms and then sleeps 50 ms of real time so network threads can
            // post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // the window as the device's renderer draws it
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        // Runs the posted copy so the bitmap is filled before it is saved.
        shadowOf(Looper.getMainLooper()).idle();
        // The output path comes from launch.screenshot, target/screenshot.png by default.
        String file = System.getProperty("launch.screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

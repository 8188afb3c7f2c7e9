/*
 * Runs its own test method from main through JUnit, so the Robolectric runner and native graphics
 * mode apply. The test starts a RadioServer over stubs/radio/files and builds Audio622432. Once
 * the track list holds items, it prints the screen's texts, lays out and draws the window at 480
 * by 800, and writes the PNG. The server is stopped in a finally block whether the test passes or
 * throws.
 */
package com.telsara.music.ladyzamar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device would: the radio server on this machine, then Audio622432 under
 * Robolectric with the host's part done by Host. It prints what the screen shows and saves a
 * picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // Calling the test through JUnitCore is what brings in the RobolectricTestRunner; main by
        // itself sets up no Android environment.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 when the test passed and 1 on any failure, after each failure's
        // trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        RadioServer radio = new RadioServer(new File("stubs/radio/files")).start();
        try {
            Host host = new Host();
            Audio622432 activity = Robolectric.buildActivity(Audio622432.class).setup().get();
            // The condition holds once the track list has an adapter with at least one item, so
            // the rows read below exist.
            host.runUntil(() -> activity.trackList.getAdapter() != null && activity.trackList.getAdapter().getItemCount() > 0);
            View root = activity.getWindow().getDecorView();
            System.out.println("Title: " + activity.getTitle());
            // The list's first child is taken as the container whose children are the rows; if it
            // is not a ViewGroup the cast throws and the test fails.
            ViewGroup rows = (ViewGroup) activity.trackList.getChildAt(0);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + text(rows.getChildAt(i), R.id.row_title)
                        + " / " + text(rows.getChildAt(i), R.id.row_description));
            }
            System.out.println("Now playing: " + text(root, R.id.track_title));
            System.out.println("Time: " + text(root, R.id.time_current) + " of " + text(root, R.id.time_total));
            // Measuring and laying out at exactly 480 by 800 fixes the size drawn, and the bitmap
            // matches it so nothing is clipped.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if target
            // does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } finally {
            radio.stop();
        }
    }

    /**
     * Throws ClassCastException if the view found is not a TextView, and NullPointerException if
     * no view has the id.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}

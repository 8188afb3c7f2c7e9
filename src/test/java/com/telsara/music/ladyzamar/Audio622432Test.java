/*
 * Opens Audio622432 under Robolectric and checks its first screen: the list's four rows as
 * PlaylistAdapter binds them, and the player controls before any track is chosen. A RadioServer on
 * stubs/radio/files runs for each test.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio622432Test {

    private RadioServer radio;
    private Host host;

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(new File("stubs/radio/files")).start();
        host = new Host();
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheTrackRowsAndIdleControls() {
        Audio622432 activity = Robolectric.buildActivity(Audio622432.class).setup().get();
        // The rows are waited for instead of being read right after setup(); the assertion fails
        // if the adapter never reaches four items.
        assertTrue(host.runUntil(() -> activity.trackList.getAdapter() != null
                && activity.trackList.getAdapter().getItemCount() == 4));

        assertEquals("Lady Zamar Music", activity.getTitle().toString());
        // The rows are the children of the list's first child; index 3 is the fourth and last row.
        ViewGroup rows = (ViewGroup) activity.trackList.getChildAt(0);
        assertEquals("Morning Tone", text(rows.getChildAt(0), R.id.row_title));
        assertEquals("A short tone in A", text(rows.getChildAt(0), R.id.row_description));
        assertEquals("Lady Zamar - Live Session", text(rows.getChildAt(3), R.id.row_title));
        View root = activity.getWindow().getDecorView();
        // With no track chosen, the header reads No track, both times read 0:00, and only play is
        // visible.
        assertEquals("No track", text(root, R.id.track_title));
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals("0:00", text(root, R.id.time_total));
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.pause).getVisibility());
    }
}

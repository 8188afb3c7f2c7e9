/*
 * Robolectric tests of the track-info lookup in the Audio622432 playlist activity. Each test opens
 * the activity and waits through host.runUntil until its playlist shows four items. It then picks
 * an item's context-menu action and waits until progress dialog 3 goes away, before reading the
 * lines of info dialog 2. Tag data comes from ShadowMediaMetadataRetriever entries registered
 * under data-source or URL keys. Stream status comes from a local RadioServer, started before and
 * stopped after every test. When a test recreates the activity it replaces the activity field, and
 * the helpers then read the new one.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Joins the lines of expected multi-line dialog text.
     */
    private static final String NL = System.lineSeparator();
    private RadioServer radio;
    private Host host;
    private Audio622432 activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server serving the files under stubs/radio/files; tearDown stops
        // it, and the stream tests expect its title field in the dialog.
        radio = new RadioServer(new File("stubs/radio/files")).start();
        host = new Host();
        activity = open(null);
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    /**
     * With a null state, setup() starts the activity from scratch; with a bundle, it restores from
     * that bundle. runUntil must report true once the adapter counts four items, or the assertion
     * fails the test, so every caller gets an activity whose playlist is loaded.
     */
    private Audio622432 open(Bundle state) {
        ActivityController<Audio622432> controller = Robolectric.buildActivity(Audio622432.class);
        Audio622432 opened = (state == null ? controller.setup() : controller.setup(state)).get();
        assertTrue(host.runUntil(() -> opened.trackList.getAdapter() != null
                && opened.trackList.getAdapter().getItemCount() == 4));
        return opened;
    }

    /**
     * As the tests below use them, index 0 is the asset track, 2 the downloadable track and 3 the
     * live stream; some tests set the returned item's url before a lookup.
     */
    private AudioItem track(int index) {
        return ((PlaylistAdapter) activity.trackList.getAdapter()).getItem(index);
    }

    // Picks the track's "Track info" in its context menu; the progress dialog shows.
    private Dialog pick(int index) {
        // The menu item's id is the track's index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog progress = shadowOf(activity).getDialogById(3);
        // The progress dialog must already be showing when the selection call returns, before any
        // lookup result arrives.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    // Waits until the lookup has removed the progress dialog (3), and gives the info dialog (2).
    private Dialog ask(int index) {
        pick(index);
        // Dialog 3 goes away whether the lookup succeeds or fails, so ask returns null when no
        // info dialog was opened, as in the failed-lookup test.
        assertTrue(host.runUntil(() -> shadowOf(activity).getDialogById(3) == null));
        return shadowOf(activity).getDialogById(2);
    }

    // The text of a line of the info dialog, null when the line is hidden.
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Anything not VISIBLE, whether GONE or INVISIBLE, counts as hidden, so assertNull on a
        // line means the dialog hid it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // The host's decoder tells the assets apart by where they start in the package file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = activity.getAssets().openFd("Audio622432/tone_a.wav");
        // This key must equal the one the activity's retriever sees for the same asset; with the
        // transform above, both reduce to the asset's start offset, so the tags reach the lookup.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Closing right away is fine, since the key holds only the offset text and not the open
        // descriptor.
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lady Zamar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Dialog dialog = ask(0);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Lady Zamar", text(dialog, R.id.artist_text));
        assertEquals("Morning Songs", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // The shoutcast line is expected hidden for an asset track.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short tone in A", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception {
        // Three listeners on this machine, of whom one leaves: 2 now, 3 at peak, 1 distinct.
        HttpURLConnection[] listeners = new HttpURLConnection[3];
        for (int i = 0; i < listeners.length; i++) {
            // Reading one byte makes sure each connection has reached the stream before the next
            // one opens.
            listeners[i] = (HttpURLConnection) new URL(RadioServer.url("/stream")).openConnection();
            listeners[i].getInputStream().read();
        }
        listeners[0].disconnect();
        // Polls the server's own status page until it counts the departure, so the lookup reads
        // settled figures.
        assertTrue(host.runUntil(() -> status().startsWith("<html><body>2,1,3,32,1,")));

        Dialog dialog = ask(3);
        // The expected title is the server's title twice, with an empty line between.
        assertEquals(radio.title + NL + NL + radio.title, text(dialog, R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 2 (1 unique)", "Peak listeners: 3",
                "Max listeners: 32", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        // A readable status page leaves no URL marked as bad.
        assertNull(activity.lastBadStatusUrl);
        listeners[1].disconnect();
        listeners[2].disconnect();
    }

    private static String status() {
        try (InputStream in = new URL(RadioServer.url("/7.html")).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void otherTrackShowsTheTagsOfItsUrl() {
        String url = RadioServer.url("/music/tone_c.wav");
        // The key must be the exact URL string the lookup uses for track 2; no year is added, so
        // that line is expected hidden.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lady Zamar");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Songs");

        Dialog dialog = ask(2);
        assertEquals("Night Tone", text(dialog, R.id.title_text));
        assertEquals("Lady Zamar", text(dialog, R.id.artist_text));
        assertEquals("Night Songs", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A tone to download", text(dialog, R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsOnlyTheTracksText() {
        // A name that is not in the assets makes opening fail, yet the dialog still shows the
        // title and description from the playlist, hides the tag lines and raises no toast.
        track(0).url = "missing.wav";

        Dialog dialog = ask(0);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short tone in A", text(dialog, R.id.description_text));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedLookupShowsTheErrorToastAndIsTriedAgainNextTime() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing it at once leaves nothing listening there,
        // so the lookup's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        track(3).url = "http://localhost:" + port + "/stream";

        // No info dialog opens: the failure shows a toast, clears pendingItem and marks no URL as
        // bad, so the next pick fetches again.
        assertNull(ask(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(activity.lastBadStatusUrl);
        assertNull(activity.pendingItem);
    }

    @Test
    public void cancellingTheProgressDialogOpensNoDialogLater() throws Exception {
        // Lookups run one at a time, so this holds the track's lookup back until the cancel.
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) uses the serial executor, so this task blocks every later
        // task until the latch opens.
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        Dialog progress = pick(3);
        progress.cancel();
        // Runs the cancel's main-thread handling before the lookup is let go.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        // Because the executor is serial, a marker queued after the lookup runs only once the
        // lookup is done; waiting on it avoids a fixed sleep.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Delivers whatever the finished lookup posted to the main thread, so the asserts below
        // see its final effect.
        host.pump();

        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
        assertNull(activity.pendingItem);
    }

    @Test
    public void streamWithABad7HtmlIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        // The track points at /stream on this server, and the counted requests show that the
        // lookup fetched /7.html from the same host and port.
        String url = "http://localhost:" + bad.getAddress().getPort() + "/stream";
        try {
            track(3).url = url;
            Dialog dialog = ask(3);
            assertEquals(1, fetches.get());
            assertEquals(url, activity.lastBadStatusUrl);
            // With a bad status page, only the title shows and the shoutcast line is hidden.
            assertEquals(radio.title, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));

            // The stream is remembered across recreation and opens its dialog without a fetch.
            // The start's save has to end first: while it runs, a new activity loads no playlist.
            assertTrue(host.runUntil(() -> Audio622432_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED));
            Bundle state = new Bundle();
            // onSaveInstanceState is called directly to fill the bundle that the new activity
            // restores from.
            activity.onSaveInstanceState(state);
            activity = open(state);
            // The recreated activity has its own items, so the url has to be set again.
            track(3).url = url;
            dialog = ask(3);
            // Still one fetch: the bad URL, carried over through the bundle, makes the lookup skip
            // the page.
            assertEquals(1, fetches.get());
            assertEquals(radio.title, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
        } finally {
            // stop(0) shuts the server down without waiting; because it sits in finally, it runs
            // even when an assert fails.
            bad.stop(0);
        }
    }
}

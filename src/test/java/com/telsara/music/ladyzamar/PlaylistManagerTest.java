/*
 * Checks the playlist manager service's life cycle through the status it keeps in shared
 * preferences, which status() reads. Each test builds the track list activity, which sets the
 * manager going, and Host pumps its started intents until the status or the list reaches the
 * expected state. Stopping the server, or replacing it with a silent socket, forces the
 * saved-file, error and cancel paths. Editing the saved JSON or the stored status sets up the
 * stale and unfinished-save cases.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The saved playlist in the app's files directory, which savedFile reads and the stale test
     * rewrites.
     */
    private static final String FILENAME = "Audio622432_playlist.json";

    private RadioServer radio;
    private Host host;

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(new File("stubs/radio/files")).start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Tests that stop the server early set it to null.
        if (radio != null) {
            radio.stop();
        }
    }

    private PlaylistStatus status() {
        return Audio622432_PlaylistManager.readStatus(host.app);
    }

    private Audio622432 startShowingTracks() {
        Audio622432 activity = Robolectric.buildActivity(Audio622432.class).setup().get();
        // Waiting for SAVED as well means the file exists before a test reads or edits it.
        assertTrue(host.runUntil(() -> activity.trackList.getAdapter() != null
                && activity.trackList.getAdapter().getItemCount() == 4 && status() == PlaylistStatus.SAVED));
        return activity;
    }

    private String savedFile() throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(FILENAME).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aFirstStartExpandsTheLinkAndSavesTheList() throws Exception {
        startShowingTracks();
        // The JSON escapes each slash as \/, and the link has been replaced by the stream URL on
        // the local server.
        assertTrue(savedFile().contains("\"url\":\"http:\\/\\/localhost:8642\\/stream\""));
    }

    @Test
    public void aSecondStartLoadsTheFreshFile() {
        startShowingTracks();
        // With the server gone, only the saved file can give the tracks.
        radio.stop();
        // Set to null so that tearDown does not stop it twice.
        radio = null;
        Audio622432 second = Robolectric.buildActivity(Audio622432.class).setup().get();
        assertTrue(host.runUntil(() -> second.trackList.getAdapter() != null
                && second.trackList.getAdapter().getItemCount() == 4));
    }

    @Test
    public void aStartAfterARunThatLeftASaveUnfinishedLoadsTheFile() {
        startShowingTracks();
        // The status that a run which ended during a save leaves behind.
        host.app.getSharedPreferences("com.telsara.music.ladyzamar.Audio622432.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
        Audio622432 second = Robolectric.buildActivity(Audio622432.class).setup().get();
        assertTrue(host.runUntil(() -> second.trackList.getAdapter() != null
                && second.trackList.getAdapter().getItemCount() == 4));
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        startShowingTracks();
        // Replacing the first timestamp with 1 marks the saved list as written long ago, so the
        // next start must expand the link again.
        String stale = savedFile().replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1");
        Files.write(host.app.getFileStreamPath(FILENAME).toPath(), stale.getBytes(StandardCharsets.UTF_8));

        Audio622432 second = Robolectric.buildActivity(Audio622432.class).setup().get();
        assertTrue(host.runUntil(() -> status() == PlaylistStatus.SAVED && second.trackList.getAdapter() != null));
        // A new save writes a current timestamp; the comma keeps a real value that merely begins
        // with 1 from matching.
        assertFalse(savedFile().contains("\"timestamp\":1,"));
    }

    @Test
    public void refreshShowsItsProgressUntilTheListIsExpanded() {
        Audio622432 activity = startShowingTracks();
        // The options menu exists after setup, and refresh is one of its items.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The progress shows as refresh's expanded action view and must collapse once the work
        // ends, with the status back at SAVED.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded()));
        assertTrue(host.runUntil(() -> status() == PlaylistStatus.SAVED));
    }

    @Test
    public void aLinkThatFailsReportsAnExpandingErrorAndHidesTheProgress() {
        radio.stop();
        radio = null;
        Audio622432 activity = Robolectric.buildActivity(Audio622432.class).setup().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // With no server the link cannot be expanded, and the progress must still be hidden
        // afterwards.
        assertTrue(host.runUntil(() -> status() == PlaylistStatus.ERROR_EXPANDING && !refresh.isActionViewExpanded()));
    }

    @Test
    public void cancelStopsARunningExpansionAndALoad() throws Exception {
        // A server that takes the playlist link's request and never answers keeps the expansion
        // running until it is cancelled.
        radio.stop();
        radio = null;
        // Listens on the server's port on loopback with a backlog of one, so the manager's request
        // connects here.
        try (ServerSocket silent = new ServerSocket(RadioServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            // An array so that the accepting thread can hand the socket back to the test.
            Socket[] accepted = new Socket[1];
            new Thread(() -> {
                try {
                    accepted[0] = silent.accept();
                } catch (IOException e) {
                    // Closed by the test.
                }
            }).start();
            Robolectric.buildActivity(Audio622432.class).setup();
            // The accept shows the request was made, and EXPANDING shows the manager is waiting on
            // it.
            assertTrue(host.runUntil(() -> accepted[0] != null && status() == PlaylistStatus.EXPANDING));
            host.app.startService(new Intent(Audio622432_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL, null,
                    host.app, Audio622432_PlaylistManager.class));
            // Pumping hands the cancel to the running manager.
            host.pump();
            // Closing the socket and the listener releases the request that never got an answer,
            // after which the status should read CANCELLED_EXPANDING.
            accepted[0].close();
            silent.close();
            assertTrue(host.runUntil(() -> status() == PlaylistStatus.CANCELLED_EXPANDING));
        }
        // A load of the saved file started after the cancel ends as CANCELLED_LOADING rather than
        // loading.
        host.app.startService(Audio622432_PlaylistManager.createLoadIntent(host.app, FILENAME));
        assertTrue(host.runUntil(() -> status() == PlaylistStatus.CANCELLED_LOADING));
    }
}

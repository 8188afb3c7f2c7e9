/*
 * Drives the track list activity and AudioService end to end under Robolectric, with Host standing
 * in for the system and a RadioServer serving the files under stubs/radio/files. Setup takes the
 * AudioService instance that Host already created and bound, builds the activity, and pumps until
 * its list shows four tracks. Tests can then act on the screen and check the service directly.
 * Each helper that acts on a view pumps afterwards, because the activity reaches the service
 * through started intents that only Host delivers. Host reports every track as 2000 ms long, which
 * is where the "0:02" total and the two-second waits for a track's end come from.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private RadioServer radio;
    private Host host;
    private Audio622432 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Started before the activity exists, since loading the playlist reaches this server;
        // tearDown stops it after every test.
        radio = new RadioServer(new File("stubs/radio/files")).start();
        host = new Host();
        // Host built this service and handed its binder to binds, so this is the same instance the
        // activity talks to, and its state reflects the activity's commands.
        service = host.service(AudioService.class);
        activity = Robolectric.buildActivity(Audio622432.class).setup().get();
        // runUntil pumps between checks so the playlist manager's started intents run; the adapter
        // is checked for null first because it may not be set yet.
        assertTrue(host.runUntil(() -> activity.trackList.getAdapter() != null
                && activity.trackList.getAdapter().getItemCount() == 4));
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Rows are the children of the list's first child, and position 0 is the first track; pumping
     * after the click delivers the play request to the service.
     */
    private void tapRow(int position) {
        ((ViewGroup) activity.trackList.getChildAt(0)).getChildAt(position).performClick();
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Advances the main looper's clock by millis so delayed posts such as the blink and the
     * player's completion fire, then pumps whatever they start.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    @Test
    public void aTappedRowPlaysAndDrivesTheControls() {
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        // 2000 ms from Host's media info, shown as minutes and seconds.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesTheCurrentTrack() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // The time is sampled half a second apart: a blinking time shows one visibility at 500 ms
        // and the other at 1000 ms.
        elapse(500);
        int first = time.getVisibility();
        elapse(500);
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Play resumes the paused track rather than moving on, since row 0 is Morning Tone.
        assertEquals("Morning Tone", service.getCurrentItem().title);
        // Resuming ends the blink and leaves the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        tapRow(0);
        // The menu item is handed straight to the activity, and pumping delivers the stop it
        // sends.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // A stopped player leaves the title empty.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);
    }

    @Test
    public void nextOnlyMovesTheSelectionWhileAnotherPlaylistPlays() {
        // With another playlist current, the screen's list is not the one playing.
        service.setPlaylist(new Playlist("Other/playlist_0", "Other"));
        click(R.id.next);
        click(R.id.next);
        // Neither Next started playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Play starts at the list's selection, now the second track.
        click(R.id.play);
        assertEquals("Evening Tone", service.getCurrentItem().title);
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void goToCurrentTrackScrollsTheListToIt() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With nothing played yet, the item only toasts.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tapRow(3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        host.pump();
        // The last row can only come as far as the list's bottom edge.
        View row = ((ViewGroup) activity.trackList.getChildAt(0)).getChildAt(3);
        // For example, a row ending at 500 px in a 350 px list leaves a scroll of 150 px.
        assertEquals(row.getBottom() - activity.trackList.getHeight(), activity.trackList.getScrollY());
    }

    @Test
    public void aServiceWithNoPlaylistPlaysOnceTheManagerHasLoadedIt() {
        // The load intent below reads the saved file, so the manager must have written it first.
        assertTrue(host.runUntil(() -> Audio622432_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED));
        // With no playlist, the service can only learn the tracks through the load intent in the
        // extras.
        service.setPlaylist(null);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        play.putExtra("com.telsara.music.ladyzamar.extra.TRACK_INDEX", 1);
        play.putExtra("com.telsara.music.ladyzamar.extra.PLAYLIST_ID", "Audio622432/playlist_0");
        // This is the manager's load intent for the saved file, wrapped so that the service can
        // fire it when it needs the playlist.
        play.putExtra("com.telsara.music.ladyzamar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio622432_PlaylistManager.createLoadIntent(host.app, "Audio622432_playlist.json"), 0));
        host.app.startService(play);
        // runUntil keeps pumping so the load, its result and the play that follows all get
        // delivered.
        assertTrue(host.runUntil(() -> service.isPlaying()));
        assertEquals("Evening Tone", service.getCurrentItem().title);
    }

    @Test
    public void seekingMovesThePlayerAndTheTime() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 1000 ms; the time then
        // reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.pump();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void aTrackThatEndsIsFollowedAsRepeatSays() {
        tapRow(0);
        // 2000 ms is the whole track, so it completes, and with repeat not yet switched on Evening
        // Tone follows Morning Tone.
        elapse(2000);
        assertEquals("Evening Tone", service.getCurrentItem().title);

        // One click sets repeat to the current song, as its toast says; the next 2000 ms end
        // Evening Tone, and it starts again instead of moving on.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        elapse(2000);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndShown() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Modes are stored by enum name in the activity's preference file, and the service holds
        // the same modes.
        android.content.SharedPreferences prefs = activity.getSharedPreferences(
                "com.telsara.music.ladyzamar.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        tapRow(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // Share from the options menu starts a send intent whose text names the playing track.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A context item in group 4 with id 2 shares the third row, Night Tone; its text adds the
        // track's URL on the local server.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals("Listening to Night Tone http://localhost:8642/music/tone_c.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayerErrorIsShownInTheTitle() {
        // With no media info for any source, the player cannot play the track; the service stays
        // Stopped and the title shows the error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
    }
}

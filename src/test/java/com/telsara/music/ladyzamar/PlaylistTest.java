/*
 * Checks Playlist's choice of next and previous track on a three-track list, using plain JUnit
 * because only the playlist object is exercised.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The rules that say which track comes next. */
public class PlaylistTest {

    /**
     * Builds a playlist of tracks A, B and C with the given modes set on the expander before
     * build; the four arrays run in parallel, one entry per track.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null);
        expander.key = "Audio622432/playlist_0";
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void anEndedTrackIsFollowedByTheNextUntilTheEndWhenRepeatIsOff() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(1);
        // advance answers whether it moved: from 1 a track end goes to 2, and from the last track
        // with repeat off it returns false.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // The user's Next goes round even so.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatingOneTrackPlaysItAgainAndRepeatingAllGoesRound() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(2);
        // Repeating one track keeps index 2 when the track ends, while MANUAL still moves on and
        // wraps from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // The field is changed in place; from index 2 a track end now wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        Set<Integer> played = new HashSet<>();
        // Runs until advance reports no more tracks; add returns false on any repeated index, so
        // three distinct indices mean each track came once.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void previousStaysOnTheFirstTrackUnlessRepeatingAll() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(0);
        // At the first track, Previous still returns true but stays on 0; once repeating all, it
        // wraps back to index 2.
        assertTrue(playlist.previousTrack());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previousTrack());
        assertEquals(2, playlist.getCurrentIndex());
    }
}

/*
 * Drives AudioCacheService, FileDownloader and AudioCacheLoader with started-service intents. It
 * checks what they do through their local broadcasts, which are collected in order in seen, and
 * through the cache map, the files on disk and the notifications. start and await send and wait
 * for AudioCache requests. open builds the activity and waits until its cache file is loaded, and
 * menu picks a row's context-menu entry the way a long press does. Each test gets its own
 * RadioServer and a reset cache registry.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String TONE = RadioServer.url("/music/tone_c.wav");
    /**
     * Prefix of every extra key; a key is this plus a name such as FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.telsara.music.ladyzamar.extra.";

    private RadioServer radio;
    private Host host;
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(new File("stubs/radio/files")).start();
        // The registry is static, so maps of an earlier test must not carry over.
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Registered before every test, so seen holds all of the service's results from the start.
        listen("AudioCache", new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}, seen::add);
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    /**
     * Builds each full action as com.telsara.music.ladyzamar.<sender>.broadcast.<action>.
     */
    private void listen(String sender, String[] actions, Consumer<Intent> into) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.telsara.music.ladyzamar." + sender + ".broadcast." + action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.accept(intent);
            }
        }, filter);
    }

    /**
     * Returns the first broadcast of that action in seen. A later one of the same action is only
     * found after seen is cleared.
     */
    private Intent await(String action) {
        String full = "com.telsara.music.ladyzamar.AudioCache.broadcast." + action;
        assertTrue(action, host.runUntil(() -> seen.stream().anyMatch(i -> full.equals(i.getAction()))));
        return seen.stream().filter(i -> full.equals(i.getAction())).findFirst().get();
    }

    /**
     * The intent is explicit, so it reaches AudioCacheService whatever its action; the value goes
     * under EXTRA plus extra.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent("com.telsara.music.ladyzamar.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        host.app.startService(intent);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    // Waits also for the start's own load of audio_cache.dat to end (LOADED, or ERROR while there
    // is no such file): until then the service drops a LOAD_CACHE of that file.
    private ActivityController<Audio622432> open() {
        ActivityController<Audio622432> controller = Robolectric.buildActivity(Audio622432.class).setup();
        // && binds tighter than ||, so an ERROR broadcast for any file ends the wait, while LOADED
        // counts only for audio_cache.dat.
        assertTrue(host.runUntil(() -> controller.get().trackList.getAdapter() != null
                && controller.get().trackList.getAdapter().getItemCount() == 4
                && "audio_cache.dat".equals(cache().currentFilename)
                && seen.stream().anyMatch(i -> i.getAction().endsWith(".ERROR") || i.getAction().endsWith(".LOADED")
                        && "audio_cache.dat".equals(i.getStringExtra(EXTRA + "FILENAME")))));
        return controller;
    }

    // Long-presses a row the way the list does and picks the entry of the group.
    private void menu(Audio622432 activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) activity.trackList.getChildAt(0)).getChildAt(row).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // If the group has several entries, the last one is picked.
            picked = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : picked;
        }
        assertTrue("group " + group, picked != null);
        // The selection goes straight to the activity's handler, as picking the entry on screen
        // would.
        activity.onContextItemSelected(picked);
    }

    @Test
    public void downloadFetchesTheFileWithAProgressNotification() throws Exception {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        List<Notification> shown = new ArrayList<>();
        // Registered after the service's receiver, so it sees the notification the progress set.
        listen("FileDownloader", new String[] {"PROGRESS"},
                i -> shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification)));
        start("DOWNLOAD", "FROM_URI", TONE);

        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The download lands at the path the cache derives for the URL, with the same bytes as the
        // served file.
        assertEquals(cache().getCachePath(TONE), path);
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/files/tone_c.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isCached(TONE));
        Notification progress = shown.get(shown.size() - 1);
        assertEquals(8044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Max and progress are equal, so the last progress notification shows the transfer
        // complete.
        assertEquals(8044, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aSecondDownloadFindsItAlreadyInCache() {
        start("DOWNLOAD", "FROM_URI", TONE);
        await("DOWNLOADED");
        start("DOWNLOAD", "FROM_URI", TONE);
        assertEquals(cache().getCachePath(TONE), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A cache hit still ends the service's foreground state.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadOfItsUriUnlessOlderThanIt() {
        List<Intent> ends = new ArrayList<>();
        listen("FileDownloader", new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}, ends::add);
        Audio622432 activity = open().get();
        // Row 3's URL, the live stream, whose transfer keeps running until the server stops.
        String stream = ((PlaylistAdapter) activity.trackList.getAdapter()).getItem(3).url;
        start("DOWNLOAD", "FROM_URI", stream);
        assertTrue(host.runUntil(() -> cache().getItem(stream).status == CacheItem.CacheStatus.DOWNLOADING));

        Intent older = new Intent("com.telsara.music.ladyzamar.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // A cancel with TIMESTAMP 1 is older than the download, and the next assertion shows it
        // leaves the download running.
        older.putExtra(EXTRA + "FROM_URI", stream).putExtra(EXTRA + "TIMESTAMP", 1L);
        host.app.startService(older);
        host.pump();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache().getItem(stream).status);

        // Group 13's entry on row 3 cancels, as the status CANCELLED awaited next shows.
        menu(activity, 3, 13);
        assertTrue(host.runUntil(() -> cache().getItem(stream).status == CacheItem.CacheStatus.CANCELLED));
        // The stream never ends by itself: closing it ends the transfer. A request with no
        // destination, queued after the cancel requests, reports an error once they are done.
        radio.stop();
        // This request has no TO_PATH. It is sent after the cancels, so its error report marks the
        // point where they have all been handled.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", "last"));
        assertTrue(host.runUntil(() -> ends.stream().anyMatch(i -> "last".equals(i.getStringExtra(EXTRA + "FROM_URI")))));
        // One CANCELLED, no DOWNLOADED, and the cancel requests themselves were not downloads.
        assertEquals(1, ends.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count());
        assertTrue(ends.stream().noneMatch(i -> i.getAction().endsWith("DOWNLOADED")));
        String invalid = host.app.getString(R.string.error_invalid_parameters);
        assertEquals(1, ends.stream().filter(i -> invalid.equals(i.getStringExtra(EXTRA + "ERROR_MESSAGE"))).count());
        // A cancelled transfer leaves no file at the cache path.
        assertFalse(new File(cache().getCachePath(stream)).exists());
    }

    @Test
    public void cancelRequestsWithoutExtrasCancelTheDownloadOrReportAnError() {
        // The downloader's cancel, with no extras, cancels whatever it downloads.
        String stream = RadioServer.url("/stream");
        start("DOWNLOAD", "FROM_URI", stream);
        assertTrue(host.runUntil(() -> cache().getItem(stream).status == CacheItem.CacheStatus.DOWNLOADING));
        // Unlike the earlier cancel, this one has no FROM_URI or TIMESTAMP.
        host.app.startService(new Intent("com.telsara.music.ladyzamar.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        assertTrue(host.runUntil(() -> cache().getItem(stream).status == CacheItem.CacheStatus.CANCELLED));

        // The loader's, with nothing loading, is then taken as a load of no file.
        List<Intent> errors = new ArrayList<>();
        listen("AudioCacheLoader", new String[] {"ERROR"}, errors::add);
        // The loader's cancel with nothing loading gives exactly one ERROR broadcast.
        host.app.startService(new Intent(AudioCacheLoader.AUDIO_CACHE_LOADER_ACTION_CANCEL, null, host.app, AudioCacheLoader.class));
        assertTrue(host.runUntil(() -> errors.size() == 1));
    }

    @Test
    public void aDownloadThatFailsAfterTheActiveFileChangedEndsTheForeground() {
        String stream = RadioServer.url("/stream");
        start("DOWNLOAD", "FROM_URI", stream);
        assertTrue(host.runUntil(() -> cache().getItem(stream).status == CacheItem.CacheStatus.DOWNLOADING));
        // The screen makes audio_cache.dat the active file; then the stream breaks off.
        open();
        radio.stop();
        // The stream ends once the server stops; the download leaves the queue and the service
        // leaves the foreground.
        assertTrue(host.runUntil(() -> !cache().isQueued(stream)));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aRefusedMimeTypeOrAMissingFileGivesAnError() {
        start("DOWNLOAD", "FROM_URI", RadioServer.url("/7.html"));
        // The server answers with an HTML page, and the error names its mime type; the FILE extra
        // is the requested URL.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(RadioServer.url("/7.html"), await("ERROR").getStringExtra(EXTRA + "FILE"));
        // Cleared so that await finds the second request's ERROR and not the first one.
        seen.clear();
        start("DOWNLOAD", "FROM_URI", RadioServer.url("/music/missing.wav"));
        // A missing file fails with its HTTP status in the message.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // The first URL stays in the map as ERROR and leaves no file behind.
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(RadioServer.url("/7.html")).status);
        assertFalse(new File(cache().getCachePath(RadioServer.url("/7.html"))).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        Intent download = new Intent(host.app, FileDownloader.class);
        // Sent straight to FileDownloader, naming other.dat as the cache file and giving its own
        // TO_PATH.
        download.putExtra(EXTRA + "FROM_URI", TONE).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(EXTRA + "TO_PATH", host.app.getFileStreamPath("tone.wav").getPath());
        host.app.startService(download);
        await("DOWNLOADED");

        // other.dat is read back into a separate map; it holds the download, while the active
        // cache never had the item.
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.load(host.app, "other.dat", new CancelFlag());
        assertTrue(other.isCached(TONE));
        assertFalse(cache().hasItem(TONE));
    }

    @Test
    public void deleteRemovesTheDownload() {
        start("DOWNLOAD", "FROM_URI", TONE);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        start("DELETE", "FROM_URI", TONE);
        // DELETED carries the same path the download reported, and that file is gone.
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(TONE));
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripTheMap() {
        open();
        start("DOWNLOAD", "FROM_URI", TONE);
        await("DOWNLOADED");
        // Both requests pass an empty FILENAME after open() has made audio_cache.dat the current
        // file.
        start("SAVE_CACHE", "FILENAME", "");
        await("SAVED");
        CacheItem saved = cache().getItem(TONE);
        start("LOAD_CACHE", "FILENAME", "");
        await("LOADED");

        CacheItem loaded = cache().getItem(TONE);
        // A different object with the same fields means the entry was rebuilt from the saved file.
        assertNotSame(saved, loaded);
        assertTrue(loaded.pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.status);
        assertEquals(saved.filename, loaded.filename);
    }

    @Test
    public void theOldActivityCacheIsMergedOnceAndDeleted() throws Exception {
        // What an earlier version left: its own cache file with a download in it.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setFlag(TONE, true);
        // Written under the name the activity looks for on start.
        old.save(host.app, "Audio622432_cache.dat");
        File file = host.app.getFileStreamPath("Audio622432_cache.dat");

        ActivityController<Audio622432> controller = open();
        // The activity's start loads the old file into the cache, and the file is then deleted.
        assertEquals("Audio622432_cache.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache().isCached(TONE));
        assertTrue(host.runUntil(() -> !file.exists()));

        // The file is written again and the activity restarted; no AudioCacheLoader start may
        // follow, so the merge does not repeat and the file stays.
        old.save(host.app, "Audio622432_cache.dat");
        controller.stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every service start queued since the restart.
        for (Intent next; (next = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertNotEquals(AudioCacheLoader.class.getName(), next.getComponent().getClassName());
        }
        assertTrue(file.exists());
    }

    @Test
    public void downloadAndPlayFromTheMenuPlaysTheCachedFile() {
        List<DataSource> played = new ArrayList<>();
        // Records each data source that is played and reports a duration of 2000 ms with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        Audio622432 activity = open().get();
        // Group 11's entry on row 2 is the one that downloads and then plays.
        menu(activity, 2, 11);

        // The player is given the cache path, not the URL, so playback uses the downloaded file.
        assertTrue(host.runUntil(() -> played.contains(DataSource.toDataSource(cache().getCachePath(TONE)))));
        assertTrue(new File(cache().getCachePath(TONE)).exists());
    }
}

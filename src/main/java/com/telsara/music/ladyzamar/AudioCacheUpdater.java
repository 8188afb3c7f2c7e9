package com.telsara.music.ladyzamar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a URL downloaded in a cache file other than the active one: the file's registered map, or
 * else the map read from the file (none yet starts an empty one), is updated and saved. SAVED,
 * CANCELLED or ERROR is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * One flag for the service's whole life; once onDestroy sets it, it is never cleared.
     */
    private final CancelFlag cancelFlag = new CancelFlag();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // An update still reading its file when the service is torn down is called off.
    @Override
    public void onDestroy() {
        cancelFlag.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, and no result is broadcast for them.
        if (!"com.telsara.music.ladyzamar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telsara.music.ladyzamar.extra.KEY");
        String action = "com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map made here has no delete callback and no status listener. It keeps at most
                // the default cache size of the file's entries.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.load(this, filename, cancelFlag);
                } catch (FileNotFoundException e) {
                    // The file has no entries yet.
                }
            }
            // A load cut short is not saved, so the file keeps all its entries.
            if (cancelFlag.isCancelled()) {
                action = "com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // Pinned first, because isCached goes by the pinned flag, not the status.
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.telsara.music.ladyzamar.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, filename and key included, go back with the result so receivers
        // can match it.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

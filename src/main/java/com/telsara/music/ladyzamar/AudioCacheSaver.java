package com.telsara.music.ladyzamar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a filename to that file in the app's files, and
 * broadcasts SAVED, CANCELLED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * IntentService handles one intent at a time on its worker thread, and stops once none are
     * left.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The cache services are started with startForegroundService, so each start goes foreground
    // at once; the notification goes when the service ends.
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start, before the intent is handed to the worker thread.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsara.music.ladyzamar.extra.FILENAME");
        // Null when no map is registered under the filename.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.SAVED";
        try {
            // A map released before the save ran leaves nothing to write.
            if (map == null)
                action = "com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.CANCELLED";
            else
                map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.telsara.music.ladyzamar.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.telsara.music.ladyzamar.extra.FILENAME", filename);
        // The result is broadcast in every case. The filename goes with it so receivers can match
        // it to their request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

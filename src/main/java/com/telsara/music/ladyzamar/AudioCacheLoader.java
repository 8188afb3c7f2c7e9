/*
 * Loads an audio cache map from a named file on an IntentService worker thread and registers it
 * with AudioCacheService on success. Each request gets one local broadcast: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. Each load gets its own Cancelable, stored in a volatile field so the
 * main thread can reach it. A CANCEL intent in onStartCommand, or onDestroy, cancels it, and the
 * worker checks the flag once map.load returns.
 */
package com.telsara.music.ladyzamar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    public static final String AUDIO_CACHE_LOADER_ACTION_CANCEL =
            "com.telsara.music.ladyzamar.AudioCacheLoader.action.CANCEL";
    public static final String AUDIO_CACHE_LOADER_BROADCAST_CANCELLED =
            "com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.CANCELLED";
    public static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR =
            "com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.ERROR";
    public static final String AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND =
            "com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED =
            "com.telsara.music.ladyzamar.AudioCacheLoader.broadcast.LOADED";
    public static final String AUDIO_CACHE_LOADER_EXTRA_FILENAME =
            "com.telsara.music.ladyzamar.extra.FILENAME";
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * sets it.
     */
    private volatile Cancelable cancellable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Intent broadcast_intent = null;

        // A missing or empty filename gets an ERROR broadcast with no load attempted.
        String filename = intent.getStringExtra(AUDIO_CACHE_LOADER_EXTRA_FILENAME);
        if (filename == null || filename.length() <= 0) {
            broadcast_intent = new Intent();

            broadcast_intent.setAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        else {
            // A new flag is made for each request, so a cancel affects only the current load. It is
            // kept here too, as onDestroy may clear the field while this load runs.
            final Cancelable flag = new CancelFlag();
            cancellable = flag;
            try {
                // The map reaches registerCache only when the load ends uncancelled, so a
                // cancelled or failed load registers nothing.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.load(this, filename, flag);

                if (flag.isCancelled()) {
                    broadcast_intent = new Intent();

                    broadcast_intent.setAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copies the request's extras, then puts the filename again, before
                        // returning early past the shared send below.
                        broadcast_intent.putExtras(intent.getExtras());
                    }
                    broadcast_intent.putExtra(AUDIO_CACHE_LOADER_EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast_intent);
                    return;
                }
                else {
                    // Registered before the broadcast, so a receiver of LOADED can find the cache
                    // under this filename.
                    AudioCacheService.registerCache(filename, map);
                    broadcast_intent = new Intent();

                    broadcast_intent.setAction(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own broadcast.
                broadcast_intent = new Intent();

                broadcast_intent.setAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

            } catch (IOException e) {
                e.printStackTrace();
                broadcast_intent = new Intent();

                broadcast_intent.setAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

            }
        }

        if (intent != null) {
            // Copies the request's extras, if any, including the filename, into every result except
            // a cancel.
            broadcast_intent.putExtras(intent);
        }
        // Every path that reaches here has set broadcast_intent, so exactly one broadcast goes out
        // per request.
        broadcaster.sendBroadcast(broadcast_intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null &&
                action.equals(AUDIO_CACHE_LOADER_ACTION_CANCEL)) {
                // Cancels only the load now running; stopSelf() then ends the service, and
                // onDestroy cancels again if the field is still set.
                if (cancellable != null)
                    cancellable.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

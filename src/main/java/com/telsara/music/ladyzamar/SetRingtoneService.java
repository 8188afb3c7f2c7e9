package com.telsara.music.ladyzamar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it through the media
 * store into the shared folder for that kind of sound and points the system setting at the copy.
 * The activity hears the outcome as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.telsara.music.ladyzamar.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.telsara.music.ladyzamar.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra("com.telsara.music.ladyzamar.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action stays ERROR unless the media store gave a uri, so a failed copy still gets an
        // answer.
        String action = "com.telsara.music.ladyzamar.SetRingtoneService.ERROR";
        try {
            Uri uri = store(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.telsara.music.ladyzamar.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to copy " + item.url, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    // Adds the track to the media store in the shared folder for its kind of sound, flagged so the
    // system's sound pickers list it, and copies it there. Null when the media store refused it.
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // An asset's path is relative to the folder extra when one is given, else to the asset
        // root.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            // A track the audio cache has downloaded is read from its file, any other from its URL.
            String downloaded = AudioCacheService.getDownloadedPath(item.url);
            in = downloaded != null ? new FileInputStream(downloaded) : new URL(item.url).openStream();
        }
        // The source is closed on every path, also when the insert gives null or the copy throws.
        try (InputStream from = in) {
            // The file is named after the url's last path segment, e.g. .../music/tone_c.wav gives
            // tone_c.wav.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the chosen type's flag is true, so the copy is offered as that one kind of
            // sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file itself, in the folder it is given.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH names a folder and ends in a slash, e.g. Ringtones/.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type) + "/");
            } else {
                // Before that the app names the file, in a folder that has to exist.
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // An IOException during the copy reaches onHandleIntent, which then broadcasts
                // ERROR.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // With an 8192-byte buffer, read gives at least one byte or -1 at the end, so
                    // the loop stops only at the end.
                    while ((count = from.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            return uri;
        }
    }

    /**
     * Any other type, TYPE_ALL for one, goes to the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}

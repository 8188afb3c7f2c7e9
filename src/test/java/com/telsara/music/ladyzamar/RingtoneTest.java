/*
 * Tests the context-menu actions that make a track the device's ringtone, notification or alarm
 * sound, along with the refusals and permission detours on the way. Setup gives mounted external
 * storage, storage write permission and the right to write settings, so each test removes just the
 * condition it covers. A local broadcast receiver counts the service's RINGTONE_SET broadcasts;
 * assertSoundSet waits for one, then checks the resulting default through RingtoneManager and the
 * media store. select stands in for a long-press choice, with the group choosing the kind of sound
 * and the item id choosing the track.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private RadioServer radio;
    private Host host;
    private Audio622432 activity;
    /**
     * Count of RINGTONE_SET broadcasts; assertSoundSet resets it to zero so the next set can be
     * awaited.
     */
    private int soundsSet;

    @Before
    public void setUp() throws Exception {
        radio = new RadioServer(new File("stubs/radio/files")).start();
        host = new Host();
        // Storage starts mounted, and noStorageIsRefused switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                soundsSet++;
            }
        }, new IntentFilter("com.telsara.music.ladyzamar.SetRingtoneService.RINGTONE_SET"));
        activity = Robolectric.buildActivity(Audio622432.class).setup().get();
        assertTrue(host.runUntil(() -> activity.trackList.getAdapter() != null
                && activity.trackList.getAdapter().getItemCount() == 4));
        // Called after the activity exists because the app op is set through its AppOpsManager.
        canWriteSettings(true);
    }

    // Settings.System.canWrite answers from the app op that the settings screen switches.
    private void canWriteSettings(boolean allowed) {
        // Denial uses MODE_ERRORED, which makes the check fail.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    private void select(int group, int track) {
        // The item id is the track's row and the group is the kind of sound: the tests use 1 for
        // ringtone, 2 for notification and 3 for alarm.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    // The sound set is the asset of that name, with the asset's bytes.
    private void assertSoundSet(int type, String folder, String asset) throws Exception {
        // Assets live under Audio622432/, so tone_a.wav is read from Audio622432/tone_a.wav.
        try (InputStream in = host.app.getAssets().open("Audio622432/" + asset)) {
            assertSoundSet(type, folder, asset, in.readAllBytes());
        }
    }

    // Waits for the service's RINGTONE_SET, then checks that the system default of that type is a
    // media-store entry of that name in the type's shared folder, flagged for the type, holding
    // the bytes.
    private void assertSoundSet(int type, String folder, String name, byte[] bytes) throws Exception {
        // Exactly one broadcast must arrive within runUntil's ten seconds.
        assertTrue(host.runUntil(() -> soundsSet == 1));
        soundsSet = 0;
        ContentResolver resolver = host.app.getContentResolver();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH ends with a slash, for instance Ringtones/ for the ringtone folder.
            assertEquals(folder + "/", row.getString(0));
            assertEquals(name, row.getString(1));
            // Only the flag for the requested kind is 1; for an alarm, the ringtone and
            // notification columns read 0.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE ? 1 : 0, row.getInt(2));
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, row.getInt(3));
            assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0, row.getInt(4));
        }
        try (InputStream copy = resolver.openInputStream(sound)) {
            assertArrayEquals(bytes, copy.readAllBytes());
        }
    }

    // The refusal shows its toast and starts no service.
    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Peeking leaves the queue as it is, and null means no service intent was started.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    // The dialog hands a button's click to its listener through the main looper.
    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.pump();
    }

    @Test
    public void setsEachKindOfSoundAsItsDefault() throws Exception {
        // Rows 0 and 1 are tone_a.wav and tone_b.wav, and the same row can be set for more than
        // one kind.
        select(1, 0);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav");
        select(2, 1);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_b.wav");
        select(3, 0);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_a.wav");
    }

    @Test
    public void trackAtAUrlIsReadFromItsUrlWhenNotDownloaded() throws Exception {
        select(3, 2);
        // Row 2 is served by the local server, so the expected bytes are the server's file.
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_c.wav",
                Files.readAllBytes(new File("stubs/radio/files/tone_c.wav").toPath()));
    }

    @Test
    public void unwritableSettingsGoThroughTheSettingsScreenAndResume() throws Exception {
        canWriteSettings(false);
        select(2, 1);
        // Without the settings right, the activity asks first in a dialog.
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's package with request code 50.
        assertEquals("package:com.telsara.music.ladyzamar", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        canWriteSettings(true);
        // The right is granted before the result arrives, and the result alone resumes the pending
        // set.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_b.wav");
    }

    @Test
    public void storageRationaleClearsOnCancelAndResumesOnceGranted() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denied with a rationale, so a dialog explains before any request is made.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(3, 0);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling leaves no permission request and no started service behind.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(host.app).peekNextStartedService());

        select(3, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 3 is the one the test feeds back below.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant comes back through onRequestPermissionsResult, which resumes the alarm set
        // chosen earlier.
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_a.wav");
    }

    @Test
    public void noStorageIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertRefused("No storage is available to set the notification sound");
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 3 is the live stream, which the alarm action turns down.
        select(3, 3);
        assertRefused("A live stream can't be set as the alarm sound");
    }

    @Test
    public void ringtoneIsRefusedWithoutTelephony() {
        // PHONE_TYPE_NONE makes the device look phoneless, so the ringtone choice is refused.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertRefused("This device has no phone to set a ringtone for");
    }
}

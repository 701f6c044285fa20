package com.obrator.supercarsoundboardfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Setting a sound as ringtone, notification or alarm sound from a sound's context menu on
 * both audio screens, through the grants it needs, and SetRingtoneService doing the setting.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.obrator.supercarsoundboardfree.SetRingtoneService.";
    private static final int[] FILES = { R.array.Audio112231_track_files, R.array.Audio112418_track_files };

    private Application app;
    private LegacyMediaStore media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        media = LegacyMediaStore.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The SetRingtoneService start the screen asked for, or null. */
    private Intent startedRingtoneService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service on intent as the system would; returns the action it broadcast. */
    private String runService(Intent intent) {
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        AudioScreens.idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        return sent.get(0).getAction();
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void chosenSoundBecomesTheDefaultOfItsType() throws Exception {
        int[] menuTitles = { R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_ringtone };
        int[] types = { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.Audio.AudioColumns.IS_RINGTONE };
        String[] folders = { Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_RINGTONES };
        for (int s = 0; s < AudioScreens.SCREENS.length; s++) {
            Activity activity = AudioScreens.open(s);
            String file = app.getResources().getStringArray(FILES[s])[1];
            for (int t = 0; t < types.length; t++) {
                AudioScreens.choose(AudioScreens.contextMenu(activity, 1), menuTitles[t]);
                assertEquals(SERVICE + "RINGTONE_SET", runService(startedRingtoneService()));

                ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[t]));
                for (String flag : flags) {
                    assertEquals(flag.equals(flags[t]), row.getAsBoolean(flag));
                }
                File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
                assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[t]), file), copy);
                assertArrayEquals(asset(AudioScreens.FOLDERS[s] + "/" + file), Files.readAllBytes(copy.toPath()));
                assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            }
            // Set again, the sound's earlier row is deleted and a new one made.
            Uri earlier = RingtoneManager.getActualDefaultRingtoneUri(app, types[0]);
            AudioScreens.choose(AudioScreens.contextMenu(activity, 1), menuTitles[0]);
            runService(startedRingtoneService());
            assertNull(media.row(earlier));
            assertNotNull(media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[0])));
        }
    }

    @Test
    public void withoutWriteSettingsTheUserIsAskedFirst() {
        allowWriteSettings(false);
        for (int s = 0; s < AudioScreens.SCREENS.length; s++) {
            Activity activity = AudioScreens.open(s);

            // OK opens this app's write-settings page; granted there, the sound is set.
            AudioScreens.choose(AudioScreens.contextMenu(activity, 0), R.string.audio_context_menu_notification_sound);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AudioScreens.idle();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
            assertNull(startedRingtoneService());
            allowWriteSettings(true);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                    startedRingtoneService().getIntExtra(SERVICE + "RINGTONE_TYPE", -1));

            // Cancel drops the request.
            allowWriteSettings(false);
            AudioScreens.choose(AudioScreens.contextMenu(activity, 0), R.string.audio_context_menu_alarm_sound);
            Dialog cancelled = ShadowDialog.getLatestDialog();
            cancelled.cancel();
            AudioScreens.idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(startedRingtoneService());
        }
    }

    @Test
    public void soundsThatCannotBeSetGiveAToastAndStartNothing() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        for (int s = 0; s < AudioScreens.SCREENS.length; s++) {
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            Activity activity = AudioScreens.openWithLiveStream(s, "http://127.0.0.1:9/stream");
            AudioScreens.choose(AudioScreens.contextMenu(activity, 0), R.string.audio_context_menu_alarm_sound);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());

            activity = AudioScreens.open(s);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            AudioScreens.choose(AudioScreens.contextMenu(activity, 0), R.string.audio_context_menu_notification_sound);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // The menu was built on a phone; the screen checks for one again when setting.
            android.app.AlertDialog contextMenu = AudioScreens.contextMenu(activity, 0);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            AudioScreens.choose(contextMenu, R.string.audio_context_menu_ringtone);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

            assertNull(startedRingtoneService());
        }
    }

    @Test
    public void missingSoundIsReportedAsAnError() {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET))
                .putExtra(SERVICE + "AUDIO_FOLDER", AudioScreens.FOLDERS[0])
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "ERROR", runService(intent));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }
}

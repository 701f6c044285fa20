package com.obrator.supercarsoundboardfree;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies the
 * sound into the matching public folder of external storage, adds it to the MediaStore flagged
 * for that use and sets it as the default. Broadcasts RINGTONE_SET when done, ERROR when any step
 * fails.
 */
public class SetRingtoneService extends IntentService {
    static final String ACTION_RINGTONE_SET = "com.obrator.supercarsoundboardfree.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.obrator.supercarsoundboardfree.SetRingtoneService.ERROR";
    static final String EXTRA_AUDIO_ITEM = "com.obrator.supercarsoundboardfree.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.obrator.supercarsoundboardfree.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.obrator.supercarsoundboardfree.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            set = false;
        }
        sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR).setPackage(getPackageName()));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        copy(openSound(item, folder), file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A sound set before from the same file is replaced rather than listed twice.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }

        // setActualDefaultRingtoneUri ignores, without telling, a uri it takes for no sound, so
        // the setting is read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * A bundled sound is read from the playlist's asset folder (its uri is relative to it); any
     * other track from its URL.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}

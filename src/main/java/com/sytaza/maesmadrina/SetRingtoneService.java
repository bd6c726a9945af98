/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and sound type from the extras. saveSound opens the audio through openAudio, copies it
 * into shared storage and creates the MediaStore entry, and the resulting URI becomes the default
 * sound of that type. Every intent ends with exactly one local broadcast: RINGTONE_SET on success,
 * ERROR otherwise.
 */
package com.sytaza.maesmadrina;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The audio is copied into
 * the shared Ringtones, Notifications or Alarms folder, registered with the MediaStore as that
 * kind and set through RingtoneManager. RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * The type is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", 1);
        // Starts as the error action and changes only after the default has been set, so any early
        // exit or exception reports ERROR.
        String action = "com.example.audioapp.SetRingtoneService.ERROR";
        try {
            Uri uri = saveSound(item, folder, type);
            // A null URI means the MediaStore insert failed, and the default is left unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.example.audioapp.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Reported by the ERROR broadcast below.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the audio into the folder of the type, named after the last segment of the item's
     * URL, and adds it to the MediaStore as that kind of sound. From Android 10 on the MediaStore
     * places the file itself: the entry is inserted first and the audio written through its URI.
     * Returns the entry's URI, or null when the insert fails.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, including the default 1, goes to the
        // Ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // Also the file name on disk: a URL ending in .../bell.mp3 gives bell.mp3.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // The text after the last dot picks the MIME type, lowercased so BELL.MP3 maps like
        // bell.mp3. A name with no dot passes the whole name as the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Only the flag matching the requested type is set true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // Opened before either branch and closed in the finally block however the method ends.
        InputStream in = openAudio(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Without an entry, nothing is copied and null is returned.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }
            // Before Android 10, the file is written to its final path first and then registered
            // by that path in the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        } finally {
            in.close();
        }
    }

    /**
     * An asset is read from the playlist folder, a remote file from the shared cache when it is
     * there, else from the network.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset URLs are relative to the playlist folder; a null or empty folder reads from
            // the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // The activity's cache map is registered under "audio_cache.dat".
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cache entry whose file has been deleted falls through to the network download below.
        if (cacheMap != null && cacheMap.isCached(item.url) && new File(cacheMap.getFilePath(item.url)).exists()) {
            return new FileInputStream(cacheMap.getFilePath(item.url));
        }
        return new URL(item.url).openStream();
    }

    /**
     * Closes out when done.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // out is closed even when a read or write fails; closing in is left to the caller.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}

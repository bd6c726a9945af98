/*
 * Saves a registered cache map to disk as a foreground IntentService. Each start first posts the
 * service notification; then the worker thread looks up the map by the FILENAME extra, writes it
 * with writeMap through AtomicFile, and broadcasts SAVED, CANCELLED or ERROR built from the
 * request. AudioCacheUpdater shares createNotification and writeMap.
 */
package com.sytaza.maesmadrina;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's private files, then broadcasts SAVED; CANCELLED when no map is registered under the
 * name any more, ERROR when the file cannot be written. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the request is queued, because a service started with
        // startForegroundService must enter the foreground soon after starting or the system stops
        // it.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up when the request is handled, not when it was sent, so its latest
        // entries are written.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action;
        if (map == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                writeMap(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.createBroadcast(action, intent));
    }

    /**
     * The notification of the cache file services while they run in the foreground, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    /**
     * Replaces the private file fileName with the map's entries as a whole: a write that fails
     * leaves the old file.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // startWrite keeps the old file as a backup until finishWrite removes it or failWrite
        // restores it.
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            map.writeTo(out);
            // flush pushes the buffered bytes into stream. Closing out here would close stream
            // before finishWrite, which syncs and closes the stream itself.
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            // The exception is rethrown after the old file is restored, so onHandleIntent
            // broadcasts ERROR.
            file.failWrite(stream);
            throw e;
        }
    }
}

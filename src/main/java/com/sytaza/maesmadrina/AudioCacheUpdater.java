/*
 * Marks a download as done in a cache file that may belong to a screen other than the current one.
 * On the worker thread it takes the map registered for the file name, or reads the map from the
 * file, or starts an empty one. It then sets the key's file name, downloaded flag and DOWNLOADED
 * status, writes the file back with AudioCacheSaver.writeMap, and broadcasts the outcome. It runs
 * in the foreground with AudioCacheSaver's notification.
 */
package com.sytaza.maesmadrina;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the file PATH as the downloaded file of KEY in the cache file
 * AUDIO_CACHE_FILENAME, the map of another screen than the current one. The map registered under
 * that name is updated when there is one, otherwise the file's own entries (none when it does not
 * exist yet); then the file is written and SAVED is broadcast with the extras the request had,
 * ERROR when it cannot be read or written. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.audioapp.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.audioapp.extra.KEY";
    static final String EXTRA_PATH = "com.example.audioapp.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification but its own id, so both services can be in the foreground
        // at once with separate notifications.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or any other action, is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    // A registered map is preferred to the file, so the writes below start from
                    // the live entries rather than from the older contents of the file.
                    map = AudioCacheLoader.readMap(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first download for a screen
                    // creates its file; any other read error ends in ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file's name is kept, and getFilePath joins it to the map's cache folder, so
            // PATH has to lie in that folder for the file to be found.
            map.setFileName(key, new File(path).getName());
            // The flag is set after the name because setFileName clears the flag whenever the name
            // changes.
            map.setDownloaded(key, true);
            // With a registered map, this also tells its statusListener when the status changed.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMap(this, fileName, map);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.createBroadcast(action, intent));
    }
}

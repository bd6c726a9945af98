/*
 * Loads a cache map from disk on the IntentService worker thread. onHandleIntent reads the file
 * named by the FILENAME extra with readMap, registers the result with AudioCacheService, and
 * reports the outcome in a local broadcast built from the request intent. AudioCacheUpdater also
 * uses readMap to load a map that is not registered.
 */
package com.sytaza.maesmadrina;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file FILENAME from the app's private files, registers the map under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it cannot be read. Broadcasts carry the request's extras, FILENAME and
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so nothing is loaded and nothing is broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = readMap(this, fileName);
            // Registration happens only after a full read, so a failed read never replaces a map
            // that is already registered.
            AudioCacheService.registerCacheMap(fileName, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.createBroadcast(action, intent));
    }

    /**
     * Reads the private file fileName into a new map without listeners; FileNotFoundException
     * when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException {
        // Opened through AtomicFile, as AudioCacheSaver writes it. If a backup from an unfinished
        // write is left, that backup is read instead of a partial file.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.readFrom(in);
            return map;
        } finally {
            // Closed in finally, so the file is released even when readFrom throws partway
            // through.
            in.close();
        }
    }
}

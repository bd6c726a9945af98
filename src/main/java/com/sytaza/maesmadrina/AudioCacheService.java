/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI, starts worker services that
 * download files and save or load that map, and reports each outcome to the app through local
 * broadcasts. Start commands and the public methods lead to startDownload, deleteCachedFile,
 * saveCache or loadFile, and each of these records what is in flight in fields such as
 * pendingDownloads, activeDownloads, savingFileName and loadingFileName. Four inner receivers
 * listen for the workers' broadcasts. They update item status in cacheMap, clear those fields and
 * rebroadcast under this class's own actions. A static registry maps cache file names to maps: it
 * is filled before a save starts and read after a load finishes. Status changes stamp
 * lastModifiedTime, and when the last active download ends the map is saved if it changed since
 * the last save and the foreground notification is removed.
 */
package com.sytaza.maesmadrina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service and as a bound one. onBind returns a LocalBinder around this
 * instance, and because onUnbind returns true the system calls onRebind when clients bind again
 * later.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
    // Intent actions.
    public static final String ACTION_START       = "com.example.audioapp.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE  = "com.example.audioapp.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE  = "com.example.audioapp.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM    = "com.example.audioapp.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD    = "com.example.audioapp.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE      = "com.example.audioapp.AudioCache.action.DELETE";

    // Intent extras.
    public static final String EXTRA_FILENAME     = "com.example.audioapp.extra.FILENAME";
    public static final String EXTRA_FROM_URI     = "com.example.audioapp.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE    = "com.example.audioapp.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY     = "com.example.audioapp.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.example.audioapp.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.audioapp.extra.ONLY_IF_CHANGED";

    // Broadcast actions.
    public static final String BROADCAST_SAVED              = "com.example.audioapp.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED             = "com.example.audioapp.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED          = "com.example.audioapp.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR              = "com.example.audioapp.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE      = "com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED            = "com.example.audioapp.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING        = "com.example.audioapp.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED         = "com.example.audioapp.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE   = "com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Broadcast extras.
    public static final String EXTRA_ERROR_MESSAGE = "com.example.audioapp.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS        = "com.example.audioapp.extra.STATUS";
    public static final String EXTRA_FILE          = "com.example.audioapp.extra.FILE";
    public static final String EXTRA_TO_PATH       = "com.example.audioapp.extra.TO_PATH";

    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile runs.
     * startDownload tags each download with it, and FileDownloaderReceiver compares the tag
     * against it. While it is empty, saveIfChanged cannot save, because startSaver ignores empty
     * names.
     */
    String currentFileName = "";

    /**
     * Keys of downloads that this service started and has not yet seen end. The set is created
     * lazily and set back to null whenever it empties, so null and empty mean the same thing;
     * isPendingDownload treats null as not pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to the map at construction and to every map that becomes current. Deletions the map
     * performs itself are then reported as BROADCAST_DELETED, or on failure as BROADCAST_ERROR
     * with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map in use. setCurrentFile and a merge load replace it, and onDestroy sets it to null,
     * which is why every public accessor checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

    /**
     * Registry of maps by cache file name, static and so shared by every instance. It stays null
     * until the first registration creates a ConcurrentHashMap, and getCacheMap treats null as
     * having no map.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Optional extra listener. statusListener forwards each status change to it after
     * broadcasting, and skips it when it is null.
     */
    private AudioCacheCallbacks.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file being saved right now, or empty. startSaver skips a request for this
     * same name, and the saver receiver acts only on results for it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded right now, or empty. loadFile skips a request for this
     * same name, and the loader receiver clears it on each outcome.
     */
    private String loadingFileName;
    /**
     * A load that waits for the running save to end. Each saver outcome for savingFileName starts
     * it and then clears it, and loadFile or a finished plain load also clears it when the names
     * match.
     */
    private String pendingLoadName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started and not yet ended. It never goes below zero, and when it reaches
     * zero the receivers save if needed and leave the foreground state.
     */
    private int activeDownloads;

    /**
     * isModified compares these two times. A status change, a finished load or a merge after the
     * last successful save makes the map count as needing a save, and both start at zero, so a
     * fresh service counts as unmodified.
     */
    private long lastModifiedTime;
    private long lastSavedTime;

    LocalBroadcastManager localBroadcastManager;


    /**
     * Stores map under name, or removes the entry when map is null. A null or empty name does
     * nothing. For example, registering m under "a" and then null under "a" leaves no entry for
     * "a".
     */
    public static void registerCacheMap(String name, AudioCacheMap cacheMap) {
        if (name != null && name.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(name, cacheMap);
                }
                else {
                    audioCacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(name);
            }
        }
        return null;
    }

    /**
     * Turns downloader broadcasts into status changes on cacheMap and into this service's own
     * broadcasts. A result is handled when its tag equals currentFileName or when its key is in
     * the current map. Everything else is ignored, except a finished download for another file,
     * which is forwarded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name that startDownload put into the downloader intent.
            String cacheFileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as current, and an empty tag matches only while
            // currentFileName is also empty.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            // Set to 1 when the ending download counts against activeDownloads, which is when it
            // belongs to the current file or is still pending.
            int cleanups = 0;
            // Marks the item DOWNLOADING and records the key as pending. startDownload already
            // added it, and the set keeps only one copy.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);

                    broadcastDownloading(key, path);
                }
            }
            // This if starts a new chain rather than continuing the one above. Because the action
            // strings differ, at most one branch runs for each intent.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Sets the downloaded flag first and then the status, so a status listener
                        // that reacts to DOWNLOADED already sees the flag set.
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // When the request asked for autoplay, the caller's PendingIntent is fired
                        // here. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }
                        // The pending state is read before the key is removed below, so the
                        // download is counted only once.
                        boolean isPending = isCurrent || isPendingDownload(key);
                        if (isPending) {
                            cleanups = 1;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Sent after pendingDownloads is updated, so a receiver that queries
                        // isPendingDownload no longer sees the key.
                        broadcastDownloaded(key, path);

                        // Takes one off the count. Clamping at zero keeps surplus results from
                        // making it negative. At zero the map is saved if modified, and
                        // stopForeground(true) removes the notification.
                        if (cleanups != 0) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file; let AudioCacheUpdater record it there.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwards only when the tag, key and path are all non-empty. The
                        // downloader's extras are copied first, and the explicit extras then
                        // overwrite any with the same names. A key that is in the current map but
                        // tagged with another file goes through both this branch and the one
                        // above.
                        if (cacheFileName != null && cacheFileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.example.audioapp.extra.KEY", key);
                            updaterIntent.putExtra("com.example.audioapp.extra.PATH", path);
                            // Hands the record to AudioCacheUpdater. Its outcome returns through
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    // Byte counts are cast to int for setProgress, and the notification text is
                    // the file name after the last separator. For example, 1500000 of 3000000
                    // bytes shows a half-full bar.
                    long prog = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = "";
                    if (path != null) {
                        name = getFileName(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) size, (int) prog, false)
                            .build();
                    // Uses the same id as startForeground, so the progress appears on the
                    // foreground notification itself.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Unlike a finished download, a cancelled one sends no download broadcast here.
                // Only the status and the counters change.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean isPending = isCurrent || isPendingDownload(key);
                    if (isPending) {
                        cleanups = 1;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (cleanups != 0) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the item ERROR, reports the failure, then releases the pending entry and
                // the count in the same way as the other outcomes.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the downloader's text is sent under EXTRA_ERROR_MESSAGE,
                    // with the key in EXTRA_FILE, as broadcastErrorMessage does.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        // With no message from the downloader, the error goes out with an empty
                        // EXTRA_FILE, so receivers cannot tell which key failed.
                        broadcastError();
                    }
                    boolean isPending = isCurrent || isPendingDownload(key);
                    if (isPending) {
                        cleanups = 1;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (cleanups != 0) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load of currentFileName switches to the loaded map. A merge
     * load joins the current map with the loaded one, makes the loaded map current and deletes the
     * loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // The loader echoes this flag, and it selects merge handling for LOADED,
                    // FILE_NOT_FOUND and ERROR.
                    boolean merge = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded map into the current one, then delete the loaded file.
                        boolean merged = false;
                        // A merge of the current file into itself is skipped.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is found through the registry under its file name.
                            // With no entry, nothing is merged and no broadcast is sent.
                            AudioCacheMap otherMap = getCacheMap(fileName);
                            if (otherMap != null) {
                                if (otherMap != null) {
                                    // The listeners move to the adopted map so that its status
                                    // changes and deletions reach this service.
                                    otherMap.deleteListener = fileDeleteListener;
                                    otherMap.statusListener = statusListener;
                                    if (otherMap != cacheMap && cacheMap != null) {
                                        // Calls merge on the loaded map with the current map as
                                        // argument. The loaded map then becomes current and is
                                        // registered under currentFileName, replacing the previous
                                        // map there.
                                        otherMap.merge(cacheMap);
                                    }
                                    cacheMap = otherMap;
                                    registerCacheMap(currentFileName, cacheMap);
                                }
                                // Resolves the name inside the app's private files directory,
                                // where the saver and loader keep cache files.
                                File targetFile = getFileStreamPath(fileName);
                                String filePath = targetFile.getAbsolutePath();
                                if (targetFile.exists()) {
                                    // Deletes the merged file in the background, and the callback
                                    // ignores the result.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                            /* Nothing to do.  Field values have already been updated. */
                                        }
                                    }).execute(filePath);
                                }
                                // Records the name so that isMarkedNotFound returns true for it
                                // later.
                                markNotFound(AudioCacheService.this, fileName);

                                // Drops the merged file's own entry, so the adopted map stays
                                // registered only under currentFileName.
                                if (fileName != null && fileName.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(fileName);
                                    }
                                }

                                merged = true;
                            }
                        }
                        // Stamping the time makes the merged map count as modified, so the next
                        // saveIfChanged writes it.
                        if (merged) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // Only a load of the current file is adopted. setCurrentFile with
                        // keepUnsaved true takes the registered map and merges the present one
                        // into it. If no map is registered, setCurrentFile tries another load, but
                        // loadingFileName still equals fileName at this point, so loadFile skips
                        // it. The name is cleared only afterwards.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // The loaded map is treated as modified, so the next saveIfChanged
                            // writes it back under its name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in progress is reported. Cancellations for any other name are
                // ignored.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a file that was not found is only recorded in preferences.
                // Otherwise it is reported as an error when it is the load in progress.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeMode = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                if (mergeMode) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are ignored. For a plain load, only the load in progress
                // is reported.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeMode = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
                if (!mergeMode) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the save in progress clears savingFileName and then starts a load that was
     * waiting for the save to finish. Results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSavedTime, which makes isModified false
                    // until the next change.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // loadFile clears pendingLoadName itself when it starts that name. If it
                        // skips the name because it is already loading, the line after still
                        // clears it.
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save leaves lastSavedTime unchanged, so the map still counts as
                    // modified and the next saveIfChanged tries again.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded
     * because they were tagged with another cache file. The key and path arrive under the
     * updater's own extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
                    // The autoplay extras were copied from the downloader's intent when it was
                    // forwarded, so autoplay can fire here.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }
                    // The downloaded broadcast goes out either way. Only a pending key also
                    // releases its pending entry and one active download.
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast. It only releases the pending entry and
                // one active download.
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update sends no error broadcast. It only releases the pending entry and
                // one active download.
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPendingDownload(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to each map that becomes current. Every status change stamps lastModifiedTime, so
     * the next saveIfChanged writes the map. The change is then broadcast with the status name and
     * passed to listener when one is set.
     */
    private AudioCacheCallbacks.StatusListener statusListener = new AudioCacheCallbacks.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get direct access to this instance through the binder, so they can
        // call public methods such as startDownload or getItem.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel on Android 8 and later, a map when
     * there is none, and the four receivers. Each receiver is registered only when its field is
     * null, so the same receiver is not registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one in getNotificationBuilder. The channel
        // has low importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced with a new one, so the service always
        // starts with a map of its own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }
        // The field initializer gives the map only the delete listener, so the status listener is
        // attached here.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            // Every outgoing broadcast here also adds CATEGORY_DEFAULT, in line with these
            // filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int argFlags, int startid) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start requests are pending.
        int flags = START_NOT_STICKY;
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Do nothing.
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // Without a name the save falls back to currentFileName. If both are empty, startSaver
            // ignores the request.
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if (name == null || name.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    name = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when isModified is true. Without it,
            // the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isModified()) {
                saveCache(name);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            // Without a name the load falls back to currentFileName. loadFile ignores an empty
            // name and a name that is already loading.
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if (name == null || name.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    name = currentFileName;
                }
            }
            loadFile(name);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // Do nothing.
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // The intent's overwrite, autoplay and PendingIntent extras are passed straight to
            // startDownload.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // Removes the cached file for the item whose key is the source URI.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return flags;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients come
        // back.
        return true;
    }

    /**
     * Unregisters the receivers first, so no worker result reaches the service during teardown. It
     * then saves if modified and only after that clears the map, because saveIfChanged still reads
     * cacheMap.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is emptied before the final saveIfChanged, so a save still running
            // cannot make startSaver skip this one.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaches the listeners, because the map can live on in the static registry after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves under currentFileName only when isModified is true. Nothing happens while the current
     * name is empty.
     */
    private void saveIfChanged() {
        if (isModified()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Registers the map under name before the saver starts, since the saver intent carries only
     * the file name, and then records savingFileName. A second request for the name already saving
     * is dropped until the saver reports back.
     */
    private void startSaver(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null) {
            if (!name.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(name, map);
                saveIntent.putExtra(EXTRA_FILENAME, name);

                savingFileName = name;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * For example, with lastSavedTime 1000 and a status change at 1200, 1200 > 1000 gives true
     * until a SAVED result stamps lastSavedTime again.
     */
    private boolean isModified() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Built once and reused. Callers set the content text and progress on it, and these values
     * remain on the builder for the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "/data/cache/a.mp3" gives "a.mp3". A backslash is used only when the path has no
     * slash, and a path with neither is returned as is.
     */
    private static String getFileName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Creates the set on first use. Adding a key that is already there leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Saves the current map under fileName, which can differ from currentFileName. The map is then
     * also registered under that name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts the loader for fileName unless that name is already loading, and ignores empty names.
     * The outcome arrives at AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra(EXTRA_FILENAME, fileName);

                loadingFileName = fileName;
                // Unlike the saver and the updater, the loader is started with startService, not
                // startForegroundService.
                startService(loadIntent);

                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Switches to the map registered for fileName. With none, a new map is created, registered and
     * filled by a load. Otherwise the existing map takes over the listeners and, when keepUnsaved
     * is true, merges in the previous map. currentFileName is set last in both cases; with an
     * empty name, registration and loading are skipped.
     */
    final void setCurrentFile(String fileName, boolean keepUnsaved) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            map = getCacheMap(fileName);
        }
        if (map == null) {
            cacheMap = new AudioCacheMap(fileDeleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            map.deleteListener = fileDeleteListener;
            map.statusListener = statusListener;
            if (keepUnsaved && cacheMap != null) {
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Carries the key and target path that the downloader reported.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the downloader and the updater receivers, with the key and the saved file's
     * path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a file is deleted, either by this service or by the map through
     * fileDeleteListener.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the item is cached and its file exists, with the existing path.
     */
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when the save in progress succeeds.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for an adopted plain load or a completed merge, with the loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners tell save and load apart only by what
     * they requested.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Names the item key under EXTRA_FILE and carries a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the enum constant's name, so listeners can recover it with CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the key is already pending, when it is cached with an existing file and
     * overwrite is false, or when a download was started. It returns false when there is no map,
     * the key is empty or ConnectionCheck reports no connection.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;

        if (isPendingDownload(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // With overwrite true this check is skipped, so a new download replaces the cached
            // entry.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getFilePath(key);
                File entryFile = new File(path);
                if (entryFile.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without a connection nothing changes, not even the status, and the call returns
            // false.
            if (ConnectionCheck.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed. The result of mkdirs is not checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // A new file name is generated and stored for the key, and the downloader gets the
                // full path from getFilePath.
                String path = cacheMap.createFileName(key);
                cacheMap.setFileName(key, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
                intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // Marks HTML responses as unacceptable for the downloader.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Each download started adds one to activeDownloads and puts the notification
                // up. The receivers take one off per finished, cancelled or failed download that
                // was pending or belonged to the current file. They clamp the count at zero, and
                // at zero they save and drop the foreground state.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                // The notification is in place before the downloader starts. The key becomes
                // pending after startService, and in the same main-thread call, before any
                // downloader broadcast can be delivered.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(key);
                success = true;
            }
        }
        return success;
    }

    /**
     * Download without overwrite or autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns false when the key is not cached. It returns true when it is cached, including when
     * the file is already gone or the stored path is empty. The outcome of a background delete
     * comes later as BROADCAST_DELETED or BROADCAST_ERROR.
     */
    public final boolean deleteCachedFile(String key) {
        boolean success = false;

        // Deletion needs a map and a non-empty key. Otherwise false is returned.
        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.isCached(key)) {
                final String filePath = cacheMap.getFilePath(key);
                if (filePath != null && filePath.length() > 0) {
                    File fileToDelete = new File(filePath);
                    if (fileToDelete.exists()) {
                        // The callback runs after the background delete and only then clears the
                        // downloaded flag and resets the status to READY.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    } else {
                        // When the file is already gone, the state is reset at once and no deleted
                        // broadcast is sent.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }

        return success;
    }

    /**
     * Stores true under "notfound_" plus the name in this service's private preferences. apply
     * writes to disk in the background.
     */
    static private void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound stored, and returns false when it was never set.
     */
    static boolean isMarkedNotFound(Context context, String name) {
        boolean markedNotFound = false;
        if (name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + name, false);
            }
        }
        return markedNotFound;
    }



    /**
     * Does nothing when there is no map.
     */
    public final void setItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * Get a CacheItem based on the specified key.  Returns an empty CacheItem when there is no cache map.
     * @param key the item key
     * @return the CacheItem
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * False when there is no map.
     */
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * False when there is no map, otherwise the map's cached state for the key.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * The path of the cached file fileName in the cache folder.
     */
    public final String getCachePath(String fileName) {
        // Builds the path from the EMPTY map's directory, not from cacheMap, so it does not depend
        // on which map is current.
        return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Does nothing when there is no map.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * The pinned value is stored through setDownloaded, so pinning sets the same flag that marks a
     * finished download.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, pinned);
        }
    }

}

/*
 * Keeps a CacheItem for each URL key, recording a cached file's name, its downloaded flag, its
 * status and its play position. writeTo and readFrom persist the whole table in a versioned binary
 * layout. Every access to items holds the map's lock, while listeners are called after the lock is
 * released, so a listener can call back into the map. createFileName chooses file names; a file is
 * removed when its entry takes another name or a merge replaces its entry.
 */
package com.sytaza.maesmadrina;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached audio files by key (the item's URL). Every entry is a CacheItem whose file lives in
 * the cache folder on external storage. Setting a status, flag, file name or position of a key
 * that has no entry yet creates the entry. Lookups of unknown or null keys give the empty values.
 */
public class AudioCacheMap {
    /**
     * Told after the map has removed an entry's file, with whether the file is gone.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * writeTo writes this first, and readFrom rejects any other value with an IOException, so a
     * change to the layout must change this number too.
     */
    private static final int FORMAT_VERSION = 1;

    public FileDeleteListener deleteListener;
    public AudioCacheCallbacks.StatusListener statusListener;

    /**
     * Guarded by the map's monitor: every method that touches it is synchronized or runs inside a
     * synchronized block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder: "audio_cache" in the app's own files folder on external storage. The
     * app's id is its Java package.
     */
    public String getDirectory() {
        // Rebuilt on every call; no folder is created here.
        File files = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files");
        return new File(files, "audio_cache").getPath();
    }

    public synchronized boolean contains(String key) {
        // obtain refuses null, so null is never stored as a key and a null key answers false.
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the entry, so later changes to the map do not show in it; an empty item for an
     * unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = find(key);
        // An unknown or null key answers NONE.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * A change of status is passed to statusListener; setting the status an entry already has is
     * no change.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        // The status is compared and set under the lock, but the listener is called after the lock
        // is released.
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            // For example, setting QUEUED twice tells the listener only once.
            changed = item.status != status;
            item.status = status;
        }
        // The field is read once into a local, so it can be cleared on another thread between the
        // check and the call.
        AudioCacheCallbacks.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        // Creates the entry when it is missing; a null key changes nothing.
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /**
     * Stores the play position of the key.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.position = progress;
        }
    }

    /**
     * True when the entry is marked downloaded and names its file.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = find(key);
        // Only the entry is checked, not the file on disk; AudioService also checks that the file
        // exists before it plays it.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /**
     * The path of the entry's file in the cache folder, "" when the entry names no file.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = find(key);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * A file name for the key, made from the last segment of its URL with any character other
     * than letters, digits, '.', '-' and '_' turned into '_'. A name that another entry uses or
     * that an existing file has gets "-1", "-2", ... before its extension, so a new download
     * never lands on a file that is already there.
     */
    public synchronized String createFileName(String key) {
        String name = key != null ? key : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // '#' counts only when it comes before '?', so "a.mp3#x?y" is cut to "a.mp3".
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in '/' gives "audio", and ".mp3" gives "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // After the step above a name never starts with '.', so dot is either -1 or above 0.
        // "song.tar.mp3" splits into "song.tar" and ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        String candidate = name;
        // If "a.mp3" is taken, "a-1.mp3" is tried, then "a-2.mp3", and so on. Each candidate is
        // checked against files on disk and against other entries. The key's own entry does not
        // count, but its file on disk does.
        for (int number = 1; isNameTaken(key, candidate, directory); number++) {
            candidate = base + "-" + number + extension;
        }
        return candidate;
    }

    /**
     * Gives the entry a file name. When it had another file, that file is removed, the downloaded
     * flag is cleared (it told of the old file) and deleteListener is told.
     */
    public void setFileName(String key, String fileName) {
        String oldPath = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            String name = fileName != null ? fileName : "";
            // The same name, with null counted as "", returns before anything changes, so the file
            // and the downloaded flag are kept.
            if (item.fileName.equals(name)) {
                return;
            }
            if (item.fileName.length() > 0) {
                oldPath = new File(getDirectory(), item.fileName).getPath();
            }
            item.fileName = name;
            item.downloaded = false;
        }
        if (oldPath != null) {
            // The file is deleted after the lock is released. removeFile does nothing when the old
            // file is already gone, and deleteListener is told only when a file was there.
            removeFile(key, oldPath);
        }
    }

    /**
     * Takes the entries of other into this map; for a key in both, other's entry wins. A
     * downloaded entry of this map is kept, though, when other's entry for the key has no
     * downloaded file, so no downloaded file is lost. A downloaded entry that loses to one with
     * another file has its file removed.
     */
    public void merge(AudioCacheMap other) {
        // The copy is taken under other's lock alone, so the two maps are never locked together
        // and two maps merging into each other cannot wait on each other.
        Map<String, CacheItem> incoming = other.copyItems();
        Map<String, String> removed = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // For example, a downloaded "a.mp3" here against an entry of other that is not
                // downloaded keeps this entry whole; other's status and position for that key are
                // dropped.
                if (mine != null && mine.downloaded && !theirs.downloaded) {
                    continue;
                }
                // When the two names are equal, the file is kept, since the incoming entry now
                // points to it.
                if (mine != null && mine.downloaded && !mine.fileName.equals(theirs.fileName)) {
                    removed.put(entry.getKey(), new File(getDirectory(), mine.fileName).getPath());
                }
                // theirs is a copy, so the two maps never share CacheItem objects.
                items.put(entry.getKey(), theirs);
            }
        }
        for (Map.Entry<String, String> entry : removed.entrySet()) {
            removeFile(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the entries. A download cut short by the save is stored as QUEUED, so it is started
     * again after a load.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: version and entry count, then for each entry its key, file name, status name,
        // downloaded flag and position. writeUTF throws when a string encodes to more than 65535
        // bytes, which fails the whole write.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem.Status status = item.status == CacheItem.Status.DOWNLOADING ? CacheItem.Status.QUEUED : item.status;
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // Statuses are stored by enum name, so renaming a Status constant makes files written
            // before unreadable, because readFrom then throws.
            out.writeUTF(status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.position);
        }
    }

    /**
     * Reads entries written by writeTo into this map.
     */
    synchronized void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        int count = in.readInt();
        // A count of zero or less reads no entries.
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            item.downloaded = in.readBoolean();
            item.position = in.readInt();
            // Entries are added to what the map already holds, so an existing key is overwritten
            // by the one read.
            items.put(key, item);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Called only from createFileName, whose lock guards the loop over items.
     */
    private boolean isNameTaken(String key, String name, File directory) {
        if (new File(directory, name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void removeFile(String key, String path) {
        File file = new File(path);
        // A file that is already missing is not reported to deleteListener.
        if (!file.exists()) {
            return;
        }
        boolean deleted = file.delete();
        FileDeleteListener listener = deleteListener;
        if (listener != null) {
            listener.onFileDeleted(key, path, deleted);
        }
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /**
     * This creates the entry that the setters need, so every setter adds an entry for a new key; a
     * null key returns null, and the callers then return.
     */
    private CacheItem obtain(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}

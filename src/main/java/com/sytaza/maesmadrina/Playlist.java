/*
 * Holds an ordered list of audio items with a current index and decides which item plays next.
 * Both next and previous go through move, which walks either the item order or a shuffled
 * permutation kept in shuffleOrder, then wraps or stops according to the repeat mode. Builder
 * makes a list from parallel track arrays. Expander does the same but downloads each .m3u entry
 * and splices its tracks in. Serializer stores a list as JSON in a private file and loads it back,
 * after which the package constructor copies the loaded list. Serializer and Expander can be
 * stopped from another thread through their volatile state fields.
 */
package com.sytaza.maesmadrina;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that decide the
 * next track, and the player state it was last shown with.
 */
public class Playlist {
    public enum Type {
        /** Built by the app from its track arrays. */
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the current track changes: a user action, or the end of the previous track.
     */
    public enum ChangeReason {
        MANUAL, TRACK_COMPLETED
    }

    /**
     * Shared by all lists, so successive shuffles draw from one sequence.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    /** Asset folder of the list's asset items; "" or null for the assets root. */
    public String folder;
    public String ownerClassName;
    public String author;
    public String description;
    public String imageUrl;
    /** When the list was built, in milliseconds since the epoch. */
    public long timestamp;
    public Type type;
    /**
     * Not written by the serializer, so a loaded or built list starts as Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Records the reason passed to the last next call; previous always sets MANUAL.
     */
    public ChangeReason changeReason = ChangeReason.MANUAL;
    public List<AudioItem> items = new ArrayList<>();
    /** Item indexes in play order while shuffling. */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track. setCurrentIndex does not check the value against size, so readers
     * go through isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the list a serializer has loaded, items and modes included. The context is not
     * read.
     */
    Playlist(Serializer serializer, Context context) {
        // serializer.playlist is set only by the Serializer(Playlist) constructor or by a finished
        // load, so one of those must have happened first.
        Playlist source = serializer.playlist;
        this.id = source.id;
        this.title = source.title;
        this.folder = source.folder;
        this.ownerClassName = source.ownerClassName;
        this.author = source.author;
        this.description = source.description;
        this.imageUrl = source.imageUrl;
        this.timestamp = source.timestamp;
        this.type = source.type;
        this.shuffleMode = source.shuffleMode;
        this.repeatMode = source.repeatMode;
        // Items and shuffle order go into new lists, so later changes to this list leave the
        // serializer's untouched; the AudioItem objects themselves are shared.
        this.items = new ArrayList<>(source.items);
        this.shuffleOrder = source.shuffleOrder != null ? new ArrayList<>(source.shuffleOrder) : null;
        this.currentIndex = source.currentIndex;
    }

    /**
     * True when the app's track list holds a remote playlist entry, which the playlist manager
     * expands into its tracks.
     */
    static boolean isExpandable(Context context) {
        // Stops at the first entry whose type string maps to PLAYLIST; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio461351_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        // A null item list counts as empty, so the index checks never dereference it.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Returns the item at index, or null when the index is invalid.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The item's URL, which is also its key in the audio cache.
     */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Returns the current index, or -1 when no track is current.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // An invalid index is never current, not even -1 when no track is current.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The same list: same id and same owner.
     */
    boolean isSame(Playlist other) {
        // Two lists with null ids and the same owner count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id)
                && ObjectUtils.areEqual(ownerClassName, other.ownerClassName);
    }

    /**
     * Draws a new random play order over all items.
     */
    void shuffle() {
        // The new order is a permutation of 0..size-1, e.g. [2, 0, 3, 1, 4] for five items. The
        // current track is not moved to the front.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the track after the current one in play order. With ONE_TRACK a completed track
     * plays again; with ALL_TRACKS the order wraps around.
     *
     * @return the new current index, or -1 (current index unchanged) when no track follows
     */
    int next(ChangeReason reason) {
        changeReason = reason;
        // Only a track that ended on its own repeats under ONE_TRACK, and only when the current
        // index is valid. A MANUAL next moves on as usual.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == ChangeReason.TRACK_COMPLETED
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return move(1);
    }

    /**
     * Moves to the track before the current one in play order; with ALL_TRACKS the order wraps
     * around.
     *
     * @return the new current index, or -1 (current index unchanged) when no track precedes
     */
    int previous() {
        // previous always counts as a user action, so ONE_TRACK never holds it on the same track.
        changeReason = ChangeReason.MANUAL;
        return move(-1);
    }

    /**
     * Shared step for next (+1) and previous (-1). It finds the current track's position in play
     * order (its index, or its place in shuffleOrder), steps from there and maps the new position
     * back to an item index. Example: with shuffleOrder [2, 0, 3, 1, 4] and currentIndex 3, the
     * position is 2, so next gives position 3 and item 1.
     */
    private int move(int step) {
        int count = size();
        // An empty list never moves; currentIndex keeps whatever value it had.
        if (count == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one made for a different item count, is redrawn before use, so every
        // entry taken from it is an item index in range.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != count)) {
            shuffle();
        }
        int position = isValidIndex(currentIndex)
                ? (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) : -1;
        // Without a current track, next starts at the first position and previous at the last.
        position = position == -1 ? (step > 0 ? 0 : count - 1) : position + step;
        // Past either end: with five items, next from position 4 gives 5 and previous from
        // position 0 gives -1. Outside ALL_TRACKS that ends the move with -1.
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Adding count before the modulo keeps -1 in range: (-1 + 5) % 5 = 4, and (5 + 5) % 5
            // = 0.
            position = (position + count) % count;
        }
        // move changes currentIndex only here, once a position in range has been found.
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Builds a list from the app's track arrays.
     */
    public static class Builder {
        /** Where the caller takes the tracks from; the builder does not read it. */
        public enum ItemSource {
            /** The app's track arrays. */
            RESOURCES
        }

        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        /**
         * Defaults to the time the builder was created; Expander overwrites it with its own
         * timestamp.
         */
        public long timestamp = System.currentTimeMillis();
        public Type type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ItemSource itemSource;
        /**
         * Filled by setTracks or by Expander. build copies it, so the builder can be built again
         * after more tracks are added.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /** Set by a failed expansion; build then returns null. */
        private boolean failed;

        /**
         * The list is owned by the given context's class unless ownerClassName is set.
         */
        public Builder(Context context) {
            // The context's full class name becomes the owner, which isSame compares.
            this.ownerClassName = context.getClass().getName();
        }

        /**
         * Used by Expander, which sets the owner itself.
         */
        private Builder() {
        }

        /**
         * Adds one item per entry of the parallel arrays; types are the track_types strings.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are parallel: entry i of each describes one track, so each must have
            // at least files.length entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
            }
        }

        /**
         * Returns the list, or null when the expansion that filled this builder failed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // folder and shuffleOrder are left unset, and the new list has no current track (index
            // -1).
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.timestamp = timestamp;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a list as JSON text: load fills it from a private app file, write stores the
     * list it was made with.
     */
    public static class Serializer {
        public enum State {
            NEW, RUNNING, STOPPING, FINISHED, FAILED
        }

        /** STOPPING asks a running load to stop. */
        public volatile State state = State.NEW;
        /** When the stored list was built. */
        public long timestamp;
        /**
         * Set by the Serializer(Playlist) constructor or by a successful load. It is read by write
         * and by the Playlist(Serializer, Context) constructor.
         */
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        boolean isCancelled() {
            return state == State.STOPPING;
        }

        /**
         * Reads the list stored in the app's private file filename.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no list
         */
        public void load(Context context, String filename) throws IOException {
            // A load stopped before it starts returns at once and leaves state at STOPPING.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked before each read of up to 8192 bytes, so a stop
                    // request takes effect between chunks.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    // The whole file is collected as bytes and decoded once, so a multi-byte
                    // character split across two chunks still decodes correctly.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // A load stopped during the read returns without a list and keeps state at
                // STOPPING, which callers can tell apart from FINISHED and FAILED.
                if (isCancelled()) {
                    return;
                }
                playlist = fromJson(new JSONObject(text));
                // Keeps timestamp matching the stored list, as the Serializer(Playlist)
                // constructor does.
                timestamp = playlist.timestamp;
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the list as UTF-8 JSON text.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // The stream is not closed here; the caller owns it.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("timestamp", playlist.timestamp);
            // type is the only enum field allowed to be null; shuffleMode and repeatMode must be
            // set, since name() is called on them.
            json.put("type", playlist.type != null ? playlist.type.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Stored as is, including -1 for no current track.
            json.put("currentIndex", playlist.currentIndex);
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", item.url);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("type", item.type.name());
                jsonItem.put("album", item.album);
                jsonItem.put("artist", item.artist);
                jsonItem.put("year", item.year);
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Optional string fields fall back to null. timestamp, shuffleMode, repeatMode,
         * currentIndex, items and each item's type are required: a missing one throws
         * JSONException, which load reports as an IOException.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.timestamp = json.getLong("timestamp");
            playlist.type = json.has("type") ? Type.valueOf(json.getString("type")) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            // shuffleOrder stays null when absent, and move draws a new one the first time it
            // shuffles.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.optString("url", null), jsonItem.optString("title", null),
                        jsonItem.optString("description", null), AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.album = jsonItem.optString("album", null);
                item.artist = jsonItem.optString("artist", null);
                item.year = jsonItem.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a list from the app's track arrays, fetching each remote playlist entry (an .m3u URL)
     * and putting its tracks in its place.
     */
    public static class Expander {
        public enum State {
            NEW, RUNNING, STOPPING, FINISHED, FAILED
        }

        /**
         * Volatile because cancel may run on a different thread from expand.
         */
        public volatile State state = State.NEW;
        /**
         * Copied into the builder by expand, like author, description, imageUrl and
         * ownerClassName, so these must be set before expand is called.
         */
        public long timestamp;
        public String author;
        public String description;
        public String imageUrl;
        public String ownerClassName;
        private final String id;
        private final String title;
        /**
         * Connection of the fetch in progress, null between fetches. It is volatile so cancel sees
         * it from another thread.
         */
        private volatile HttpURLConnection connection;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Stops a running expansion, also breaking off a download in progress.
         */
        public void cancel() {
            // State is set before disconnecting, so when the blocked read then fails, expand sees
            // the stop and does not report FAILED.
            state = State.STOPPING;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.STOPPING;
        }

        /**
         * Returns a builder of the expanded list; it builds null when a remote playlist could not
         * be fetched.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            Builder builder = new Builder();
            builder.id = id;
            builder.title = title;
            builder.author = author;
            builder.description = description;
            builder.imageUrl = imageUrl;
            builder.ownerClassName = ownerClassName;
            builder.timestamp = timestamp;
            builder.type = Type.AUTOMATIC;
            // Stopped before starting: an empty builder is returned and state stays at STOPPING.
            if (isCancelled()) {
                return builder;
            }
            state = State.RUNNING;
            // Entries keep their order, and a PLAYLIST entry is replaced in place by its tracks.
            // For example, a file, then a three-track remote list, then a file gives five items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    builder.items.addAll(fetch(files[i], titles[i]));
                } catch (IOException e) {
                    // An error caused by cancel keeps STOPPING and leaves the builder buildable
                    // with the tracks gathered so far. Any other error marks the builder failed,
                    // so build returns null.
                    if (!isCancelled()) {
                        state = State.FAILED;
                        builder.failed = true;
                    }
                    return builder;
                }
            }
            // FINISHED is set only when no stop was requested; a stop mid-loop keeps STOPPING with
            // a partial list.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return builder;
        }

        /**
         * Reads an .m3u list: each URL line (relative ones taken against the list's URL) becomes a
         * file item titled by the #EXTINF line before it, or by its file name.
         */
        private List<AudioItem> fetch(String url, String listTitle) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            URL base = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Published so cancel can disconnect it while it blocks.
            connection = conn;
            try {
                // 15-second limits for connecting and for each read, so a stalled server ends in
                // an IOException rather than hanging.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String extTitle = null;
                String line;
                // The stop check follows each readLine, so a cancel between lines ends the loop
                // with the tracks read so far.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma, so "#EXTINF:215,Some Title"
                        // gives "Some Title". Without a comma, no title is kept.
                        extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the list's URL: in a list at
                        // .../lists/a.m3u, the line b/x.mp3 becomes .../lists/b/x.mp3.
                        String trackUrl = new URL(base, line).toString();
                        // Without an #EXTINF title, the name after the last '/' is used, e.g.
                        // x.mp3.
                        String trackTitle = extTitle != null && extTitle.length() > 0 ? extTitle
                                : trackUrl.substring(trackUrl.lastIndexOf('/') + 1);
                        // The remote list's own title becomes each of its tracks' description.
                        result.add(new AudioItem(trackUrl, trackTitle, listTitle, AudioItem.Type.FILE));
                        // Reset so an #EXTINF title applies only to the URL line right after it.
                        extTitle = null;
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
            return result;
        }
    }
}

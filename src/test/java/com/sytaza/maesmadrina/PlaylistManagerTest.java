/*
 * Runs Audio461351_PlaylistManager as a Robolectric service for each LOAD, SAVE or EXPAND intent
 * and checks three things: the status getStatus reports, the playlist reached through the static
 * getCurrentPlaylist and setCurrentPlaylist, and the local broadcasts it sends. setUp clears that
 * shared playlist and records every broadcast in order of arrival. run drains the loopers so the
 * broadcasts are listed before any assertion. save clears the current list after writing it, so a
 * later load can only get its playlist from the file.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The playlist manager driven by the intents Audio461351 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are P plus "action.", broadcast names are P plus "broadcast.", and every extra
     * key is X plus its name. sent strips the broadcast prefix, so a full action becomes a bare
     * name such as PLAYLIST_SAVED.
     */
    private static final String P = "com.example.audioapp.Audio461351.PlaylistManager.";
    private static final String X = "com.example.audioapp.PlaylistManager.extra.";
    private static final String FILE = "Audio461351_playlist.json";
    private static final String ID = "Audio461351/playlist_888424_612866_461351";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, used as the maximum age for loads.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is set through the service class rather than an instance, so it is
        // cleared here; otherwise one test's list would carry into the next.
        Audio461351_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent only matches a filter that holds every category it names, so the default
        // category is listed to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void run(Intent intent) {
        Robolectric.buildService(Audio461351_PlaylistManager.class, intent).create().startCommand(0, 1);
        // onHandleIntent runs on the service's worker looper; the broadcasts go out on the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is idled once more because the worker looper may post broadcasts after
        // the main looper had its turn in the loop above.
        ShadowLooper.idleMainLooper();
    }

    private Intent intent(String action) {
        Intent intent = new Intent(P + "action." + action, null, app, Audio461351_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", FILE);
        return intent;
    }

    private void load(long maxAge) {
        run(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    /** Saves a list built from the track arrays, as onStop does. */
    private Playlist save(long timestamp) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID;
        builder.timestamp = timestamp;
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(app.getResources().getStringArray(R.array.Audio461351_track_files),
                app.getResources().getStringArray(R.array.Audio461351_track_titles),
                app.getResources().getStringArray(R.array.Audio461351_track_descriptions),
                app.getResources().getStringArray(R.array.Audio461351_track_types));
        Playlist playlist = builder.build();
        // The list is shuffled and moved to index 2 so that a load can be checked to restore the
        // shuffle order and the current index, not just the items.
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        // SAVE takes the list to write from the current playlist; the intent carries only the file
        // name.
        Audio461351_PlaylistManager.setCurrentPlaylist(playlist);
        run(intent("SAVE"));
        Audio461351_PlaylistManager.setCurrentPlaylist(null);
        return playlist;
    }

    /** The name of the i-th broadcast, or of the last one for -1. */
    private String sent(int i) {
        // An index of -1 picks the newest entry; after a save and then a load, that is the load's
        // broadcast.
        Intent intent = broadcasts.get(i < 0 ? broadcasts.size() - 1 : i);
        return intent.getAction().substring((P + "broadcast.").length());
    }

    private PlaylistStatus status() {
        return Audio461351_PlaylistManager.getStatus(app);
    }

    @Test
    public void savedListLoadsFreshWithItemsAndModes() {
        Playlist saved = save(System.currentTimeMillis());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", sent(-1));
        assertTrue(app.getFileStreamPath(FILE).exists());

        load(DAY);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", sent(-1));
        assertEquals(ID, broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio461351_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(saved.timestamp, loaded.timestamp);
        assertTrue(loaded.isSame(saved));
    }

    @Test
    public void listOlderThanMaxAgeIsStaleUnlessAgeIsIgnored() {
        // 25 hours back is 90,000,000 ms, one hour past DAY's 86,400,000, so the load below must
        // reject the file as stale.
        save(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        load(DAY);
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", sent(-1));
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "STATUS"));
        assertEquals(null, Audio461351_PlaylistManager.getCurrentPlaylist());

        // createLoadIntent sets no MAX_AGE_MILLISECS extra, and the same 25-hour-old file then
        // loads as FRESH, so a load without that extra does not check age.
        run(Audio461351_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", sent(-1));
    }

    @Test
    public void missingFileIsNotFound() {
        load(DAY);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", sent(-1));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void unreadableFileIsErrorLoading() throws Exception {
        java.io.FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // The file exists but holds a JSON object cut off after its first key, so the load fails
        // while parsing and reports ERROR_LOADING rather than NOT_FOUND.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        load(DAY);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("PLAYLIST_NOT_LOADED", sent(-1));
    }

    /** As expandPlaylist: the m3u entry gives way to its tracks, then the list is saved. */
    @Test
    public void expandReplacesRemotePlaylistByItsTracksAndSaves() throws Exception {
        StubServer.start();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID;
        builder.type = Playlist.Type.AUTOMATIC;
        // The current list has the id but no tracks; EXPAND builds the items itself from the four
        // resource arrays named in the extras.
        Audio461351_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = intent("EXPAND");
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio461351_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio461351_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio461351_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio461351_track_types);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        run(intent);

        // EXPANDED comes first and SAVED last, because SAVE_AFTER_EXPANDING makes the save follow
        // the expansion in the same run.
        assertEquals("PLAYLIST_EXPANDED", sent(0));
        Playlist expanded = Audio461351_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        assertEquals(6, expanded.size());
        assertEquals("http://localhost:8765/stream", expanded.getItem(3).url);
        assertEquals("Extra Tone One", expanded.getItem(4).title);
        assertEquals("http://localhost:8765/files/extra_tone_two.mp3", expanded.getItem(5).url);
        assertEquals(AudioItem.Type.FILE, expanded.getItem(5).type);

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", sent(-1));
        load(DAY);
        assertEquals(expanded.items, Audio461351_PlaylistManager.getCurrentPlaylist().items);
    }
}

/*
 * Tests AudioCacheService through the intents it is sent, under Robolectric, while the test itself
 * plays the system's part. Each command goes through a ServiceController. Recorded starts of
 * worker services are then claimed with next and run with deliver, which idles the worker's own
 * service looper and then the main looper. A local StubServer serves the remote files. A receiver
 * records every cache and downloader broadcast in got, and last finds the newest one by the end of
 * its action. setUp clears the broadcast manager singleton and the cache-map registrations so each
 * test starts fresh. startActivity binds both services to the Audio461351 screen for the tests
 * that drive its context menus.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven through its intents, with the worker services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Both URLs point at the StubServer that setUp starts on port 8765.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote_tone.mp3";
    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * Prefix shared by the app's actions and extras; the broadcast actions in setUp and the extra
     * names below are built from it.
     */
    private static final String APP = "com.example.audioapp.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order of arrival; last searches it from the end.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Service starts already taken from the shadow application but not yet claimed. They are kept
     * here so that looking for one class does not lose the starts of another.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * The download notification as it was at the latest PROGRESS broadcast, captured then so it
     * can be checked after the download is over.
     */
    private Notification progressNote;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioService audio;
    private ActivityController<Audio461351> activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh process: receivers that earlier tests left in the shared instance do not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registering null clears any map an earlier test left under each cache file name, because
        // registerCacheMap is static.
        for (String name : new String[]{"audio_cache.dat", "Audio461351_cache.dat", "other.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each token has one dot, so "AudioCache.DOWNLOADED" becomes APP +
        // "AudioCache.broadcast.DOWNLOADED", and the downloader tokens change in the same way.
        for (String action : ("AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED AudioCache.ERROR "
                + "FileDownloader.PROGRESS FileDownloader.CANCELLED").split(" ")) {
            filter.addAction(APP + action.replace(".", ".broadcast."));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Only startActivity sets activity; the screen is ended before the service it is bound to.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            // The notification is read when the broadcast arrives, because after the download it
            // may no longer be shown.
            if (intent.getAction().endsWith("PROGRESS")) {
                progressNote = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Test
    public void downloadSavesTheMapThenAnswersFromTheCacheUntilDeleted() throws Exception {
        // Makes audio_cache.dat the current cache file and runs its loader before any download.
        useFile("audio_cache.dat");
        command(AudioCacheService.ACTION_DOWNLOAD, REMOTE);
        deliver(FileDownloader.class);
        File file = new File(service.getCachePath("remote_tone.mp3"));
        // The cached file must hold exactly the bytes the stub server serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/remote_tone.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getFilePath(REMOTE));
        // The progress notification was shown with the asserted maximum and a progress above zero.
        assertEquals(14336, progressNote.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progressNote.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(REMOTE).status);
        assertEquals(REMOTE, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Once the download is over, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The save was queued as an AudioCacheSaver start; running it and reading the file back
        // proves the entry was written as cached.
        deliver(AudioCacheSaver.class);
        assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isCached(REMOTE));

        // A second download of the same URI is answered from the cache: ALREADY_IN_CACHE is
        // broadcast and no downloader is started.
        command(AudioCacheService.ACTION_DOWNLOAD, REMOTE);
        assertNotNull(last("ALREADY_IN_CACHE"));
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deletion finishes asynchronously, so the test polls for the DELETED broadcast. The entry
        // stays in the map with status READY.
        command(AudioCacheService.ACTION_DELETE, REMOTE);
        waitUntil(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(REMOTE));
        assertEquals(CacheItem.Status.READY, service.getItem(REMOTE).status);
    }

    @Test
    public void missingFileAndWrongTypeEndInErrorWithMessage() throws Exception {
        useFile("audio_cache.dat");
        // One case gets a 404 from the stub server and the other gets an HTML page, so each must
        // end in its own error message.
        String[][] cases = {{"http://localhost:8765/files/missing.mp3", "Download failed: 404 Not Found"},
                {"http://localhost:8765/7.html", "Not an audio file: text/html"}};
        for (String[] failure : cases) {
            command(AudioCacheService.ACTION_DOWNLOAD, failure[0]);
            deliver(FileDownloader.class);
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(failure[1], error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            // The error broadcast names the failed URI in EXTRA_FILE, the same URI the download
            // was asked for.
            assertEquals(failure[0], error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertEquals(CacheItem.Status.ERROR, service.getItem(failure[0]).status);
            // A failed download leaves no file in the cache.
            assertFalse(new File(service.getCachePath("missing.mp3")).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        useFile("audio_cache.dat");
        command(AudioCacheService.ACTION_DOWNLOAD, REMOTE);
        // The current cache file is switched while the download is still queued.
        service.setCurrentFile("other.dat", false);
        deliver(FileDownloader.class);
        // The finished download is written by AudioCacheUpdater into the file that was current
        // when the download began. The map now in use never gets the entry, but DOWNLOADED is
        // still broadcast.
        deliver(AudioCacheUpdater.class);
        AudioCacheMap saved = AudioCacheLoader.readMap(app, "audio_cache.dat");
        assertEquals(service.getCachePath("remote_tone.mp3"), saved.getFilePath(REMOTE));
        assertTrue(saved.isCached(REMOTE));
        assertFalse(service.containsItem(REMOTE));
        assertEquals(REMOTE, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anotherCacheFileLoadsAgainOnceItsLoadIsDone() throws Exception {
        useFile("audio_cache.dat");
        AudioCacheSaver.writeMap(app, "other.dat", new AudioCacheMap(null));
        // A second load request for the same file must start a loader again once the first has
        // been run.
        for (int i = 0; i < 2; i++) {
            controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat")).startCommand(0, 1);
            assertEquals("other.dat", deliver(AudioCacheLoader.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        }
    }

    @Test
    public void bindingMergesTheScreensCacheFileOnceAndRebindingSyncsTheList() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        // The screen's own cache file holds REMOTE as stopped at 4000, while the shared file holds
        // STREAM in error.
        own.setStatus(REMOTE, CacheItem.Status.STOPPED);
        own.setProgress(REMOTE, 4000);
        AudioCacheSaver.writeMap(app, "Audio461351_cache.dat", own);
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus(STREAM, CacheItem.Status.ERROR);
        AudioCacheSaver.writeMap(app, "audio_cache.dat", shared);

        startActivity();
        // Binding first loads the shared file and then asks a loader to merge the screen's file
        // and delete it.
        assertEquals("audio_cache.dat", deliver(AudioCacheLoader.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        Intent merge = deliver(AudioCacheLoader.class);
        assertEquals("Audio461351_cache.dat", merge.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(merge.getBooleanExtra(APP + "extra.MERGE_AND_DELETE", false));
        waitUntil(() -> !app.getFileStreamPath("Audio461351_cache.dat").exists());
        assertFalse(app.getFileStreamPath("Audio461351_cache.dat").exists());
        // After the merge the service holds the position from the screen's file and the status
        // from the shared file.
        assertEquals(4000, service.getItem(REMOTE).position);
        assertEquals(CacheItem.Status.ERROR, service.getItem(STREAM).status);

        // A save with the only-if-changed flag still writes, because the merge changed the map;
        // the saved file keeps both entries.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        deliver(AudioCacheSaver.class);
        AudioCacheMap saved = AudioCacheLoader.readMap(app, "audio_cache.dat");
        assertEquals(CacheItem.Status.STOPPED, saved.getStatus(REMOTE));
        assertEquals(CacheItem.Status.ERROR, saved.getStatus(STREAM));

        // Points REMOTE at a file name that has no file on disk before the screen is bound again.
        service.cacheMap.setFileName(REMOTE, "gone.mp3");
        service.setPinned(REMOTE, true);
        activity.stop().start();
        idle();
        // Binding again starts no new load; the entry for REMOTE ends up no longer marked as
        // downloaded.
        assertNull(next(AudioCacheLoader.class));
        waitUntil(() -> !service.getItem(REMOTE).downloaded);
        assertFalse(service.getItem(REMOTE).downloaded);
    }

    @Test
    public void cacheGroupsDownloadPlayCancelAndDelete() throws Exception {
        Audio461351 activity = startActivity().get();
        // Group 11, row 2: the downloader is started with autoplay, and once it has run, a PLAY
        // for track index 2 follows.
        select(activity, 11, 2);
        Intent download = deliver(FileDownloader.class);
        assertTrue(download.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        assertTrue(service.isCached(REMOTE));
        Intent play = next(AudioService.class);
        assertEquals("com.example.audioapp.audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(APP + "extra.TRACK_INDEX", -1));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The player is driven by hand; the cached file is its data source, so it does not stream.
        audio.onStartCommand(play, 0, 1);
        assertEquals(DataSource.toDataSource(service.getFilePath(REMOTE)), playing());
        assertFalse(audio.isStreaming());
        // After the screen is bound again, the entry for REMOTE shows PLAYING.
        this.activity.stop().start();
        waitUntil(() -> service.getItem(REMOTE).status == CacheItem.Status.PLAYING);
        assertEquals(CacheItem.Status.PLAYING, service.getItem(REMOTE).status);

        select(activity, 12, 3);
        // A second download of the cached track broadcasts ALREADY_IN_CACHE and starts no
        // downloader.
        select(activity, 12, 2);
        assertNotNull(last("ALREADY_IN_CACHE"));
        assertNull(next(FileDownloader.class));

        // Group 19, row 2 deletes the cached file. Playing the same intent again then streams from
        // the remote URI.
        select(activity, 19, 2);
        waitUntil(() -> last("DELETED") != null);
        assertFalse(new File(service.getCachePath("remote_tone.mp3")).exists());
        assertFalse(service.isCached(REMOTE));
        audio.onStartCommand(play, 0, 2);
        assertEquals(DataSource.toDataSource(REMOTE), playing());
        assertTrue(audio.isStreaming());

        service.download(STREAM);
        // This downloader is kept running, so the cancel request below reaches the same instance
        // while it is still downloading.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                next(FileDownloader.class)).create().startCommand(0, 1);
        // The wait ends once the partial file has data and the entry shows DOWNLOADING, so the
        // cancel arrives mid-download.
        waitUntil(() -> new File(service.getFilePath(STREAM) + ".part").length() > 0
                && service.getItem(STREAM).status == CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(STREAM).status);
        select(activity, 13, 3);
        // The cancel from group 13, row 3 is delivered to the running downloader. Afterwards
        // neither the partial file nor the final file remains.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        waitUntil(() -> last("FileDownloader.broadcast.CANCELLED") != null);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(STREAM).status);
        assertFalse(new File(service.getFilePath(STREAM) + ".part").exists());
        assertFalse(new File(service.getFilePath(STREAM)).exists());
    }

    @Test
    public void playerGroupsPlayPauseStopAndRestart() throws Exception {
        Audio461351 activity = startActivity().get();
        // Groups 14 and 15 at row 2 both start the player for track index 2.
        for (int group : new int[]{14, 15}) {
            select(activity, group, 2);
            assertEquals(2, next(AudioService.class).getIntExtra(APP + "extra.TRACK_INDEX", -1));
        }
        // Row 0 in group 16 starts nothing, while row 2 sends the player's pause action; group 17,
        // row 2 sends the stop action.
        select(activity, 16, 0);
        assertNull(next(AudioService.class));
        select(activity, 16, 2);
        assertEquals(audio.getPauseAction(), next(AudioService.class).getAction());
        select(activity, 17, 2);
        assertEquals(audio.getStopAction(), next(AudioService.class).getAction());
        service.setProgress(REMOTE, 5000);
        service.setProgress("morning_tone.mp3", 3000);
        // Group 18 at rows 2 and 0 resets the saved positions of both tracks to zero.
        select(activity, 18, 2);
        select(activity, 18, 0);
        assertEquals(0, service.getItem(REMOTE).position);
        assertEquals(0, service.getItem("morning_tone.mp3").position);
    }

    private ActivityController<Audio461351> startActivity() throws Exception {
        // Without the system, binding only reaches a service when its intent is registered here
        // with that service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.example.audioapp.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // The screen is set up only after both bindings are in place, so it connects to these
        // instances.
        activity = Robolectric.buildActivity(Audio461351.class).setup();
        PlaylistAdapter adapter;
        // The playlist manager is run until the adapter holds a list, because each run may start
        // another one.
        while ((adapter = (PlaylistAdapter) activity.get().recyclerView.getAdapter()) == null || adapter.playlist == null) {
            deliver(Audio461351_PlaylistManager.class);
        }
        // Starts of the player that came from binding are dropped so that later next calls see
        // only the starts the test causes.
        while (next(AudioService.class) != null) {
            // The binding's start: the player itself is not run here.
        }
        return activity;
    }

    private void select(Audio461351 activity, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        idle();
    }

    private void useFile(String name) throws Exception {
        service.setCurrentFile(name, false);
        deliver(AudioCacheLoader.class);
    }

    private void command(String action, String uri) {
        controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1);
        idle();
    }

    /** The first recorded start of cls not run yet; null when there is none. */
    private Intent next(Class<? extends Service> cls) {
        // Every pending start is moved into started first, so intents for other classes are kept
        // for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        // Removing inside the loop is safe only because the method returns right after it.
        for (Intent intent : started) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** Runs the next recorded start of cls, as the system would, until its worker is done. */
    private Intent deliver(Class<? extends Service> cls) {
        // Fails and names the class when no start for it is pending.
        Intent intent = next(cls);
        assertNotNull(cls.getSimpleName(), intent);
        // A new worker is built for each start. Idling its service looper runs its work to the
        // end, and the main looper then delivers what it posted back.
        Service worker = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
        idle();
        return intent;
    }

    private DataSource playing() {
        // Reads the player's private MediaPlayer to see which source it was given.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource();
    }

    private Intent last(String actionEnd) {
        // Searching from the end gives the newest broadcast whose action ends with the given text.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().endsWith(actionEnd)) {
                return got.get(i);
            }
        }
        return null;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        // Polls up to 100 times, 50 ms apart, idling the main looper between checks. It does not
        // fail on its own, so callers assert the condition afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}

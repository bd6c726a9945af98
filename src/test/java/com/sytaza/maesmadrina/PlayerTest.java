/*
 * Tests the player screen Audio461351 together with AudioService under Robolectric, driving them
 * as a user and the system would. launch creates the player service, binds its START intent and
 * the cache service, sets up the screen, and waits until every playlist row is laid out. deliver
 * stands in for the system: it hands each recorded start to the one player controller, or to a new
 * playlist manager whose own looper is idled, and runs the main looper between starts.
 * ShadowMediaPlayer gives every track 3000 ms, so track ends and time labels are driven by moving
 * the main looper's clock. The screen qualifiers and the manual measure and layout in waitUntil
 * give the list room for every row.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The player jobs, driven through Audio461351 and AudioService as a user and the system would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlayerTest {
    /** Every track lasts 3 seconds. */
    private static final int LENGTH = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio461351> controller;
    /**
     * Replaced whenever a test ends the service and launches or builds a new one.
     */
    private ServiceController<AudioService> player;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // A new process: no receivers left registered by earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The media info must be set before launch, so every player prepared from then on reports
        // LENGTH.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        launch();
    }

    /** Ends the screen as the system would, so no receiver of it is left for later tests. */
    @After
    public void tearDown() {
        // Skips screens a test has already destroyed on purpose before it relaunched.
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void listShowsEveryTrack() {
        Playlist list = player.get().getPlaylist();
        RecyclerView recycler = activity().recyclerView;
        assertTrue(list.size() >= 6);
        // The list is laid out 1600 pixels tall, so every track has a row on screen and row i
        // shows track i.
        assertEquals(list.size(), recycler.getChildCount());
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.getItem(i).title, text(recycler.getChildAt(i), R.id.track_item_title));
        }
        assertEquals("A short tone shipped with the app", text(recycler.getChildAt(0), R.id.track_item_description));
    }

    @Test
    public void tappingTheFirstRowPlaysIt() throws Exception {
        tapRow(0);
        // 2100 ms into a 3000 ms track, the labels read 0:02 and 0:03 and the pause button is
        // showing.
        idle(Duration.ofMillis(2100));
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        assertShowing(R.id.pause);
        View firstRow = activity().recyclerView.getChildAt(0);
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.track_item_marker).getVisibility());
    }

    @Test
    public void pauseShowsPlayAndTheTimeBlinks() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertTrue(player.get().isPaused());
        assertShowing(R.id.play);
        TextView time = (TextView) activity().findViewById(R.id.time_current);
        // While paused the current time blinks, so its visibility differs between two readings 500
        // ms apart; playing makes it steady and visible again.
        idle(Duration.ofMillis(500));
        int first = time.getVisibility();
        idle(Duration.ofMillis(500));
        assertNotEquals(first, time.getVisibility());
        click(R.id.play);
        assertTrue(player.get().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPrevMoveToTheNeighbourTrack() throws Exception {
        tapRow(1);
        // From row 1, next goes to row 2, "Remote Tone"; two steps back reach row 0, "Morning
        // Tone".
        click(R.id.next);
        assertEquals("Remote Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void aTrackEndStartsTheNextAndPlaybackStopsAfterTheLast() throws Exception {
        tapRow(0);
        // LENGTH + 100 ms takes playback past the end of the first track, so row 1, "Evening
        // Chord", is playing.
        idle(Duration.ofMillis(LENGTH + 100));
        assertEquals("Evening Chord", text(R.id.track_title));
        assertTrue(player.get().isPlaying());
        int last = player.get().getPlaylist().size() - 1;
        tapRow(last);
        assertTrue(player.get().isPlaying());
        // When the last track ends, playback stops on that index, shows play, and resets the time
        // to 0:00.
        idle(Duration.ofMillis(LENGTH + 100));
        assertTrue(player.get().isStopped());
        assertEquals(last, player.get().getPlaylist().getCurrentIndex());
        assertShowing(R.id.play);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void indicatorsAndMenusSwitchTheModesWhichOutliveARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        // Each tap on the repeat indicator moves on: single track, then all tracks, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The menu items set the modes directly.
        shadowOf(activity()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity()).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

        // Both the screen and the service are ended; the new ones built by launch must read the
        // same modes back.
        controller.pause().stop().destroy();
        player.destroy();
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        // With ONE_TRACK the ended track plays again.
        tapRow(0);
        idle(Duration.ofMillis(LENGTH + 100));
        assertEquals(0, player.get().getPlaylist().getCurrentIndex());
        assertTrue(player.get().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(LENGTH, seekBar.getMax());
        Bundle drag = new Bundle();
        // Setting progress through the accessibility action acts like a drag to 2000 ms; the
        // player then sits between 2000 and 2500 ms.
        drag.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 2000f);
        assertTrue(seekBar.performAccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), drag));
        ShadowLooper.idleMainLooper();
        assertTrue(player.get().getCurrentPosition() >= 2000 && player.get().getCurrentPosition() < 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theStopMenuItemStops() throws Exception {
        tapRow(0);
        shadowOf(activity()).clickMenuItem(R.id.stop);
        // The stop request reaches the player only through deliver; afterwards it holds no track
        // and shows 0:00.
        deliver();
        assertTrue(player.get().isStopped());
        assertFalse(player.get().hasTrack());
        assertShowing(R.id.play);
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Download and play: a PLAY for a list the service does not hold loads it, then plays. */
    @Test
    public void playForAnUnknownListLoadsItThenPlays() throws Exception {
        // The list's id is kept so that a new service with no list can be asked to play it.
        String id = player.get().getPlaylist().id;
        controller.pause().stop().destroy();
        player.destroy();
        player = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent(player.get().getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.example.audioapp.extra.TRACK_INDEX", 1);
        play.putExtra("com.example.audioapp.extra.PLAYLIST_ID", id);
        // The PLAY carries the playlist id and a pending intent that starts the playlist manager
        // to load that list.
        play.putExtra("com.example.audioapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio461351_PlaylistManager.createLoadIntent(app, "Audio461351_playlist.json"), 0));
        player.withIntent(play).startCommand(0, 1);
        // The player cannot play before the list is loaded; deliver runs the manager, and then
        // track index 1 plays.
        assertFalse(player.get().isPlaying());
        deliver();
        assertEquals(id, player.get().getPlaylist().id);
        assertEquals("Evening Chord", player.get().getCurrentItem().title);
        assertTrue(player.get().isPlaying());
    }

    /** A list the manager expands or loads again replaces the service's list, keeping the playing track. */
    @Test
    public void theServiceTakesTheExpandedAndTheLoadedListKeepingItsTrack() throws Exception {
        tapRow(1);
        Playlist shown = player.get().getPlaylist();
        // The screen is ended before deliver, so the expanded list from refresh reaches the
        // service without the screen. Index 1 stays current.
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        controller.pause().stop().destroy();
        deliver();
        Playlist expanded = player.get().getPlaylist();
        assertTrue(expanded != shown && expanded == Audio461351_PlaylistManager.getCurrentPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        // Loading the file again by a direct start replaces the list once more while keeping the
        // same track playing.
        app.startService(Audio461351_PlaylistManager.createLoadIntent(app, "Audio461351_playlist.json"));
        deliver();
        Playlist loaded = player.get().getPlaylist();
        assertTrue(loaded != expanded && loaded == Audio461351_PlaylistManager.getCurrentPlaylist());
        assertEquals("Evening Chord", loaded.getCurrentItem().title);
        assertTrue(player.get().isPlaying());
    }

    /** Starts the player service and the screen, and runs the playlist manager until the list shows. */
    private void launch() throws Exception {
        player = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("com.example.audioapp.audio.action.START", null, app, AudioService.class);
        // Binding START reaches this player instance, and binding the cache intent reaches a new
        // AudioCacheService, without the system.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                player.get().onBind(start));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        controller = Robolectric.buildActivity(Audio461351.class).setup();
        // Ready once the service holds more than five tracks and the list shows one row for each.
        waitUntil(() -> player.get().getPlaylist() != null && player.get().getPlaylist().size() > 5
                && activity().recyclerView.getChildCount() == player.get().getPlaylist().size());
    }

    private Audio461351 activity() {
        return controller.get();
    }

    private void tapRow(int row) throws Exception {
        assertTrue(activity().recyclerView.getChildAt(row).performClick());
        deliver();
    }

    private void click(int id) throws Exception {
        assertTrue(activity().findViewById(id).performClick());
        deliver();
    }

    /**
     * Plays the system's part: hands the recorded start intents to the player service and the
     * playlist manager, and runs the main looper and the players' preparation.
     */
    private void deliver() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every start of the player goes to the one instance held in player, so its state
                // carries over between starts.
                player.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(Audio461351_PlaylistManager.class.getName())) {
                // The manager works on its own thread; wait until it is done.
                Service manager = Robolectric.buildService(Audio461351_PlaylistManager.class, intent).create()
                        .startCommand(0, 1).get();
                // Idling the manager's service looper runs its work to the end before the main
                // looper picks up the results.
                shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            }
            // The main looper runs after each start, since handling one start may record more.
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private void waitUntil(BooleanSupplier done) throws Exception {
        // Up to 50 rounds. The RecyclerView adds its rows only when measured and laid out, which
        // nothing does in a test, so each round forces a 400 by 1600 pass. The final assert fails
        // the test if the condition never came true.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            deliver();
            activity().recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            activity().recyclerView.layout(0, 0, 400, 1600);
            if (!done.getAsBoolean()) {
                Thread.sleep(100);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void assertShowing(int id) {
        assertEquals(View.VISIBLE, activity().findViewById(id).getVisibility());
        // Play and pause take turns: whichever one is expected must be visible and the other gone.
        int other = id == R.id.play ? R.id.pause : R.id.play;
        assertEquals(View.GONE, activity().findViewById(other).getVisibility());
    }

    private String text(int id) {
        return text(activity().getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

/*
 * Starts SetRingtoneService with an item, a folder and a ringtone type, and waits for its
 * RINGTONE_SET or ERROR local broadcast. It then reads the system default for that type back
 * through MediaStore to check the copied file's folder, size, title and type flags. The share test
 * gives the activity real AudioService and AudioCacheService binders and feeds them the service
 * starts the app records, through deliver. It then plays a remote track and checks the text the
 * share menu item sends.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as setAsRingtone starts it, and the share menu item. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.example.audioapp.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts SetRingtoneService as setAsRingtone does and returns the actions it broadcast. */
    private List<String> setAs(AudioItem item, int type) throws InterruptedException {
        // A receiver is registered for each call and removed before returning, and the list is
        // cleared, so each call returns only the actions its own start produced.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        broadcasts.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // onHandleIntent runs on the service's worker thread.
        for (int i = 0; i < 100 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Returns a copy, so the next call's clear does not empty a list a caller still holds.
        return new ArrayList<>(broadcasts);
    }

    @Test
    public void assetTrackBecomesDefaultSoundOfEachType() throws Exception {
        // Parallel arrays indexed by i: the ringtone type, the public folder its copy must land
        // in, and the only MediaStore flag that must be set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        long assetLength = app.getAssets().openFd("morning_tone.mp3").getLength();
        for (int i = 0; i < types.length; i++) {
            AudioItem item = new AudioItem("morning_tone.mp3", "Morning", "", AudioItem.Type.FILE);
            // The item's URL is a bare asset name, and the service must answer with exactly one
            // RINGTONE_SET.
            assertEquals(List.of(PREFIX + "RINGTONE_SET"), setAs(item, types[i]));

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
            assertTrue(cursor.moveToFirst());
            // The MediaStore stand-in adds a number to every file name.
            File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
            assertTrue(file.getName(), file.getName().startsWith("morning_tone"));
            assertEquals(assetLength, file.length());
            assertEquals("Morning", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            for (int j = 0; j < flags.length; j++) {
                // For i = 1, a notification, IS_NOTIFICATION must read 1 while IS_RINGTONE and
                // IS_ALARM read 0.
                assertEquals(flags[j], i == j ? 1 : 0, cursor.getInt(cursor.getColumnIndex(flags[j])));
            }
            cursor.close();
        }
    }

    @Test
    public void unreadableItemBroadcastsError() throws Exception {
        StubServer.start();
        // A missing asset and a missing file on the stub server must each give a single ERROR.
        for (String url : new String[]{"no_such_tone.mp3", "http://localhost:8765/files/no_such_tone.mp3"}) {
            AudioItem item = new AudioItem(url, "Gone", "", AudioItem.Type.FILE);
            assertEquals(List.of(PREFIX + "ERROR"), setAs(item, RingtoneManager.TYPE_RINGTONE));
        }
        // Neither failure may leave a ringtone setting behind.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void shareWhileATrackPlaysSendsListeningToIt() throws Exception {
        StubServer.start();
        // Every source the player opens reports a 3000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        // Binding the start intent to this player's binder makes the activity talk to the same
        // instance that deliver later feeds starts to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
                player.get().onBind(start));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        Audio461351 activity = Robolectric.buildActivity(Audio461351.class).setup().get();
        // The playlist manager loads the list on its worker thread; a busy machine may take a while.
        for (int i = 0; i < 200 && player.get().getPlaylist() == null; i++) {
            deliver(player);
            Thread.sleep(100);
        }
        // Play "Remote Tone" from its context menu row, as the system delivers it.
        RoboMenuItem play = new RoboMenuItem(2);
        play.setGroupId(14);
        activity.onContextItemSelected(play);
        // The play request reaches the player only as a recorded start, so deliver must run before
        // isPlaying is checked.
        deliver(player);
        assertTrue(player.get().isPlaying());

        // The share item must be handled and must start a SEND intent directly, its text built
        // from the playing item's title and URL.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote Tone http://localhost:8765/files/remote_tone.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Hands the recorded starts of the player and the playlist manager to them, as the system would. */
    private void deliver(ServiceController<AudioService> player) {
        // Idling first lets posted work record its starts, and idling after each start lets that
        // start's work record more, until none are left. Starts for any other service are dropped.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // withIntent reuses the one player instance, so playback state carries over
                // between starts.
                player.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(Audio461351_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio461351_PlaylistManager.class, intent).create().startCommand(0, 1);
            }
        }
    }
}

/*
 * Checks how Playlist's next and previous pick the new index from repeatMode, shuffleMode and
 * shuffleOrder. When there is nowhere to go they return -1 and leave the current index alone. Also
 * checks that an AudioItem comes back equal from a Parcel.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The order rules of next and previous, and an item's trip through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist list(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"file", "file", "file"});
        return builder.build();
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist playlist = list(Playlist.RepeatMode.OFF);
        assertEquals(0, playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With OFF, next from the last index 2 returns -1 and the index stays 2, while previous
        // still steps back to 1.
        assertEquals(-1, playlist.next(Playlist.ChangeReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(1, playlist.previous());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplaysOnlyCompletedTrack() {
        Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next takes 2 to 0, and previous takes 0 back to 2.
        assertEquals(0, playlist.next(Playlist.ChangeReason.TRACK_COMPLETED));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 only when the track completed; a manual next from 1 still
        // moves on to 2.
        assertEquals(2, playlist.next(Playlist.ChangeReason.TRACK_COMPLETED));
        playlist.setCurrentIndex(1);
        assertEquals(2, playlist.next(Playlist.ChangeReason.MANUAL));
    }

    @Test
    public void shuffleFollowsShuffleOrder() {
        Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Navigation walks positions in shuffleOrder, not indexes. Track 0 sits at position 1, so
        // next gives position 2 (track 1), then wraps to position 0 (track 2), and previous wraps
        // back to track 1. With OFF, previous steps through positions 1 and 0, giving 0 and then
        // 2, and returns -1 at position 0.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(0);
        assertEquals(1, playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(2, playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(0, playlist.previous());
        assertEquals(2, playlist.previous());
        assertEquals(-1, playlist.previous());

        playlist.shuffleOrder = null;
        // With no order and index -1, next builds a new three-entry order, and three steps land on
        // its last entry.
        playlist.setCurrentIndex(-1);
        playlist.next(Playlist.ChangeReason.MANUAL);
        playlist.next(Playlist.ChangeReason.MANUAL);
        playlist.next(Playlist.ChangeReason.MANUAL);
        assertEquals(3, playlist.shuffleOrder.size());
        assertEquals(playlist.shuffleOrder.get(2).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void itemSurvivesParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/stream", "Live", "desc", AudioItem.Type.LIVE_STREAM);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed because writing left the position at the end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertEquals(Arrays.asList("Album", "Artist", "2024"), Arrays.asList(copy.album, copy.artist, copy.year));
    }
}

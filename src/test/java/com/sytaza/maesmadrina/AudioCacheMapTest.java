/*
 * Tests AudioCacheMap on its own, under Robolectric: status reporting and item copies, choice of
 * file names, merging another map, and a save and load round trip through data streams. The events
 * list is shared by the status listener and by the deletion callback given to the constructor, so
 * each test checks the exact order and number of notifications. JUnit builds a new instance for
 * every test, so each test starts with an empty map and an empty events list.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the cache map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Tests compare this list with exact lists, so any extra or missing callback makes a test
     * fail.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The deletion callback records the key, the bare file name and the flag it was given. Maps
     * built with null here, such as other and loaded, report nothing.
     */
    private final AudioCacheMap map = new AudioCacheMap(
            (key, path, deleted) -> events.add("deleted " + key + " " + new File(path).getName() + " " + deleted));

    @Test
    public void onlyRealStatusChangesAreReportedAndItemsAreSnapshots() {
        map.statusListener = (key, status) -> events.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Setting the same status again must not report again: only two entries are expected after
        // three calls.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), events);
        // getItem hands back a copy: the change to ERROR below leaves item.status at DOWNLOADING.
        CacheItem item = map.getItem("a");
        map.setStatus("a", CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        // A null key is ignored and creates no entry.
        map.setStatus(null, CacheItem.Status.ERROR);
        assertFalse(map.contains(null));
        // Asking for an unknown key yields an item with status NONE but adds no entry, as the
        // check on "b" below shows. A key with no file name gives an empty path.
        assertEquals(CacheItem.Status.NONE, map.getItem("b").status);
        assertEquals("", map.getFilePath("a"));
        assertFalse(map.contains("b"));
    }

    @Test
    public void fileNamesAvoidOtherEntriesAndFilesAndAReplacedFileIsRemoved() throws Exception {
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // The name is taken from the last path segment, without the query and the fragment, and
        // the space becomes an underscore.
        assertEquals("my_song.mp3", map.createFileName("http://host/a/my song.mp3?x=1#t"));
        map.setFileName("a", map.createFileName("http://host/t.mp3"));
        assertEquals("t.mp3", map.getItem("a").fileName);
        // A name that another entry already holds gets a suffix: t.mp3 belongs to "a", so t-1.mp3
        // is chosen; once a file named t-1.mp3 exists on disk, the choice moves on to t-2.mp3.
        assertEquals("t-1.mp3", map.createFileName("http://other/t.mp3"));
        assertTrue(new File(dir, "t-1.mp3").createNewFile());
        assertEquals("t-2.mp3", map.createFileName("http://other/t.mp3"));
        // The entry has a name but no file and is not marked as downloaded, so it is not cached.
        assertFalse(map.isCached("a"));
        assertTrue(new File(map.getFilePath("a")).createNewFile());
        map.setDownloaded("a", true);
        assertTrue(map.isCached("a"));
        // The URL that first gave "a" its name also gets t-2.mp3, because t.mp3 is now in use.
        assertEquals("t-2.mp3", map.createFileName("http://host/t.mp3"));
        // Renaming a downloaded entry deletes its old file, reports it once with the flag true,
        // and the entry is no longer cached.
        map.setFileName("a", "t-2.mp3");
        assertFalse(new File(dir, "t.mp3").exists());
        assertFalse(map.isCached("a"));
        assertEquals(Arrays.asList("deleted a t.mp3 true"), events);
    }

    @Test
    public void mergeLetsTheOtherMapWinWithoutLosingADownloadedFile() throws Exception {
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String key : new String[]{"a", "b"}) {
            map.setFileName(key, key + ".mp3");
            map.setDownloaded(key, true);
            assertTrue(new File(dir, key + ".mp3").createNewFile());
        }
        map.setStatus("c", CacheItem.Status.ERROR);
        // The other map has no callback, so only deletions made in this map are recorded.
        AudioCacheMap other = new AudioCacheMap(null);
        // Other has no file for "a", yet "a" stays cached after the merge.
        other.setStatus("a", CacheItem.Status.STOPPED);
        // The name for "b" differs, so the other map's name wins and the old b.mp3 is deleted,
        // which gives the single recorded event.
        other.setFileName("b", "b2.mp3");
        other.setDownloaded("b", true);
        other.setStatus("c", CacheItem.Status.READY);
        // "d" exists only in the other map and is added with its position of 7.
        other.setProgress("d", 7);
        map.merge(other);
        assertTrue(map.isCached("a"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("a"));
        assertEquals("b2.mp3", map.getItem("b").fileName);
        assertFalse(new File(dir, "b.mp3").exists());
        assertEquals(CacheItem.Status.READY, map.getStatus("c"));
        assertEquals(7, map.getItem("d").position);
        assertEquals(Arrays.asList("deleted b b.mp3 true"), events);
    }

    @Test
    public void aDownloadCutShortBySavingIsQueuedWhenLoaded() throws Exception {
        // "a" is mid-download when the map is written; once read back it is QUEUED again and keeps
        // its position and path.
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        map.setFileName("a", "a.mp3");
        map.setProgress("a", 1200);
        map.setFileName("b", "b.mp3");
        map.setDownloaded("b", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeTo and readFrom must use the same format: the bytes go through an in-memory buffer
        // and are read back into a new map.
        map.writeTo(new DataOutputStream(bytes));
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("a"));
        assertEquals(1200, loaded.getItem("a").position);
        assertEquals(map.getFilePath("a"), loaded.getFilePath("a"));
        // The downloaded state of "b" survives the round trip.
        assertTrue(loaded.isCached("b"));
    }
}

/*
 * Drives the track info lookup of Audio461351 from a context item through its progress dialog to a
 * result dialog or a failure toast, and unit-tests the parsers the lookup uses. setUp binds
 * hand-built AudioService and AudioCacheService instances and waits for the list to fill.
 * waitUntil is the one pump every test relies on: it runs playlist manager starts, gives
 * background threads time and idles the main looper. The byte-level tests feed TrackInfo.parse
 * ID3v2 and ID3v1 tags assembled by frame, id3v2, syncsafe and id3v1. The last test covers
 * StreamInfo.parse and HtmlRequest's error codes.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Track info (context group 6 → dialog 3 → lookup → dialog 2) and the tag and page rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio461351> controller;
    /**
     * Set only by servePage; tearDown stops it so its port is freed between tests.
     */
    private HttpServer pageServer;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        bind(new Intent("com.example.audioapp.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
        bind(new Intent(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get());
        controller = Robolectric.buildActivity(Audio461351.class).setup();
        // At least four rows are needed because the tests open rows 0, 2 and 3.
        waitUntil(() -> controller.get().recyclerView.getAdapter() != null
                && controller.get().recyclerView.getAdapter().getItemCount() >= 4);
    }

    @After
    public void tearDown() {
        if (pageServer != null) {
            pageServer.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndKeepsThemOverRotation() throws Exception {
        Dialog dialog = info(0);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Dawn Quartet", text(dialog, R.id.artist_text));
        assertEquals("Daybreak Studies", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // recreate rebuilds the activity as a configuration change does, and the test expects the
        // tags found before it to show again.
        controller.recreate();
        // The system recreates a managed dialog after a restart as showDialog does; Robolectric
        // leaves that part out.
        controller.get().showDialog(2);
        assertEquals("Dawn Quartet", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void remoteTrackShowsTheTagsAtTheStartOfItsUrl() throws Exception {
        Dialog dialog = info(2);
        assertEquals("Harbour Signals", text(dialog, R.id.artist_text));
        assertEquals("Distant Shores", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // Holding one connection open on the stream and reading from it makes the stub server
        // count one listener on its status page.
        InputStream listener = new URL("http://localhost:8765/stream").openStream();
        listener.read(new byte[1000]);
        String shoutcast = text(info(3), R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.startsWith("Status: online\nListeners: 1 (1 unique)\n"));
        assertTrue(shoutcast, shoutcast.endsWith("\nMax listeners: 32\nBitrate: 32 kbps"));
        assertEquals("Live Radio\n\nTwilight Loop", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        listener.close();
        // After closing, the test waits until the stub's status page, whose first field is the
        // current listener count, reports 0, and only then looks up again.
        waitUntil(() -> get("http://localhost:8765/7.html").startsWith("<html><body>0,"));
        // Robolectric prepares a managed dialog only when it creates it; a device does on every show.
        controller.get().removeDialog(2);
        shoutcast = text(info(3), R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.contains("Listeners: 0 (0 unique)"));
    }

    @Test
    public void streamWithoutStatusPageShowsTheItemAloneAndIsNotFetchedAgain() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // The page server has no stream, so the lookup asks it for /7.html, which answers with
        // plain HTML that is not a status page.
        String url = servePage(fetches, null) + "/stream";
        Dialog dialog = lookUp(url);
        assertEquals("Station", text(dialog, R.id.title_text));
        assertEquals("About the station", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        controller.get().removeDialog(2);
        assertEquals("About the station", text(lookUp(url), R.id.description_text));
        // The second lookup for the same URL must not request the page again, so the count stays
        // at 1, and no failure toast appears.
        assertEquals(1, fetches.get());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void streamWithItsServerDownShowsTheToast() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the lookup's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        startLookUp(AudioItem.Type.LIVE_STREAM, "http://localhost:" + port + "/stream");
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The gate holds back the page server's reply, so the lookup is still running when its
        // progress dialog is cancelled.
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger fetches = new AtomicInteger();
        Audio461351 activity = controller.get();
        startLookUp(AudioItem.Type.LIVE_STREAM, servePage(fetches, gate) + "/stream");
        waitUntil(() -> fetches.get() == 1);
        // The task is taken before the cancel because the activity clears infoTask, as the later
        // null check shows.
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        gate.countDown();
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        // The progress dialog is still the latest one: a cancelled lookup opens no result dialog
        // and shows no toast.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void id3v2FramesInEachVersionAndEncodingWinOverId3v1() {
        byte[] v1 = id3v1("One", "Old album", "1999");
        // ID3v2.3 frames in three encodings: TPE1 in UTF-16 with a byte order mark (encoding 1),
        // TALB in ISO-8859-1 (encoding 0), and TYER with a trailing NUL that must not reach the
        // year. All three win over the ID3v1 tag's values.
        TrackInfo info = TrackInfo.parse(id3v2(3, frame(3, "TPE1", 1, "\ufeffZoë", StandardCharsets.UTF_16LE),
                frame(3, "TALB", 0, "Café", StandardCharsets.ISO_8859_1), frame(3, "TYER", 0, "2001\0", null)),
                v1);
        assertInfo("Zoë|Café|2001", info);
        // Each frame's size counts the encoding byte, so 200 characters give 201, written as 1 and
        // 73 in syncsafe form against 0 and 201 as a plain size.
        String longAlbum = new String(new char[200]).replace('\0', 'a');
        // 201 bytes: a syncsafe size differs from a plain one.
        info = TrackInfo.parse(id3v2(4, frame(4, "TALB", 3, longAlbum, null),
                frame(4, "TPE1", 2, "Ægir", StandardCharsets.UTF_16BE), frame(4, "TDRC", 3, "2020-05-01", null)), v1);
        assertInfo("Ægir|" + longAlbum + "|2020", info);
        // ID3v2.2 uses three-character frame ids and three-byte sizes; with no album, no year and
        // no ID3v1 tag, those parts come out empty.
        assertInfo("Bø||", TrackInfo.parse(id3v2(2, frame(2, "TP1", 0, "Bø", StandardCharsets.ISO_8859_1)), null));
    }

    @Test
    public void id3v1IsTheFallbackWithoutUsableId3v2() throws Exception {
        byte[] v1 = id3v1("Band  ", "Album", "1987");
        // A title-only ID3v2 tag has none of the three fields, and three stray bytes are no tag at
        // all, so both fall back to ID3v1.
        byte[] v2 = id3v2(3, frame(3, "TIT2", 0, "Only a title", null));
        assertInfo("Band|Album|1987", TrackInfo.parse(v2, v1));
        assertInfo("Band|Album|1987", TrackInfo.parse(new byte[]{1, 2, 3}, v1));
        // Without the ID3 or TAG marker neither array is a tag, and parse returns null.
        assertNull(TrackInfo.parse(new byte[10], new byte[128]));
        // An asset inside a larger file: 100 bytes before it, 50 after it.
        File file = File.createTempFile("asset", ".bin");
        file.deleteOnExit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[100]);
        bytes.writeBytes(v2);
        bytes.writeBytes(v1);
        bytes.writeBytes(id3v1("Outside", "", ""));
        // Cutting 78 bytes keeps 50 of the Outside tag's 128 at the file's end. The descriptor
        // starts at offset 100 and spans the ID3v2 tag plus 128 bytes, so the task must read the
        // ID3v1 tag at the end of the asset's range, not at the end of the file.
        Files.write(file.toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() - 78));
        assertInfo("Band|Album|1987", new AssetTagTask(null).doInBackground(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, v2.length + 128)));
    }

    @Test
    public void statusPageFormAndFailures() {
        // The fields map in order to current listeners, status, peak, maximum, unique listeners
        // and bitrate. Everything after the sixth comma is the song title, commas included, and
        // surrounding spaces are dropped.
        StreamInfo info = StreamInfo.parse(" 3,1,9,32,2,128,Song, with commas ");
        assertEquals("3 1 9 32 2 128 Song, with commas", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
        assertNull(StreamInfo.parse("3,1,9,32,2,128"));
        assertNull(StreamInfo.parse("Welcome,to,the,station,of,the,night"));
        // An audio file has a body that is not HTML, and a missing page returns its HTTP status;
        // both give a null body.
        HtmlRequest audio = new HtmlRequest("http://localhost:8765/files/remote_tone.mp3");
        assertNull(audio.getBody());
        assertEquals(HtmlRequest.NOT_HTML, audio.errorCode);
        HtmlRequest missing = new HtmlRequest("http://localhost:8765/no_such_page");
        assertNull(missing.getBody());
        assertEquals(404, missing.errorCode);
    }

    /** Plays the system's part for the services the activity binds. */
    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    private Dialog info(int row) throws Exception {
        controller.get().onContextItemSelected(contextItem(row));
        return awaitInfo();
    }

    /** What the context item does for a track at this URL. */
    private void startLookUp(AudioItem.Type type, String url) {
        controller.get().trackInfoItem = new AudioItem(url, "Station", "About the station", type);
        controller.get().showDialog(3);
    }

    private Dialog lookUp(String url) throws Exception {
        startLookUp(AudioItem.Type.LIVE_STREAM, url);
        return awaitInfo();
    }

    private Dialog awaitInfo() throws Exception {
        // Ready means the latest dialog is showing and is no longer the progress dialog.
        BooleanSupplier shown = () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
                .isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitUntil(shown);
        assertTrue(shown.getAsBoolean());
        return ShadowDialog.getLatestDialog();
    }

    private static RoboMenuItem contextItem(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        return item;
    }

    /** Serves a page that is no status page on /7.html, after the gate opens if there is one. */
    private String servePage(AtomicInteger fetches, CountDownLatch gate) throws Exception {
        pageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pageServer.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            try {
                if (gate != null) {
                    // The reply blocks on the server's thread until the gate opens; an interrupt
                    // ends the wait and restores the flag.
                    gate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body>Welcome to the station</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pageServer.start();
        return "http://localhost:" + pageServer.getAddress().getPort();
    }

    /**
     * Runs the playlist manager for the intents it was sent, the lookup threads and the main
     * looper until done, or for 10 seconds at most.
     */
    private void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // Each round drains every recorded service start; only the playlist manager's starts
            // are run, and the rest are dropped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(Audio461351_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio461351_PlaylistManager.class, intent).create().startCommand(0, 1);
                }
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static void assertInfo(String expected, TrackInfo info) {
        assertEquals(expected, info.artist + "|" + info.album + "|" + info.year);
    }

    private static byte[] frame(int version, String id, int encoding, String text, Charset charset) {
        byte[] body = text.getBytes(charset != null ? charset : StandardCharsets.UTF_8);
        int size = body.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        // Header forms by version: 2.2 has a three-byte size and no flags; 2.3 has a four-byte
        // plain size with only its two low bytes filled, then two flag bytes; 2.4 has a syncsafe
        // size, then two flag bytes.
        if (version == 2) {
            out.writeBytes(new byte[]{(byte) (size >> 16), (byte) (size >> 8), (byte) size});
        } else {
            out.writeBytes(version == 4 ? syncsafe(size) : new byte[]{0, 0, (byte) (size >> 8), (byte) size});
            out.writeBytes(new byte[2]);
        }
        out.write(encoding);
        out.writeBytes(body);
        return out.toByteArray();
    }

    private static byte[] id3v2(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.writeBytes(frame);
        }
        // Twenty bytes of padding follow the frames and count in the tag size; the 500 bytes
        // appended after the tag lie outside it.
        body.writeBytes(new byte[20]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', (byte) version, 0, 0});
        out.writeBytes(syncsafe(body.size()));
        out.writeBytes(body.toByteArray());
        out.writeBytes(new byte[500]);
        return out.toByteArray();
    }

    private static byte[] syncsafe(int size) {
        // Seven bits per byte, high byte first, so no byte has its top bit set: 201 becomes 0, 0,
        // 1, 73.
        return new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f),
                (byte) (size & 0x7f)};
    }

    private static byte[] id3v1(String artist, String album, String year) {
        // A 128-byte ID3v1 tag: TAG at 0, the title left zeroed, artist at 33, album at 63 and
        // year at 93. Lengths are counted in characters, which equals bytes only for the
        // single-byte text the tests pass.
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        System.arraycopy(artist.getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, artist.length());
        System.arraycopy(album.getBytes(StandardCharsets.ISO_8859_1), 0, tag, 63, album.length());
        System.arraycopy(year.getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, year.length());
        return tag;
    }
}

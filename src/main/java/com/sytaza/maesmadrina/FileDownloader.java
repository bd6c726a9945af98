/*
 * Runs download requests one at a time on the IntentService worker, while CANCEL intents are
 * recorded from the main thread into cancelTimes. The worker checks that map before it starts a
 * request and after every read. A request ends in one of DOWNLOADED, CANCELLED or ERROR.
 * DOWNLOADING and then PROGRESS broadcasts come first only once the target check has passed. All
 * broadcasts go through LocalBroadcastManager, so only receivers inside this app see them.
 */
package com.sytaza.maesmadrina;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other. Each broadcast carries
 * the extras of the request it answers (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). The file is written next to TO_PATH with ".part" added and renamed when
 * complete, so TO_PATH never holds part of a file.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.example.audioapp.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.example.audioapp.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.example.audioapp.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.example.audioapp.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.audioapp.FileDownloader.broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER = "com.example.audioapp.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_TIMESTAMP = "com.example.audioapp.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.example.audioapp.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.audioapp.extra.TOTAL_BYTES";

    /**
     * Time between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * When each URI was last cancelled. A CANCEL stops the downloads of its URI requested at or
     * before its TIMESTAMP, running or still queued; later requests are not touched.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, because the worker may be busy with the very
     * download it stops. It is still queued, so the service stops only after its last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without TIMESTAMP uses the current time, so it covers every request of that URI
        // made before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // A later CANCEL of the same URI replaces the earlier time. ConcurrentHashMap lets
                // the worker read the map while this thread writes to it.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A request without TIMESTAMP gets 0, so any recorded cancel of its URI stops it: a cancel
        // at 5000 gives 5000 >= 0.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Without OVERWRITE, an existing target ends the request with ERROR before DOWNLOADING is
        // sent.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcastError(intent, getString(R.string.download_error_file_exists, target.getName()));
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A MalformedURLException is an IOException, so a bad URI ends in the catch below with
            // ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success. Any other code ends in ERROR before the .part file is
            // created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String mimeType = getMimeType(connection.getContentType());
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The type is compared without parameters and in lower case, so "Audio/MPEG; x=1"
            // matches an entry "audio/mpeg"; entries must be lower case to match.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_error_mime_type, mimeType));
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Starting at 0 means the first chunk always sends PROGRESS, because
                // elapsedRealtime is never below 0.
                long nextProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after the read and before the write, so the chunk just read is
                    // dropped when a cancel arrives.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Chunks at 1000, 1200 and 1600 ms: the first sends and sets nextProgress to
                    // 1500, the second is skipped, and the third sends.
                    long now = SystemClock.elapsedRealtime();
                    if (now >= nextProgress) {
                        broadcastProgress(intent, done, total);
                        nextProgress = now + PROGRESS_INTERVAL;
                    }
                }
            } finally {
                // Both streams are closed on every path, including an IOException from read or
                // write, before the .part is renamed or deleted.
                out.close();
                in.close();
            }
            if (cancelled) {
                // Only the .part is removed; a target that already existed under OVERWRITE is left
                // as it was.
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // A failed rename throws, so the catch below deletes the .part and sends ERROR.
            if (!part.renameTo(target)) {
                throw new IOException(target.getPath());
            }
            broadcast(BROADCAST_DOWNLOADED, intent);
        } catch (IOException e) {
            // Reached for I/O failures before or during the transfer; deleting a .part that was
            // never created just returns false.
            part.delete();
            broadcastError(intent, getString(R.string.download_error_io, e.toString()));
        } finally {
            if (connection != null) {
                // Being in finally, this also closes the connection after the early returns for a
                // bad code or MIME type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        // A null URI is never cancelled. Equal times count as cancelled, so a CANCEL with the same
        // TIMESTAMP as a request stops it.
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; no type gives "".
     */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        // Locale.US keeps lower-casing independent of the device language, so an "I" never becomes
        // a dotless i.
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * A broadcast of action answering request, with the request's extras.
     */
    static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras adds all of the request's extras, so a receiver can tell which request a
        // broadcast answers from FROM_URI, TO_PATH or TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

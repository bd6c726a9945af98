/*
 * doInBackground opens the URL, reads exactly 10 header bytes, asks TrackInfo.id3v2Length how long
 * the tag is, reads the rest into one array and hands that to TrackInfo.parse with no tail.
 * onPostExecute passes the result, null included, to the listener on the main thread.
 */
package com.sytaza.maesmadrina;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tag from the first bytes of a track's URL; the rest of the file is not
 * fetched, so an ID3v1 tag at its end is not read.
 */
final class UrlTagTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    UrlTagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                byte[] header = new byte[10];
                // readFully throws EOFException, an IOException, when the body is shorter than 10
                // bytes, so a tiny response ends in null.
                in.readFully(header);
                int tagLength = TrackInfo.id3v2Length(header);
                if (tagLength == 0) {
                    return null;
                }
                byte[] tag = new byte[tagLength];
                // The header is copied in so the array starts with the tag header parse checks;
                // only the remaining tagLength - 10 bytes are read.
                System.arraycopy(header, 0, tag, 0, header.length);
                in.readFully(tag, header.length, tagLength - header.length);
                return TrackInfo.parse(tag, null);
            }
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, the early return for a file without a tag included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}

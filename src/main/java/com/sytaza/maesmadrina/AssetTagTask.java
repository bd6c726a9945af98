/*
 * Background task that reads an asset's ID3 tags without loading the whole asset. It reads the
 * 10-byte ID3v2 header and extends that read to the tag length that TrackInfo.id3v2Length reports.
 * It then skips to the last 128 bytes for ID3v1 and hands both buffers to TrackInfo.parse. The
 * result, or null after an I/O error, goes to the listener in onPostExecute.
 */
package com.sytaza.maesmadrina;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the ID3 tags of an asset through its AssetFileDescriptor: the ID3v2 tag at its start and
 * the ID3v1 tag in its last 128 bytes. The descriptor is closed when done.
 */
final class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetTagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        // The stream covers the asset alone, even when it sits inside a larger file.
        try (DataInputStream in = new DataInputStream(asset.createInputStream())) {
            long length = asset.getLength();
            // An asset shorter than 10 bytes is read whole, so readFully does not run past its
            // end.
            byte[] head = new byte[(int) Math.min(10, length)];
            in.readFully(head);
            int tagLength = TrackInfo.id3v2Length(head);
            if (tagLength > head.length) {
                // The grown buffer keeps the 10 bytes already read and is capped at the asset
                // length. For example, a reported 4000-byte tag in a 3000-byte asset reads only
                // 3000 bytes.
                head = Arrays.copyOf(head, (int) Math.min(tagLength, length));
                in.readFully(head, 10, head.length - 10);
            }
            byte[] tail = null;
            // The tail is read only when 128 bytes lie beyond the head, so it never overlaps the
            // ID3v2 bytes. For example, length 5000 with a 1000-byte head skips 3872 bytes and
            // reads the last 128; otherwise tail stays null.
            if (length - head.length >= 128) {
                in.skipBytes((int) (length - head.length - 128));
                tail = new byte[128];
                in.readFully(tail);
            }
            return TrackInfo.parse(head, tail);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.listener.onTrackInfo(trackInfo);
    }
}

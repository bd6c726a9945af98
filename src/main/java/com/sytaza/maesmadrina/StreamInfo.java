/*
 * Holds one parsed Shoutcast status line: parse splits the body into six integer fields plus a
 * free-text title and returns null for anything malformed, while empty supplies one shared
 * all-zero instance with an empty title.
 */
package com.sytaza.maesmadrina;

/**
 * The status of a Shoutcast stream as its status page (/7.html) gives it: the page's body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Status 1 means the stream is online.
 */
final class StreamInfo {

    /**
     * Shared by every call to empty, which is what lets callers test for it with == instead of
     * comparing fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stream info"; callers compare it by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses the body text of a status page. The song title is everything after the sixth comma,
     * so it may hold commas itself. Returns null when the text is not in that form.
     */
    static StreamInfo parse(String body) {
        // The limit of 7 keeps commas in the title: "5,1,9,100,7,128,Artist, Song" gives a seventh
        // field "Artist, Song". The trim first drops leading and trailing whitespace, such as a
        // final newline, from the body.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each numeric field is trimmed so spaces around commas do not fail the parse; one
                // non-number, such as an empty field, makes the whole result null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }
}

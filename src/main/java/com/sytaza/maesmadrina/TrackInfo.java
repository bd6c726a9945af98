/*
 * Reads a few text frames from an ID3v2 tag, or from an ID3v1 tag at the file end, into an
 * immutable artist, album and year triple. Callers read the head first, use id3v2Length on its
 * first 10 bytes to learn how many bytes the whole tag needs, then pass those bytes and, if they
 * have them, the last 128 bytes to parse. parse prefers ID3v2 and falls back to ID3v1 only when
 * the v2 frames give nothing.
 */
package com.sytaza.maesmadrina;

import java.nio.charset.Charset;

/**
 * The artist, album and year of a file track, read from its ID3 tags: the ID3v2 text frames,
 * or the ID3v1 tag when the file has no ID3v2 tag with any of them.
 */
final class TrackInfo {

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    /**
     * Indexed by a text frame's encoding byte: 0 Latin-1, 1 UTF-16 with a byte order mark, 2
     * UTF-16BE, 3 UTF-8.
     */
    private static final Charset[] ENCODINGS = {LATIN_1, Charset.forName("UTF-16"),
            Charset.forName("UTF-16BE"), Charset.forName("UTF-8")};

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The length of the ID3v2 tag, its 10-byte header included, that the file starting with
     * these bytes holds; 0 when it starts with none.
     */
    static int id3v2Length(byte[] head) {
        // After the "ID3" magic, bytes 6 to 9 hold the tag size without its header: size bytes 00
        // 00 02 01 give 257, so 267 in all.
        if (head.length < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') {
            return 0;
        }
        return 10 + syncsafe(head, 6);
    }

    /**
     * Reads the tags from the first bytes of a file (its whole ID3v2 tag, if any) and its last 128
     * bytes (null when not read). Returns null when neither tag gives an artist, album or year.
     */
    static TrackInfo parse(byte[] head, byte[] tail) {
        // id3v2Length being above 0 proves the head has at least 10 bytes, so parseId3v2 can read
        // the version and the header.
        TrackInfo info = id3v2Length(head) > 0 ? parseId3v2(head) : null;
        return info != null ? info : parseId3v1(tail);
    }

    private static TrackInfo parseId3v2(byte[] tag) {
        int version = tag[3];
        // Version 2 has 3-character ids and 3-byte sizes; versions 3 and 4 have 4 and 4.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // Bounded by both the bytes given and the declared tag size, so a head shorter than the
        // tag stops the scan instead of reading past the array.
        int end = Math.min(tag.length, id3v2Length(tag));
        String artist = "";
        String album = "";
        String year = "";
        int pos = 10;
        // A zero byte where a frame id would start is padding after the last frame.
        while (pos + headerLength <= end && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, LATIN_1);
            // Frame sizes exclude the frame header; only version 4 stores them syncsafe.
            int size = version == 4 ? syncsafe(tag, pos + 4)
                    : version == 3 ? bigEndian(tag, pos + 4, 4) : bigEndian(tag, pos + 3, 3);
            int start = pos + headerLength;
            pos = start + size;
            // A size below 1, such as a 4-byte size with its top bit set read as negative, or a
            // frame running past the end, stops the scan; fields found before it are kept.
            if (size < 1 || pos > end) {
                break;
            }
            if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(tag, start, size);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(tag, start, size);
            } else if (id.equals("TYER") || id.equals("TYE")) {
                year = text(tag, start, size);
            } else if (id.equals("TDRC")) {
                // A recording time such as "2021-05-03": its year.
                year = text(tag, start, size);
                year = year.substring(0, Math.min(4, year.length()));
            }
        }
        // All three empty gives null, so parse goes on to the ID3v1 tag.
        return artist.length() + album.length() + year.length() > 0 ? new TrackInfo(artist, album, year) : null;
    }

    private static TrackInfo parseId3v1(byte[] tail) {
        if (tail == null || tail.length < 128) {
            return null;
        }
        // The tag is taken from the last 128 bytes of whatever tail is given, so a longer tail
        // also works.
        int tag = tail.length - 128;
        if (tail[tag] != 'T' || tail[tag + 1] != 'A' || tail[tag + 2] != 'G') {
            return null;
        }
        // After "TAG" the layout is fixed: a 30-byte title at 3, 30-byte artist at 33, 30-byte
        // album at 63, then a 4-byte year at 93.
        String artist = field(tail, tag + 33, 30);
        String album = field(tail, tag + 63, 30);
        String year = field(tail, tag + 93, 4);
        return artist.length() + album.length() + year.length() > 0 ? new TrackInfo(artist, album, year) : null;
    }

    /** A text frame: one encoding byte, then the text, up to the first terminator. */
    private static String text(byte[] tag, int start, int size) {
        int encoding = tag[start];
        // Bytes are signed, so an encoding byte of 128 or more reads as negative; both
        // out-of-range cases give an empty field.
        if (encoding < 0 || encoding >= ENCODINGS.length) {
            return "";
        }
        // size - 1 skips the encoding byte; the loop only calls this with size of at least 1, so
        // the length is never negative.
        String text = new String(tag, start + 1, size - 1, ENCODINGS[encoding]);
        // A UTF-16 terminator of two zero bytes decodes to one '\0' char, so one search serves
        // every encoding.
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    /** An ID3v1 field: Latin-1, padded with zeros or spaces. */
    private static String field(byte[] tag, int start, int length) {
        String text = new String(tag, start, length, LATIN_1);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /** Four bytes of 7 bits each. */
    private static int syncsafe(byte[] bytes, int pos) {
        // Each byte gives its low 7 bits, high byte first: 00 00 02 01 gives 2 << 7 | 1 = 257.
        return (bytes[pos] & 0x7f) << 21 | (bytes[pos + 1] & 0x7f) << 14 | (bytes[pos + 2] & 0x7f) << 7
                | bytes[pos + 3] & 0x7f;
    }

    private static int bigEndian(byte[] bytes, int pos, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Masking with 0xff keeps a byte above 127 from sign-extending into the higher bits.
            value = value << 8 | bytes[pos + i] & 0xff;
        }
        return value;
    }
}

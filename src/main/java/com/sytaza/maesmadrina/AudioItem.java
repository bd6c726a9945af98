/*
 * Describes one playlist track and how it is classified. isAsset, isDownloadable and
 * isShareableUrl decide from the URL alone how a track is played or offered. normalizeUrl and
 * isSameItem match tracks by URL, while equals and hashCode compare URL, title, description and
 * type. Items travel between components as Parcelables carrying all seven fields.
 */
package com.sytaza.maesmadrina;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (a name without a URL scheme, found in the playlist's
 * folder), a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, LIVE_STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads the type strings of the track_types arrays: "file", "live_stream", "playlist".
         * Anything else is a file.
         */
        static Type fromString(String name) {
            // Matching ignores case, so "LIVE_STREAM" and "Live_Stream" both give LIVE_STREAM;
            // null gives FILE.
            if ("live_stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return FILE;
        }
    }

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no track: empty URL and title, type FILE.
     */
    static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * True when the URL has no scheme, i.e. it names a file in the app's assets.
     */
    boolean isAsset() {
        return url != null && !url.contains("://");
    }

    /**
     * True for an http or https URL that is not a live stream.
     */
    boolean isDownloadable() {
        // A null type also counts as downloadable.
        return isShareableUrl() && type != Type.LIVE_STREAM;
    }

    boolean isShareableUrl() {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Trims the URL and drops a trailing slash, so "http://host/a.mp3/ " and "http://host/a.mp3"
     * compare equal. Null gives "".
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The same track: both null, or URLs equal after normalizeUrl, ignoring case.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls match; a null never matches an item.
            return a == b;
        }
        // Title, description and type are ignored, unlike in equals, so the same URL with another
        // title counts as the same track.
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Album, artist and year are left out, and hashCode uses the same four fields, so equal
        // items hash alike.
        return ObjectUtils.areEqual(url, other.url) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return 31 * result + (type != null ? type.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: title, url, description, album, artist,
        // year, type.
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written by name and a null type as a null string, so an absent type survives
        // the trip.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String url = in.readString();
            String description = in.readString();
            // The constructor takes the URL before the title, unlike the parcel order, so the
            // values are read into locals first.
            AudioItem item = new AudioItem(url, title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf needs the exact constant name that writeToParcel wrote; unlike fromString,
            // it does not fall back to FILE.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Immutable track value with public final fields. Both constructors default the tags to empty
 * strings and a null type to ASSET. A Parcel round trip writes the fields in a fixed order and the
 * type by its enum name. Identity checks come in two strengths, isSameTrack (type and uri) and
 * isSame (every field), and isWebUri backs both the download and the share checks.
 */
package com.obrator.supercarsoundboardfree;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name relative to the playlist's asset
 * folder; for a remote file or a live stream it is the http(s) URL. Items do not change once
 * built; they travel between components as Parcelables (for example to SetRingtoneService).
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named by the strings of the R.array.*_track_types arrays.
     */
    public enum TrackType {
        /** "asset": a sound bundled under the playlist's asset folder. */
        ASSET("asset"),
        /** "file": an audio file on a web server, played by URL and downloadable to the cache. */
        REMOTE_FILE("file"),
        /**
         * "stream": a live (Shoutcast-style) stream URL. The entry may also name a remote .m3u or
         * .pls playlist of streams, which the playlist manager's EXPAND resolves to the stream.
         */
        LIVE_STREAM("stream");

        /** The string used for this type in the track_types arrays. */
        public final String resourceName;

        TrackType(String resourceName) {
            this.resourceName = resourceName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track_types string to its type, ignoring case. Any other string counts as an
         * asset, the type every shipped entry has.
         */
        public static TrackType fromResourceName(String name) {
            // For example, "STREAM" matches LIVE_STREAM, while null never matches because
            // equalsIgnoreCase(null) is false, so it falls through to ASSET.
            for (TrackType type : values()) {
                if (type.resourceName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    /** Never null. */
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, "", "", "", type);
    }

    public AudioItem(String uri, String title, String description, String artist, String album,
                     String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        // Replacing null keeps type non-null, which writeToParcel relies on when it calls
        // type.name().
        this.type = (type != null) ? type : TrackType.ASSET;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf expects the enum constant name, such as "REMOTE_FILE", not the resource string
        // "file".
        type = TrackType.valueOf(in.readString());
    }

    /**
     * One shared item with an empty uri. It matches no real track, so callers use it to mean "no
     * track here is the playing one".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both hold the same values in every field.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The same reference passes here, and that includes two nulls.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.isSameTrack(b)
                && equal(a.title, b.title)
                && equal(a.description, b.description)
                && equal(a.artist, b.artist)
                && equal(a.album, b.album)
                && equal(a.year, b.year);
    }

    /**
     * True when other plays the same sound: same type and same uri. Titles and descriptions may
     * differ. A null other is never the same track.
     */
    public boolean isSameTrack(AudioItem other) {
        // The same uri under two types, for example as an asset and as a file, counts as two
        // different tracks.
        return other != null && type == other.type && equal(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the uri is a web address, so the cache can fetch it. Live streams have web
     * addresses too; callers that download also check type.isLiveStream().
     */
    public boolean isDownloadable() {
        return !isAsset() && isWebUri(uri);
    }

    /**
     * True when the uri means something outside the app, so it can go into a share text. An
     * asset's uri is only a file name inside the app's asset folder.
     */
    public boolean hasShareableUri() {
        return !isAsset() && isWebUri(uri);
    }

    static boolean isWebUri(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Writes the enum name, the form that the Parcel constructor reads back.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

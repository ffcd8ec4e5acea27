/*
 * Describes a playlist track and carries it between components as a Parcelable. The enum maps type
 * names to kinds, and the checks decide whether a track is read from assets, can be cached, or
 * counts as the same track as another.
 */
package com.ixlerel.dev28802.app918679;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed row.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the track_types arrays.
     */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or empty name is read as an asset file.
         */
        public static Type fromName(String name) {
            for (Type type : values()) {
                // Case is ignored and a null name matches nothing, so null also falls through to
                // ASSET.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasPublicUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return (type == Type.FILE) && hasPublicUri();
    }

    public boolean isSameAs(AudioItem other) {
        // Only type, uri and title decide identity; description, artist, album and year are
        // ignored, so a retagged copy still counts as the same track.
        return (other != null) && (type == other.type) && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same through ==, while a null against a track is not, whichever side
        // the null is on.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field for field. Type is
        // written as its name, so it must be non-null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

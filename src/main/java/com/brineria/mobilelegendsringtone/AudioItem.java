package com.brineria.mobilelegendsringtone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: where it is (an asset name or a URL), what it is called, and what kind
 * of track it is.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track the screens' track_types arrays name. */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        PLAYLIST("playlist");

        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type an array entry names; anything unknown is an asset. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Case and surrounding spaces are ignored, and null reads as "": " Remote " gives
                // REMOTE, "video" gives ASSET.
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Its null uri means isSameAs is false for it, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** One shared item that stands for "no item"; it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A sound file on a server, which the download cache can fetch. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the item lives at a URL, which sharing passes on. */
    public boolean isRemote() {
        // Both the kind and an http or https uri are needed: a REMOTE item with an asset name is
        // not remote.
        return (type == TrackType.REMOTE || type == TrackType.LIVE)
                && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same locator and kind; the empty item and items without a locator match nothing. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null or has no uri, even if b is the same object.
        return a != null && a.isSameAs(b);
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // type must not be null here.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Fields must be read in the order writeToParcel writes them.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            // Parsed by constant name, not by typeName.
            item.type = TrackType.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.telsara.music.ladyzamar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a file at a URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; only a live stream has no end and can't be stored. */
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source that a track type from the track arrays names. */
        static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            // Any other type, null included, is a URL track.
            return "live".equals(type) ? LIVE : URL;
        }
    }

    /**
     * Shared by every caller of emptyItem. Its fields are public, so changing one changes it for
     * all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem emptyItem() {
        return EMPTY;
    }

    /** The key that tells two tracks' URLs apart, whatever white space surrounds them. */
    public static String toKey(String url) {
        return url == null ? "" : url.trim();
    }

    /** Both null, or the same track. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean hasUrl() {
        // An asset's url is a path in the playlist's folder, so it never counts as a URL.
        return source != Source.ASSET && url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only a track fetched over HTTP can be downloaded into the cache. */
    public boolean isCacheable() {
        // Live streams with an HTTP URL pass this test too.
        return hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equality also needs the same source and title, while hashCode uses only the URL key.
        // Equal items therefore still share a hash.
        return source == other.source && toKey(url).equals(toKey(other.url))
                && (title == null ? other.title == null : title.equals(other.title));
    }

    @Override
    public int hashCode() {
        return toKey(url).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // createFromParcel reads the fields back in this same order. The source goes as its enum
        // name.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The source is read last, so the constructor gets null and the source is set
            // afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

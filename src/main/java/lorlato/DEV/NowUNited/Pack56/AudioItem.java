/*
 * A playlist track that can be passed between components as a Parcelable. Builder sets the path,
 * title, description and type, with ASSET as the default type. Album, artist, year and duration
 * are filled in later and are carried in the parcel too. Two items are the same track when their
 * type and path match; equals also compares title and description. The hash uses only the path, so
 * equal items hash alike.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A track of a playlist: a file bundled in the assets, a file at a URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET,
        URL,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * NONE has every field null or zero except its ASSET type.
     */
    private static final AudioItem NONE = new Builder().build();

    public String path;
    public String title;
    public String description;
    public TrackType trackType;
    public String album;
    public String artist;
    public String year;
    public long duration;

    public static class Builder {
        public String path;
        public String title;
        public String description;
        public TrackType trackType = TrackType.ASSET;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.path = path;
            item.title = title;
            item.description = description;
            item.trackType = trackType;
            return item;
        }
    }

    public static AudioItem none() {
        return NONE;
    }

    /**
     * Null on either side gives false, even when both are null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.trackType == b.trackType && Objects.equals(a.path, b.path);
    }

    // The last part of a path or URL
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string comes back; "a/b.mp3" gives
        // "b.mp3".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    // A file at a URL can be downloaded into the cache
    public boolean isCacheable() {
        return trackType == TrackType.URL;
    }

    // The link of a file at a URL is shared with its title
    public boolean showsPath() {
        return trackType == TrackType.URL;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return isSameTrack(this, item) && Objects.equals(title, item.title) && Objects.equals(description, item.description);
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order, and createFromParcel reads them back in that same
        // order; the type is written as its enum name.
        out.writeString(path);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeLong(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.path = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            // valueOf expects the enum name that writeToParcel wrote for the type.
            item.trackType = TrackType.valueOf(in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.duration = in.readLong();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

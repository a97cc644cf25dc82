/*
 * Parcelable record of one track or playlist entry: title, optional album, artist and year, URI,
 * description and type. Helpers classify the URI as a web URL or a packaged asset and compare
 * items by URI without query or case. The parcel layout writes every field in a fixed order that
 * the creator reads back.
 */
package com.cyviria.spanishmo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AudioItem implements Parcelable
{
    public enum Type
    {
        AUDIO, PLAYLIST, STREAM;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    /**
     * Shared blank item returned by none() in place of null.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem none()
    {
        return NONE;
    }

    public boolean hasWebUrl()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Downloadable means exactly having an http or https URI.
     */
    public boolean isDownloadable()
    {
        return hasWebUrl();
    }

    public boolean isAsset()
    {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public static String stripQueryString(String uri)
    {
        int index = uri.indexOf('?');
        return index >= 0 ? uri.substring(0, index) : uri;
    }

    public static boolean isSame(AudioItem first, AudioItem second)
    {
        return first != null && second != null && first.uri != null && second.uri != null
                && stripQueryString(first.uri).equalsIgnoreCase(stripQueryString(second.uri));
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AudioItem))
        {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return Objects.equals(title, item.title) && Objects.equals(album, item.album)
                && Objects.equals(artist, item.artist) && Objects.equals(year, item.year)
                && Objects.equals(uri, item.uri) && Objects.equals(description, item.description)
                && type == item.type;
    }

    @Override
    public int hashCode()
    {
        // Hashes only title and uri, both of which equals also checks, so equal items always hash
        // alike.
        return Objects.hash(title, uri);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must stay in step with createFromParcel, which reads the fields back in
        // the same sequence.
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel source)
        {
            // The title is read first into the constructor; the remaining fields follow in write
            // order, and type is rebuilt from its name.
            AudioItem item = new AudioItem(source.readString(), null, null, null);
            item.album = source.readString();
            item.artist = source.readString();
            item.year = source.readString();
            item.uri = source.readString();
            item.description = source.readString();
            item.type = Type.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}

/*
 * Carries a streamable URL with its checksum, content type, length and leading bytes as a
 * PlayableMedia that can also travel through an Android Parcel. Only getEndpoint draws on the
 * stored data; the other PlayableMedia getters return null or 0.
 */
package com.lorvato.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvato.helpers.PlayableMedia;

public class TrackStreamableURL implements PlayableMedia {
    public String url;
    public String sha1;
    public String content_type;
    /**
     * Stored as an int, so it cannot hold sizes above Integer.MAX_VALUE bytes.
     */
    public int content_length;
    public String head_bytes;

    public TrackStreamableURL() {}

    @Override
    public Uri getEndpoint() {
        // A null url yields null instead of a Uri.
        if(url == null) {return null;}
        return Uri.parse(this.url);
    }

    @Override
    public Uri getLicenseUrl() {
        return null;
    }

    @Override
    public String getLicenseData() {
        return null;
    }

    @Override
    public String getLicenseAuthToken() {
        return null;
    }

    @Override
    public String getManifestUrl() {
        return null;
    }

    @Override
    public int getResolution() {
        return 0;
    }

    @Override
    public String getTrackId() {
        return null;
    }
    @Override
    public String getCustomDataJson() {
        return null;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The int is written between the strings, so the Parcel constructor must call readInt at that
     * same position; any mismatch in order or type corrupts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.sha1);
        dest.writeString(this.content_type);
        dest.writeInt(this.content_length);
        dest.writeString(this.head_bytes);

    }


    protected TrackStreamableURL(Parcel in) {
        this.url = in.readString();
        this.sha1 = in.readString();
        this.content_type = in.readString();
            this.content_length = in.readInt();
        this.head_bytes = in.readString();

    }

    public static final Parcelable.Creator<TrackStreamableURL> CREATOR = new Parcelable.Creator<TrackStreamableURL>() {
        @Override
        public TrackStreamableURL createFromParcel(Parcel source) {
            return new TrackStreamableURL(source);
        }

        @Override
        public TrackStreamableURL[] newArray(int size) {
            return new TrackStreamableURL[size];
        }
    };
}

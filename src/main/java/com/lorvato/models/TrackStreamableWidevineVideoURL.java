/*
 * Carries a stream URL, its license URL and a bearer token between Android components as a Parcel.
 * The only constructor reads from a Parcel, so instances are produced through CREATOR. Fields are
 * read in the same order that writeToParcel writes them.
 */
package com.lorvato.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackStreamableWidevineVideoURL implements Parcelable {
    public String url;
    public String license_url;
    public String bearer_token;

    protected TrackStreamableWidevineVideoURL(Parcel in) {
        url = in.readString();
        license_url = in.readString();
        bearer_token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this write order in step with the reads in the Parcel constructor.
        dest.writeString(url);
        dest.writeString(license_url);
        dest.writeString(bearer_token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackStreamableWidevineVideoURL> CREATOR = new Creator<TrackStreamableWidevineVideoURL>() {
        @Override
        public TrackStreamableWidevineVideoURL createFromParcel(Parcel in) {
            return new TrackStreamableWidevineVideoURL(in);
        }

        @Override
        public TrackStreamableWidevineVideoURL[] newArray(int size) {
            return new TrackStreamableWidevineVideoURL[size];
        }
    };
}

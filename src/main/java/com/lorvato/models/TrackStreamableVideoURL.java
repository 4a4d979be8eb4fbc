/*
 * Holds the addresses and license details needed to play one track's video stream, and hands them
 * out through the PlayableMedia getters, adjusting some values on the way out. The endpoint is
 * rewritten to a DASH high-quality path, and the license token gets a bearer prefix when it lacks
 * one. isLocal tells a stored file from a web address. The object travels between Android
 * components as a Parcel, written and read field by field in one fixed order.
 */
package com.lorvato.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvato.helpers.PlayableMedia;

public class TrackStreamableVideoURL implements PlayableMedia {
    public String endpoint_url;
    public String license_url;
    public String license_auth_token;
    public String custom_data_json;
    public String manifest_url;
    public String track_id;
    public int resolution;
    public String license_data;

    public TrackStreamableVideoURL(String endpoint_url,
                                   String license_url,
                                   String license_auth_token,
                                   String custom_data_json,
                                   String manifest_url,
                                   String track_id,
                                   int resolution,
                                   String license_data) {
        this.endpoint_url = endpoint_url;
        this.license_url = license_url;
        this.license_auth_token = license_auth_token;
        this.custom_data_json = custom_data_json;
        this.manifest_url = manifest_url;
        this.track_id = track_id;
        this.resolution = resolution;
        this.license_data = license_data;
    }

    @Override
    public String getCustomDataJson() {
        return custom_data_json;
    }

    @Override
    public Uri getEndpoint() {
        if(endpoint_url == null) return null;
        String endpoint = endpoint_url.replace("/dash/", "/dash-hq/");
        return Uri.parse(endpoint);
    }

    @Override
    public String getLicenseAuthToken() {
        // A missing token yields an empty string rather than null. The prefix test ignores case,
        // so "Bearer abc" and "bearerabc" pass through as they are, while "abc" becomes
        // "Bearer=abc".
        if(license_auth_token == null) return "";
        return license_auth_token.toLowerCase().startsWith("bearer")
                ?
                license_auth_token
                :
                "Bearer=" + license_auth_token;
    }

    @Override
    public String getLicenseData() {
        return license_data;
    }

    @Override
    public Uri getLicenseUrl() {
        if(license_url == null) return null;
        return Uri.parse(license_url);
    }

    @Override
    public String getManifestUrl() {
        return manifest_url;
    }

    @Override
    public int getResolution() {
        return resolution;
    }

    @Override
    public String getTrackId() {
        return track_id;
    }

    public boolean isLocal() {
        if(endpoint_url == null) return false;
        return !endpoint_url.toLowerCase().trim().startsWith("http");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor exactly, with
        // resolution as the only int. Reordering either side shifts every later field.
        dest.writeString(this.endpoint_url);
        dest.writeString(this.license_url);
        dest.writeString(this.license_auth_token);
        dest.writeString(this.custom_data_json);
        dest.writeString(this.manifest_url);
        dest.writeString(this.track_id);
        dest.writeInt(this.resolution);
        dest.writeString(this.license_data);
    }

    protected TrackStreamableVideoURL(Parcel in) {
        this.endpoint_url = in.readString();
        this.license_url = in.readString();
        this.license_auth_token = in.readString();
        this.custom_data_json = in.readString();
        this.manifest_url = in.readString();
        this.track_id = in.readString();
        this.resolution = in.readInt();
        this.license_data = in.readString();
    }

    public static final Parcelable.Creator<TrackStreamableVideoURL> CREATOR = new Parcelable.Creator<TrackStreamableVideoURL>() {
        @Override
        public TrackStreamableVideoURL createFromParcel(Parcel source) {
            return new TrackStreamableVideoURL(source);
        }

        @Override
        public TrackStreamableVideoURL[] newArray(int size) {
            return new TrackStreamableVideoURL[size];
        }
    };
}

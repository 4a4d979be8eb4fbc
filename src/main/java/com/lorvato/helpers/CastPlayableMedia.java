/*
 * A PlayableMedia that carries only a custom-data JSON string and Cast MediaMetadata through a
 * Parcel. Every license, manifest, endpoint and track getter returns null, and resolution returns
 * 0. The constructor is private, so instances can only be created by CREATOR from a parcel that
 * writeToParcel produced.
 */
package com.lorvato.helpers;

import android.net.Uri;
import android.os.Parcel;

import com.google.android.gms.cast.MediaMetadata;

public class CastPlayableMedia implements PlayableMedia {
    /**
     * Android uses this static CREATOR to rebuild the object from a Parcel. It hands the parcel to
     * the private constructor.
     */
    public static final Creator<CastPlayableMedia> CREATOR = new Creator<CastPlayableMedia>() {
        @Override
        public CastPlayableMedia createFromParcel(Parcel parcel) {
            return new CastPlayableMedia(parcel);
        }

        @Override
        public CastPlayableMedia[] newArray(int size) {
            return new CastPlayableMedia[size];
        }
    };

    /**
     * Both fields are written and read only through the parcel methods below. Nothing in this
     * class sets them in any other way.
     */
    String customDataJson;
    MediaMetadata metadata;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getCustomDataJson() {
        return customDataJson;
    }

    @Override
    public Uri getLicenseUrl() {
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
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(customDataJson);
        parcel.writeParcelable(metadata, PARCELABLE_WRITE_RETURN_VALUE);
    }

    private CastPlayableMedia(Parcel parcel) {
        // Reads must follow the write order, string first and then the parcelable. MediaMetadata's
        // class loader lets the parcel find that class when it unmarshals.
        customDataJson = parcel.readString();
        metadata = parcel.readParcelable(MediaMetadata.class.getClassLoader());
    }

    @Override
    public String getLicenseData() {
        return null;
    }

    @Override
    public Uri getEndpoint() {
        return null;
    }

    @Override
    public String getTrackId() {
        return null;
    }

    @Override
    public int getResolution() {
        return 0;
    }
}

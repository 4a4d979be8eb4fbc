/*
 * A parcelable queue item that describes one track by its id, SKU code, track number, collection
 * type and title, and its position in the current queue. Of the PlayableMedia getters, only
 * getTrackId returns a stored value; the license, manifest, endpoint and custom-data getters
 * return null and resolution returns 0. writeToParcel and the protected Parcel constructor must
 * stay in step, and CREATOR connects them.
 */
package com.lorvato.models;

import android.net.Uri;
import android.os.Parcel;

import com.lorvato.helpers.PlayableMedia;

public class CastMedia implements PlayableMedia {
    String trackID;
    String skuCode;
    int trackNumber;
    String collectionType;
    String collectionTitle;
    int currentQueueIndex;

    /**
     * Stores the given values exactly as passed, with no checks, so nulls and negative indexes are
     * kept.
     */
    public CastMedia(String trackID, String skuCode, int trackNumber, String collectionType, String collectionTitle, int currentQueueIndex) {
        this.trackID = trackID;
        this.skuCode = skuCode;
        this.trackNumber = trackNumber;
        this.collectionType = collectionType;
        this.collectionTitle = collectionTitle;
        this.currentQueueIndex = currentQueueIndex;
    }

    public String getCollectionTitle() {
        return collectionTitle;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public int getCurrentQueueIndex() {
        return currentQueueIndex;
    }

    public String getSkuCode() {
        return skuCode;
    }

    @Override
    public String getTrackId() {
        return trackID;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is trackID, skuCode, trackNumber, collectionType, collectionTitle,
     * currentQueueIndex. Adding a field means adding it at the same position in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(trackID);
        parcel.writeString(skuCode);
        parcel.writeInt(trackNumber);
        parcel.writeString(collectionType);
        parcel.writeString(collectionTitle);
        parcel.writeInt(currentQueueIndex);
    }

    /**
     * Mirrors writeToParcel exactly: three strings and two ints, interleaved in the same order.
     * Any mismatch shifts every later value into the wrong field.
     */
    protected CastMedia(Parcel parcel) {
        trackID = parcel.readString();
        skuCode = parcel.readString();
        trackNumber = parcel.readInt();
        collectionType = parcel.readString();
        collectionTitle = parcel.readString();
        currentQueueIndex = parcel.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild CastMedia from a Parcel. Subclasses would need
     * their own CREATOR to come back as their own type.
     */
    public static final Creator<CastMedia> CREATOR = new Creator<CastMedia>() {
        @Override
        public CastMedia createFromParcel(Parcel in) {
            return new CastMedia(in);
        }

        @Override
        public CastMedia[] newArray(int size) {
            return new CastMedia[size];
        }
    };

    /**
     * None of these PlayableMedia fields are stored here, so each of these getters returns null,
     * or 0 for resolution.
     */
    @Override
    public String getCustomDataJson() {
        return null;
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
    public String getLicenseData() {
        return null;
    }

    @Override
    public Uri getEndpoint() {
        return null;
    }

    @Override
    public int getResolution() {
        return 0;
    }

}

/*
 * Wraps an offline endpoint URL, a license URL and a license auth token as a PlayableMedia that
 * Android components can pass between them as a Parcelable. getEndpoint is the only getter that
 * exposes a stored value; every other PlayableMedia getter returns null or 0, so the two license
 * fields travel only through the parcel.
 */
package com.lorvato.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvato.helpers.PlayableMedia;

public class TrackOfflineURL implements PlayableMedia {
        private String endpoint_url;
        private String license_url;
        private String license_auth_token;


        public TrackOfflineURL(String endpoint_url, String license_url, String license_auth_token) {
            this.endpoint_url = endpoint_url;
            this.license_url = license_url;
            this.license_auth_token = license_auth_token;
        }

        @Override
        public Uri getEndpoint() {
            // Returns null instead of parsing when no endpoint was given, because Uri.parse throws
            // on null.
            if(endpoint_url == null) {return null;}
            return Uri.parse(this.endpoint_url);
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
         * Writes the three strings in a fixed order, and the Parcel constructor reads them back in
         * that same order; reordering either side swaps field values.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.endpoint_url);
            dest.writeString(this.license_url);
            dest.writeString(this.license_auth_token);
        }

        protected TrackOfflineURL(Parcel in) {
            this.endpoint_url = in.readString();
            this.license_url = in.readString();
            this.license_auth_token = in.readString();

        }

        /**
         * Required static CREATOR that Android uses to rebuild instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<TrackOfflineURL> CREATOR = new Parcelable.Creator<TrackOfflineURL>() {
            @Override
            public TrackOfflineURL createFromParcel(Parcel source) {
                return new TrackOfflineURL(source);
            }

            @Override
            public TrackOfflineURL[] newArray(int size) {
                return new TrackOfflineURL[size];
            }
        };

}

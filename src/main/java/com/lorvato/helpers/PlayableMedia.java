/*
 * Common contract for playable items that can be passed in a Parcel: custom data, license,
 * manifest, endpoint, track id and resolution.
 */
package com.lorvato.helpers;

import android.net.Uri;
import android.os.Parcelable;

public interface PlayableMedia extends Parcelable {
    String getCustomDataJson();

    Uri getLicenseUrl();

    String getLicenseAuthToken();

    String getManifestUrl();

    String getLicenseData();

    Uri getEndpoint();

    String getTrackId();

    int getResolution();
}

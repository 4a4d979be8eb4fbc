/*
 * Checks the rules inside the model classes. It covers how TrackStreamableVideoURL rewrites its
 * endpoint and license token and decides whether it is local. It also checks that
 * TrackStreamableVideoURL and DevoEntry survive a Parcel round trip. Last, it checks that
 * TrackOfflineURL drops license data, and the defaults of Track and Sermon.
 */
package com.lorvato.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Only the endpoint and the token vary. The other arguments are fixed, so the parcel test can
     * expect resolution 720, track id "t1" and license data "data".
     */
    private static TrackStreamableVideoURL video(String endpoint, String token) {
        return new TrackStreamableVideoURL(endpoint, "https://lic.example/l", token, "{}", "m.mpd", "t1", 720, "data");
    }

    @Test
    public void videoEndpointIsRewrittenToHighQualityDash() {
        // Each "/dash/" segment becomes "/dash-hq/", so "/dash/a/dash/b.mpd" turns into
        // "/dash-hq/a/dash-hq/b.mpd". A null endpoint gives a null URI.
        assertEquals("https://cdn.example/dash-hq/a/dash-hq/b.mpd",
                video("https://cdn.example/dash/a/dash/b.mpd", null).getEndpoint().toString());
        assertNull(video(null, null).getEndpoint());
    }

    @Test
    public void videoLicenceTokenGetsBearerPrefixUnlessItHasOne() {
        // A null token gives "", and a bare token gets a "Bearer=" prefix ("abc" becomes
        // "Bearer=abc"). A token that already starts with bearer, in any case and with a space or
        // "=", is kept as it is.
        assertEquals("", video("x", null).getLicenseAuthToken());
        assertEquals("Bearer=abc", video("x", "abc").getLicenseAuthToken());
        assertEquals("bearer abc", video("x", "bearer abc").getLicenseAuthToken());
        assertEquals("BEARER=abc", video("x", "BEARER=abc").getLicenseAuthToken());
    }

    @Test
    public void videoIsLocalOnlyWithoutAnHttpScheme() {
        // A path with no scheme counts as local. Leading spaces and an upper-case HTTPS scheme
        // still count as remote, and a null endpoint is not local.
        assertTrue(video("/data/user/0/com.lorvato/files/a.mpd", null).isLocal());
        assertFalse(video("  HTTPS://cdn.example/a.mpd", null).isLocal());
        assertFalse(video(null, null).isLocal());
    }

    @Test
    public void playlistItemsSurviveAParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(video("https://cdn.example/dash/a.mpd", "tok"), 0);
        // The parcel is rewound to position 0 before reading, or the read would start after the
        // written data.
        parcel.setDataPosition(0);
        TrackStreamableVideoURL copy = parcel.readParcelable(TrackStreamableVideoURL.class.getClassLoader());
        parcel.recycle();
        // The copy shows the same rewritten endpoint and prefixed token as the original.
        assertEquals("https://cdn.example/dash-hq/a.mpd", copy.getEndpoint().toString());
        assertEquals("Bearer=tok", copy.getLicenseAuthToken());
        assertEquals(720, copy.getResolution());
        assertEquals("t1", copy.getTrackId());
        assertEquals("data", copy.getLicenseData());
    }

    @Test
    public void devotionalKeepsItsShareUrlThroughAParcel() {
        DevoEntry devo = new DevoEntry();
        devo.setTitle("Grace");
        devo.setShare_url("https://wv.sampleapp.example/devotionals/2024-03-05");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(devo, 0);
        parcel.setDataPosition(0);
        DevoEntry copy = parcel.readParcelable(DevoEntry.class.getClassLoader());
        parcel.recycle();
        assertEquals("Grace", copy.getTitle());
        assertEquals("https://wv.sampleapp.example/devotionals/2024-03-05", copy.getShare_url());
    }

    @Test
    public void offlineFileCarriesNoLicence() {
        // A license URL and a token are passed in, yet both come back null; only the endpoint path
        // is kept.
        TrackOfflineURL offline = new TrackOfflineURL("/files/a.mp3", "https://lic.example", "tok");
        assertEquals("/files/a.mp3", offline.getEndpoint().getPath());
        assertNull(offline.getLicenseUrl());
        assertNull(offline.getLicenseAuthToken());
    }

    @Test
    public void trackAndSermonFallbacks() {
        Track track = new Track();
        // A Track with no artist set returns a fixed fallback name until setArtist is called.
        assertEquals("Jordan Example", track.getArtist());
        track.setArtist("Ann Preacher");
        assertEquals("Ann Preacher", track.getArtist());
        // isOldExoMedia stays true until a local resolution is set.
        assertTrue(track.isOldExoMedia());
        track.setLocalResolution("720");
        assertFalse(track.isOldExoMedia());
        // A new Sermon reports 0 tracks.
        assertEquals(0, new Sermon().getTrackCount());
    }
}

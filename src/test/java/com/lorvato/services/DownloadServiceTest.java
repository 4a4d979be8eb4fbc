/*
 * Tests DownloadService. Setup reports free disk space, seeds the default Realm with tracks t1 and
 * t2, and creates the service. download() sends a start command with the metadata, the track id
 * and a TrackStreamableURL pointing at the server's audio with the given SHA-1. The tests then
 * read notifications by id (3 while downloading, 4 when done, 5 on error) and each track's
 * localUrl. Results that arrive later are polled with waitFor.
 */
package com.lorvato.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.media.MediaMetadataCompat;

import androidx.test.core.app.ApplicationProvider;

import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.models.Track;
import com.lorvato.models.TrackStreamableURL;
import com.lorvato.server.Media;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private ServiceController<DownloadService> service;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        // 400 MB free, above the 50 MB a download needs.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // deleteAll removes tracks left by earlier tests, so each test starts with only t1 and t2
        // and no local files.
        realm.deleteAll();
        for (String id : new String[] {"t1", "t2"}) {
            Track track = new Track();
            track.setIdentifier(id);
            realm.copyToRealm(track);
        }
        realm.commitTransaction();
        realm.close();
        service = Robolectric.buildService(DownloadService.class).create();
    }

    private void download(String trackId, String sha1) {
        TrackStreamableURL url = new TrackStreamableURL();
        url.url = "https://api2.ministry.example" + Media.AUDIO_PATH;
        url.sha1 = sha1;
        // content_length is the exact byte count of Media.AUDIO, the bytes the server serves at
        // AUDIO_PATH.
        url.content_length = Media.AUDIO.length;
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Sermon " + trackId).build();
        // The start id is 1 here. The cancel test sends ids 2 and 3, so each command has its own
        // start id.
        service.withIntent(new Intent(app, DownloadService.class).putExtra("metadata", metadata)
                .putExtra("trackId", trackId).putExtra("url", url)).startCommand(0, 1);
    }

    private static String localUrl(String trackId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // findFirst gives null for an id not seeded, and the chained call would then throw;
            // only t1 and t2 are passed.
            return realm.where(Track.class).equalTo("identifier", trackId).findFirst().getLocalUrl();
        } finally {
            realm.close();
        }
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Gives lowercase hex, two digits per byte ("%02x" pads, so byte 0x0a gives "0a"), for
        // comparison with the digest of the downloaded file.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String text(int id, String key) {
        Notification notification = notifications.getNotification(id);
        // Returns null when no notification has this id. A missing extra becomes the string "null"
        // through String.valueOf.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void aTrackDownloadsIsCheckedAndPlaysOffline() throws Exception {
        download("t1", sha1(Media.AUDIO));

        // Read right after startCommand, with no wait, so notification 3 must already be posted
        // when the command returns.
        assertEquals(app.getString(R.string.download_notification_title), text(3, Notification.EXTRA_TITLE));
        assertEquals("Sermon t1", text(3, Notification.EXTRA_TEXT));
        TestSupport.waitFor("the track's file", () -> localUrl("t1") != null);
        assertArrayEquals(Media.AUDIO, Files.readAllBytes(new File(localUrl("t1")).toPath()));
        assertEquals(app.getString(R.string.download_done_notification_title), text(4, Notification.EXTRA_TITLE));
        // After a successful download the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aMismatchFailsAndTheNotificationOpensTheAudioLibrary() throws Exception {
        // A digest that cannot match must raise error notification 5 and leave the track without a
        // local file.
        download("t1", "0000");

        TestSupport.waitFor("the error notification", () -> notifications.getNotification(5) != null);
        assertEquals(app.getString(R.string.download_error_notification_title), text(5, Notification.EXTRA_TITLE));
        assertNull(localUrl("t1"));

        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        TestSupport.bindMediaService(app);
        // The error notification's content intent, launched after sign-in and media service
        // binding, must lead the drawer to a fragment tagged "audiolibrary".
        Intent tap = shadowOf(notifications.getNotification(5).contentIntent).getSavedIntent();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, tap).setup().get();
        TestSupport.waitFor("the audio library", 
                () -> drawer.getSupportFragmentManager().findFragmentByTag("audiolibrary") != null);
    }

    @Test
    public void cancelStopsOnlyThatTrack() throws Exception {
        download("t1", sha1(Media.AUDIO));
        download("t2", sha1(Media.AUDIO));
        // t2 is cancelled, and so is t9, which was never started. t1 must still finish, t2 must
        // get no file, and neither cancel may raise error notification 5.
        service.withIntent(new Intent(app, DownloadService.class).putExtra("cancel", true).putExtra("trackId", "t2"))
                .startCommand(0, 2);
        service.withIntent(new Intent(app, DownloadService.class).putExtra("cancel", true).putExtra("trackId", "t9"))
                .startCommand(0, 3);

        TestSupport.waitFor("the service's stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(localUrl("t1") != null);
        assertNull(localUrl("t2"));
        assertFalse(notifications.getNotification(5) != null);
    }
}

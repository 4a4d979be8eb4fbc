package com.lorvato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.VideoViewActivity;
import com.lorvato.bridges.PlayerBridge;
import com.lorvato.services.MediaService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The React Native view "MediaPlayer" over a playing sermon: props in, events out, the speed
 * dialog, fullscreen, the picture-in-picture button and the art's palette background.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerViewTest {
    private static final String ART = "https://api2.sermonapp.example/media/sermon-1.png";
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final RCTEventEmitter recorder = (tag, name, event) -> events.add(event == null ? name : name + " " + event);

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @After
    public void stopListening() {
        RCTEventEmitter.removeListener(recorder);
    }

    @Test
    public void propsShowTheTrackAndTheControlsSendTheirEvents() {
        // Frames only as the clock moves (idleFor): the view lays itself out again on every frame,
        // so that idle() would never end.
        ShadowChoreographer.setPaused(true);
        MediaService service = TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ReactContext react = ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        while (shadowOf(app).getNextStartedService() != null) {
            // What the start left behind is not under test.
        }
        WritableNativeMap data = new WritableNativeMap();
        data.putBoolean("audio_only", true);
        data.putString("license_url", null);
        data.putString("license_auth_token", null);
        data.putString("endpoint_url", "https://api2.sermonapp.example/media/sermon-1.wav");
        react.getNativeModule(PlayerBridge.class).loadURL(data, "Grace", "Pastor Lee", ART, 0);
        TestSupport.deliverStartedServices(app, service);
        TestSupport.waitFor("the player", () -> activity.getPlayer() != null
                && activity.getPlayer().getPlaybackState() == Player.STATE_READY);
        RCTEventEmitter.addListener(recorder);

        MediaPlayerManager manager = (MediaPlayerManager) ((MainApplication) app).getReactNativeHost()
                .getReactInstanceManager().getOrCreateViewManagers(null).stream()
                .filter(m -> m.getName().equals("MediaPlayer")).findFirst().get();
        manager.setTrackTitle(null, "Grace");
        manager.setTrackArtist(null, "Pastor Lee");
        // Back from picture-in-picture, the view hands over to the video screen again.
        Robolectric.buildActivity(VideoViewActivity.class).create().get().onPictureInPictureModeChanged(true, new Configuration());
        MediaPlayerView view = manager.createViewInstance(new ThemedReactContext(
                (com.facebook.react.bridge.ReactApplicationContext) react, activity));
        activity.setContentView(view);
        assertEquals("ACTION_LEAVE_PIP", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Grace", this.<TextView>find(view, R.id.title_main).getText().toString());
        assertEquals("Pastor Lee", this.<TextView>find(view, R.id.artist_main).getText().toString());

        manager.setCollectionType(view, "Series");
        assertEquals(app.getString(R.string.player_collection_title_series), text(view, R.id.series_header_title));
        manager.setCollectionType(view, "album");
        assertEquals("PLAYING FROM ALBUM", text(view, R.id.series_header_title));
        manager.setCollectionTitle(view, "Romans");
        assertEquals("Romans", text(view, R.id.series_title));
        manager.setCollectionMetadataShown(view, false);
        assertEquals(View.GONE, find(view, R.id.series_info_container).getVisibility());
        manager.setPreferredFormatSwitchShown(view, true);
        manager.setCurrentPreferredFormat(view, "video");
        assertTrue(this.<RadioButton>find(view, R.id.preferred_format_video).isChecked());
        manager.setNextTrackButtonEnabled(view, false);
        assertFalse(find(view, R.id.exo_next_custom).isEnabled());
        manager.setReadSermonNotesButtonShown(view, true);
        manager.setSermonNotesButtonLabelText(view, "Notes");
        assertEquals("Notes", text(view, R.id.btn_sermon_notes));
        manager.setCurrentRepeatMode(view, "ONE");
        assertEquals(R.drawable.exo_icon_repeat_one,
                shadowOf(this.<RepeatButton>find(view, R.id.repeat_toggle_button).getDrawable()).getCreatedFromResId());

        manager.setPlayerState(view, "loading");
        assertSame(activity.getPlayer(), this.<PlayerControlView>find(view, R.id.playback_controls).getPlayer());
        assertEquals(View.VISIBLE, find(view, R.id.buffering).getVisibility());
        assertEquals(View.VISIBLE, find(view, R.id.art).getVisibility());

        // The palette of the art (#3f6e9c) is darkened to #1f374e and fades to black.
        manager.setImageURL(view, ART);
        TestSupport.waitFor("the palette", () -> find(view, R.id.media_player_container).getBackground() instanceof GradientDrawable
                && Arrays.equals(new int[]{Color.parseColor("#1f374e"), Color.BLACK},
                ((GradientDrawable) find(view, R.id.media_player_container).getBackground()).getColors()));

        find(view, R.id.playback_speed_control).performClick();
        AlertDialog speeds = (AlertDialog) ShadowDialog.getLatestDialog();
        speeds.getListView().performItemClick(null, 0, 0);
        assertEquals(1.5f, activity.getPlayer().getPlaybackParameters().speed, 0);
        assertEquals("1.50x", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_playback_speed", null));
        assertEquals("1.50x", text(view, R.id.playback_speed_control));

        find(view, R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, find(view, R.id.pip_button).getVisibility());
        find(view, R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, find(view, R.id.pip_button).getVisibility());

        for (int id : new int[]{R.id.exo_prev_custom, R.id.exo_next_custom, R.id.btn_sermon_notes,
                R.id.player_more, R.id.repeat_toggle_button}) {
            find(view, id).performClick();
        }
        find(view, R.id.pip_button).performClick();
        assertEquals(VideoViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        find(view, R.id.preferred_format_audio).performClick();
        assertEquals(List.of("onPreviousTrackButtonTapped", "onNextTrackButtonTapped", "onReadSermonNotesButtonTapped",
                "onMoreButtonTapped", "onRepeatButtonTapped", "onDismissButtonTapped",
                "onPreferredFormatTapped {format=audio}"), events);
        assertNull("the format change stops playback", service.getPlayer());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }

    private String text(View view, int id) {
        return this.<TextView>find(view, id).getText().toString();
    }
}

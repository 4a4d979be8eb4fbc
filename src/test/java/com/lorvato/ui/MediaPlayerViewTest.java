/*
 * Exercises the React Native "MediaPlayer" view in one long test over a sermon playing in
 * MediaService. Each prop setter of MediaPlayerManager is applied and its effect read back from
 * the view; the art's palette is fetched over OkHttp; and the control buttons must send their
 * React Native events in click order. Events are captured by a static RCTEventEmitter listener,
 * removed after each test. Later steps check the speed dialog, fullscreen orientation, the
 * picture-in-picture hand-off, a second mount, leaving the window and a view declared in a layout.
 */
package com.lorvato.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.TestSupport;
import com.lorvato.VideoViewActivity;
import com.lorvato.services.MediaService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

/**
 * The React Native view "MediaPlayer" over a playing sermon: props in, events out, the speed
 * dialog, fullscreen, the picture-in-picture button and the art's palette background.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerViewTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * A copy-on-write list accepts adds from any thread while the test reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records the name alone when the payload is null, or else the name, a space and the payload's
     * text, such as "onPreferredFormatTapped {format=audio}".
     */
    private final RCTEventEmitter recorder = (tag, name, event) -> events.add(event == null ? name : name + " " + event);

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @After
    public void stopListening() {
        // Runs after the test even when it fails, so the static listener never leaks into later
        // tests.
        RCTEventEmitter.removeListener(recorder);
    }

    @Test
    public void propsShowTheTrackAndTheControlsSendTheirEvents() throws Exception {
        // Frames only as the clock moves (idleFor): the view lays itself out again on every
        // frame, so that idle() would never end.
        ShadowChoreographer.setPaused(true);
        MediaService service = TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        // Reports picture-in-picture support, so the view can show its pip button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Plays sermon 1 through the bound service, so the view has a player and a track.
        TestSupport.playSermon(app, service, 1, "Grace", "Pastor Lee");
        RCTEventEmitter.addListener(recorder);

        MainApplication application = (MainApplication) app;
        // Taken by name from the view managers registered with the React instance, so it is the
        // manager instance React Native itself uses.
        MediaPlayerManager manager = (MediaPlayerManager) application.getReactNativeHost().getReactInstanceManager()
                .getOrCreateViewManagers(null).stream().filter(m -> m.getName().equals("MediaPlayer")).findFirst().get();
        // These setters take a null view, so title and artist are kept on the manager and must be
        // applied when a view is created; the checks below read them from that new view.
        manager.setTrackTitle(null, "Grace");
        manager.setTrackArtist(null, "Pastor Lee");
        // Back from picture-in-picture, the view hands over to the video screen again.
        Robolectric.buildActivity(VideoViewActivity.class).create().get().onPictureInPictureModeChanged(true, new Configuration());
        ThemedReactContext context = new ThemedReactContext((ReactApplicationContext)
                application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext(), activity);
        MediaPlayerView view = manager.createViewInstance(context);
        activity.setContentView(view);
        // Creating the view while the video activity is in picture-in-picture must start an intent
        // with the action ACTION_LEAVE_PIP.
        assertEquals("ACTION_LEAVE_PIP", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Grace", text(view, R.id.title_main));
        assertEquals("Pastor Lee", text(view, R.id.artist_main));

        manager.setCollectionType(view, "Series");
        assertEquals(app.getString(R.string.player_collection_title_series), text(view, R.id.series_header_title));
        // "Series" maps to a string resource, while "album" is upper-cased into the header and
        // reads "PLAYING FROM ALBUM".
        manager.setCollectionType(view, "album");
        assertEquals("PLAYING FROM ALBUM", text(view, R.id.series_header_title));
        manager.setCollectionTitle(view, "Romans");
        assertEquals("Romans", text(view, R.id.series_title));
        manager.setCollectionMetadataShown(view, false);
        assertEquals(View.GONE, view.findViewById(R.id.series_info_container).getVisibility());
        manager.setPreferredFormatSwitchShown(view, true);
        manager.setCurrentPreferredFormat(view, "video");
        assertTrue(((RadioButton) view.findViewById(R.id.preferred_format_video)).isChecked());
        manager.setNextTrackButtonEnabled(view, false);
        assertFalse(view.findViewById(R.id.exo_next_custom).isEnabled());
        // A null enabled value leaves the button disabled, as false does.
        manager.setPreviousTrackButtonEnabled(view, null);
        assertFalse(view.findViewById(R.id.exo_prev_custom).isEnabled());
        manager.setReadSermonNotesButtonShown(view, true);
        manager.setSermonNotesButtonLabelText(view, "Notes");
        assertEquals("Notes", text(view, R.id.btn_sermon_notes));
        manager.setCurrentRepeatMode(view, "ONE");
        // The repeat icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.exo_icon_repeat_one,
                shadowOf(((RepeatButton) view.findViewById(R.id.repeat_toggle_button)).getDrawable()).getCreatedFromResId());

        manager.setPlayerState(view, "loading");
        // The loading state binds the activity's player to the controls and shows the buffering
        // indicator with the art still visible.
        assertSame(activity.getPlayer(), ((PlayerControlView) view.findViewById(R.id.playback_controls)).getPlayer());
        assertEquals(View.VISIBLE, view.findViewById(R.id.buffering).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.art).getVisibility());

        // The palette of the art (#3f6e9c) is darkened to #1f374e and fades to black.
        manager.setImageURL(view, "https://api2.sermonapp.example/media/sermon-1.png");
        // The gradient is set asynchronously after the image fetch, so it is polled for rather
        // than read once.
        View container = view.findViewById(R.id.media_player_container);
        TestSupport.waitFor("the palette", () -> container.getBackground() instanceof GradientDrawable
                && Arrays.equals(new int[]{Color.parseColor("#1f374e"), Color.BLACK},
                ((GradientDrawable) container.getBackground()).getColors()));
        // Art whose server answers the palette request with the file itself: no palette, no crash.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on the HTTP callback threads instead of letting them end the
        // run; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            manager.setImageURL(view, "https://api2.sermonapp.example/media/sermon-1.wav");
            // The client is private to the view and is read by reflection in order to wait until
            // its dispatcher has no calls left; the 200 ms sleep then gives the response handling
            // time to finish.
            OkHttpClient http = ReflectionHelpers.getField(view, "httpClient");
            TestSupport.waitFor("the palette's answer", () -> http.dispatcher().runningCallsCount() == 0);
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // No uncaught exception at all from the failed palette request.
        assertEquals(List.of(), crashes);

        // The first item of the speed dialog must set 1.5x playback and save it as "1.50x".
        view.findViewById(R.id.playback_speed_control).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(1.5f, activity.getPlayer().getPlaybackParameters().speed, 0);
        assertEquals("1.50x", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_playback_speed", null));

        // Fullscreen requests landscape and hides the pip button; a second click returns to
        // portrait and shows it again.
        view.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, view.findViewById(R.id.pip_button).getVisibility());
        view.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, view.findViewById(R.id.pip_button).getVisibility());

        // Clicks follow the order of the expected event list; the pip button also starts
        // VideoViewActivity.
        for (int id : new int[]{R.id.exo_prev_custom, R.id.exo_next_custom, R.id.btn_sermon_notes,
                R.id.player_more, R.id.repeat_toggle_button, R.id.pip_button}) {
            view.findViewById(id).performClick();
        }
        assertEquals(VideoViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Advances frames and delayed tasks by 400 ms before the format switch is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        view.findViewById(R.id.preferred_format_audio).performClick();
        assertEquals(List.of("onPreviousTrackButtonTapped", "onNextTrackButtonTapped", "onReadSermonNotesButtonTapped",
                "onMoreButtonTapped", "onRepeatButtonTapped", "onDismissButtonTapped",
                "onPreferredFormatTapped {format=audio}"), events);
        // Picking audio reports the format and must leave the service without a player.
        assertNull("the format change stops playback", service.getPlayer());

        // Mounted again while the view is in the screen: a view of its own.
        new FrameLayout(activity).addView(manager.createViewInstance(context));
        // Out of the window, the view stops laying itself out on every frame.
        activity.setContentView(new View(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A 1x1 layout set by hand must survive the next frames, which it would not if the view
        // kept laying out its child on every frame.
        view.getChildAt(0).layout(0, 0, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, view.getChildAt(0).getWidth());

        // Declared in a layout file: the inflater calls onFinishInflate after this constructor.
        MediaPlayerView declared = new MediaPlayerView(activity, Robolectric.buildAttributeSet().build());
        // A view declared in a layout must read the saved speed on inflate and show "1.50x".
        declared.onFinishInflate();
        assertEquals("1.50x", text(declared, R.id.playback_speed_control));
    }

    private static String text(View view, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

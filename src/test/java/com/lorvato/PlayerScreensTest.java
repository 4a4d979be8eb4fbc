/*
 * Starts a sermon in the bound MediaService and pauses it at the start, then checks the native
 * screens that follow it. These are VideoViewActivity in picture-in-picture, whose remote actions
 * go through the service; LockScreenActivity, which mirrors the media session; and
 * MediaPlayerFragment's controls. Media commands reach the service by calling onStartCommand
 * directly, since Robolectric only records service starts. The player works on its own thread, so
 * states are awaited with TestSupport.waitFor and positions are read before that thread can move
 * them.
 */
package com.lorvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.exoplayer2.Player;
import com.lorvato.fragments.MediaPlayerFragment;
import com.lorvato.services.MediaService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The native player screens over a playing sermon: picture-in-picture, the lock screen and the
 * player fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Bound anew before each test; its player is what every screen here controls.
     */
    private MediaService service;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void playASermon() {
        service = TestSupport.bindMediaService(app);
        TestSupport.signIn(app, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Robolectric.buildActivity(DrawerActivity.class).setup();
        TestSupport.playSermon(app, service, 2, "Hope", "Pastor Kim");
        // Pausing and then seeking to 0 gives every test the same paused start; the seek completes
        // on the player's thread, hence the wait for READY.
        service.getPlayer().setPlayWhenReady(false);
        // Paused at the start, wherever the player's thread had got to in the 2 s item.
        service.getPlayer().seekTo(0);
        TestSupport.waitFor("the seek", () -> service.getPlayer().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void pictureInPictureControlsTheServicePlayerAndLeavesToTheDrawer() throws Exception {
        ActivityController<VideoViewActivity> pip = Robolectric.buildActivity(VideoViewActivity.class).create().start();
        VideoViewActivity activity = pip.get();
        // Robolectric does not enter picture-in-picture itself, so the mode change is announced by
        // hand.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MainApplication) app).isInPictureInPicture());
        List<RemoteAction> actions = actions(activity);
        // Index 0 moves back and index 2 forward, as the position checks below show; index 1 is
        // the media button.
        assertEquals(3, actions.size());
        // Paused, so the middle action is the media button's play.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keyOf(actions.get(1)));

        // Empties the started-service queue so the next entry read is the one an action sends.
        while (shadowOf(app).getNextStartedService() != null) {
            // Robolectric lists the screen's bindService intent as started; the system would not start it.
        }
        // The service seeks 30 s on, then back. Read before the player's thread answers: it clamps
        // to the 2 s item, and under Robolectric a paused item may still run on to its end.
        long start = service.getPlayer().getCurrentPosition();
        // send only records a service start; passing that intent to onStartCommand is what
        // delivers it, so 30000 ms is added before the position is read.
        actions.get(2).getActionIntent().send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        assertEquals(start + 30000, service.getPlayer().getCurrentPosition());
        actions.get(0).getActionIntent().send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        assertEquals(start, service.getPlayer().getCurrentPosition());
        // Playing again (the app, the notification): the middle action becomes pause.
        service.onStartCommand(new Intent(app, MediaService.class).setAction("ACTION_MEDIASVC_RESUME_PLAYBACK"), 0, 0);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, keyOf(actions(activity).get(1)));

        // The user expands the window.
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        // Resuming after the expand is when the activity finishes and starts the drawer with
        // CLEAR_TOP, which reuses a drawer already in the task rather than stacking another.
        pip.resume();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theNextSermonPlayedInTheWindowStopsAndClosesItAtItsEnd() {
        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.playSermon(app, service, 1, "Grace", "Pastor Lee");
        // The end is awaited on the player's thread; 1500 ms of looper time then lets the activity
        // react before TestSupport delivers queued service starts to the service.
        TestSupport.waitFor("the end", () -> service.getPlayer().getPlaybackState() == Player.STATE_ENDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.deliverStartedServices(app, service);
        // A null player is how stopped playback shows; the window closes with it.
        assertNull("playback stopped", service.getPlayer());
        assertTrue(activity.isFinishing());
    }

    private static List<RemoteAction> actions(VideoViewActivity activity) {
        // Calls updatePictureInPictureParams by reflection and returns the actions of the params
        // it builds, so each call reflects the player's state at that moment.
        return ReflectionHelpers.<PictureInPictureParams>callInstanceMethod(activity, "updatePictureInPictureParams").getActions();
    }

    private static int keyOf(RemoteAction action) {
        // The PendingIntent's shadow keeps the intent it wraps; the action must be a media button,
        // and the key code of its KeyEvent is returned.
        Intent intent = shadowOf(action.getActionIntent()).getSavedIntent();
        assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());
        return intent.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT).getKeyCode();
    }

    @Test
    public void theLockScreenShowsTheSessionAndUnlocksUpward() {
        Intent intent = new Intent(app, LockScreenActivity.class)
                .putExtra("session_token", TestSupport.sessionOf(service).getSessionToken())
                .putExtra("metadata", service.getMetadata());
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
        assertFalse(lock.isFinishing());
        assertEquals("Hope", ((TextView) lock.findViewById(R.id.song)).getText().toString());
        assertEquals("Pastor Kim", ((TextView) lock.findViewById(R.id.artist)).getText().toString());
        ImageView playPause = lock.findViewById(R.id.play_pause);
        // getCreatedFromResId gives the resource a drawable was loaded from; paused, so it is the
        // play icon.
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // The app plays from the start again: the button follows the session.
        service.onStartCommand(new Intent(app, MediaService.class).setAction("ACTION_MEDIASVC_SCRUB_TO_TIME")
                .putExtra("EXTRA_MEDIASVC_SCRUB_TO_TIME", 0L), 0, 0);
        service.onStartCommand(new Intent(app, MediaService.class).setAction("ACTION_MEDIASVC_RESUME_PLAYBACK"), 0, 0);
        // The icon follows the session asynchronously, so it is polled rather than checked at
        // once.
        TestSupport.waitFor("the pause button", () -> R.drawable.ic_pause_white_48dp == shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // The art arrives later; the test waits until the container background is a ColorDrawable.
        TestSupport.waitFor("the art", () -> lock.findViewById(R.id.media_player_container).getBackground() instanceof ColorDrawable);

        View unlock = lock.findViewById(R.id.unlock);
        long now = SystemClock.uptimeMillis();
        // A swipe up: down at y 900, then a move to y 100 50 ms later, a rise of 800 px; the down
        // alone does not finish the screen.
        unlock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 900, 0));
        assertFalse(lock.isFinishing());
        unlock.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void thePlayerFragmentInflatesItsControls() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views exist for the checks.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MediaPlayerFragment()).commitNow();
        assertNotNull(host.findViewById(R.id.playback_controls));
        assertEquals(View.GONE, host.findViewById(R.id.exo_play_custom).getVisibility());
        // The custom play control starts hidden, and the fragment locks its host to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
    }
}

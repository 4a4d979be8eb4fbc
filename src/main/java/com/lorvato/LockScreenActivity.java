/*
 * Shows a full-screen media screen over the keyguard for the playback session passed in the
 * launching intent's "session_token" and "metadata" extras. onCreate builds a
 * MediaControllerCompat from the token and registers mediaCallback. It then fills in album art,
 * title and artist from the metadata and wires a play/pause button and a draggable unlock handle.
 * Playback state reaches updatePlaybackState from the controller callback and from one read at the
 * end of onCreate, and it sets the playing flag that the play/pause click reads. The activity
 * finishes when either extra is missing, when the controller cannot be built, or when the handle
 * is dragged high enough; onDestroy unregisters the callback.
 */
package com.lorvato;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.palette.graphics.Palette;

import com.lorvato.ui.RoundImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Locale;

public class LockScreenActivity extends AppCompatActivity {

    private MediaSessionCompat.Token sessionToken;
    private MediaMetadataCompat metadata;
    /**
     * Null until onCreate connects to the session, and set back to null when the session or the
     * activity is destroyed; every use checks for null first.
     */
    private MediaControllerCompat mediaController;
    /**
     * Keeps the screen in step with the remote session. A destroyed session detaches this callback
     * and drops the controller, so later button clicks send nothing, and each state change goes to
     * updatePlaybackState.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            if (mediaController != null) {
                mediaController.unregisterCallback(mediaCallback);
                mediaController = null;
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            updatePlaybackState(state);
        }
    };

    private ImageButton playPauseButton;
    /**
     * True only after a STATE_PLAYING update and false only after STATE_PAUSED; other states leave
     * it unchanged, so the button keeps offering its last action.
     */
    private boolean playing;

    // variables for draggable unlock button
    private int[] originalPosition;
    /**
     * Distance from the handle's top-left corner to the finger at touch-down, in screen pixels;
     * each move subtracts it so the handle does not jump to put its corner under the finger.
     */
    private float[] touchOffset;
    /**
     * Screen position of the handle's centre at touch-down; each move measures the finger's
     * distance from this point to limit how far the handle can travel.
     */
    private float[] touchCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window appear above the keyguard, wake the screen and dismiss a non-secure
        // keyguard, and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lock_screen);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Both extras are required: the token is needed to control playback and the metadata
        // supplies art, title and artist, so the activity finishes if either is absent.
        sessionToken = intent.getParcelableExtra("session_token");
        metadata = intent.getParcelableExtra("metadata");

        if (sessionToken == null || metadata == null) {
            finish();
            return;
        }

        try {
            // If building or registering the controller throws, the activity finishes before any
            // view is set up, since every control depends on this controller.
            mediaController = new MediaControllerCompat(LockScreenActivity.this, sessionToken);
            mediaController.registerCallback(mediaCallback);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        final ImageView artView = findViewById(R.id.art);
        if (artView != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // Density is capped at 1, so dpr never exceeds 1. For example, a display 1080 pixels
            // wide at density 2.75 yields the suffix "?dpr=1.000000&w=1080&h=1080", a square image
            // as wide as the screen; Locale.US keeps the decimal separator a period whatever the
            // device language.
            final float scaleFactor = Math.min(1f, getResources().getDisplayMetrics().density);
            String albumArtURL = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI) +
                    String.format(Locale.US, "?dpr=%f&w=%d&h=%d", scaleFactor, width, width);
            RequestCreator creator = Picasso.get().load(albumArtURL);
            creator.placeholder(R.drawable.album_placeholder_72dp);
            creator.into(artView, new Callback() {
                @Override
                public void onSuccess() {
                    // Runs after Picasso has set the loaded image, so the view's drawable is then
                    // the downloaded bitmap, whose palette tints the background.
                    applyBackgroundColor(((BitmapDrawable) artView.getDrawable()).getBitmap());
                }

                // On failure the background colour is left as it was.
                @Override
                public void onError(Exception e) {
                }
            });
        }

        TextView songView = findViewById(R.id.song);
        if (songView != null) {
            try {
                String songTitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                songView.setText(songTitle);

            } catch (NullPointerException e) {
                // On a NullPointerException the title falls back to the missing_artist text, the
                // same text the artist view uses.
                songView.setText(getString(R.string.missing_artist));
            }
            // A TextView set to marquee ellipsizing scrolls long text only while selected, so this
            // lets a long title scroll.
            songView.setSelected(true);
        }

        TextView artistView = findViewById(R.id.artist);
        if (artistView != null) {
            String artistName = null;
            try {
                artistName = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);

            } catch (NullPointerException e) {
                // No artist name was found
            }
            // getString gives null for a missing key, and the fallback text covers that case.
            if (artistName == null) {
                artistView.setText(getString(R.string.missing_artist));
            } else {
                artistView.setText(artistName);
            }

        }

        playPauseButton = findViewById(R.id.play_pause);
        // The key sent is chosen from the last reported state rather than toggled here; the icon
        // and the flag change only when the session reports the new state.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playing) {
                    if (mediaController != null) {
                        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                    }
                } else {
                    if (mediaController != null) {
                        mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                    }
                }
            }
        });

        // Allocated before the touch listener is set so that ACTION_DOWN can fill them in place;
        // getLocationOnScreen writes into originalPosition.
        originalPosition = new int[2];
        touchOffset = new float[2];
        touchCenter = new float[2];

        final RelativeLayout unlockContainer = findViewById(R.id.unlock_container);
        final ImageView unlockView = findViewById(R.id.unlock);
        final ImageView unlockTarget = findViewById(R.id.unlock_target);
        final RoundImageView unlockBackground = findViewById(R.id.unlock_bg);

        // The drag-to-unlock handler is attached only when all four views exist; otherwise the
        // handle does nothing.
        if (unlockContainer != null && unlockView != null && unlockTarget != null && unlockBackground != null) {
            // #55FFFFFF is white at alpha 0x55, about one third opaque; this halo is shown while
            // the dragged handle is within unlockMargin of the container's top.
            unlockBackground.setFill(null, Color.parseColor("#55FFFFFF"));
            unlockView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // ACTION_DOWN records where the handle and the finger start;
                            // ACTION_MOVE and ACTION_UP both read these values.
                            view.getLocationOnScreen(originalPosition);
                            touchOffset[0] = motionEvent.getRawX() - originalPosition[0];
                            touchOffset[1] = motionEvent.getRawY() - originalPosition[1];
                            // The handle's size is halved with integer division. For example, a
                            // handle at (500, 1600) that is 144 pixels square gives a centre of
                            // (572, 1672).
                            touchCenter[0] = originalPosition[0] + view.getWidth() / 2;
                            touchCenter[1] = originalPosition[1] + view.getHeight() / 2;
                            unlockView.setImageResource(R.drawable.ic_blur_on_white_48dp);
                            unlockTarget.setVisibility(View.VISIBLE);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Both branches put the handle back at its recorded start; the
                            // newer-version branch also attaches a TranslateAnimation first.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                Animation anim = new TranslateAnimation(
                                        motionEvent.getRawX(), originalPosition[0],
                                        motionEvent.getRawY(), originalPosition[1]);
                                view.setAnimation(anim);
                                view.animate();
                                view.setX(originalPosition[0]);
                                view.setY(originalPosition[1]);
                            } else {
                                view.setX(originalPosition[0]);
                                view.setY(originalPosition[1]);
                            }
                            // Releasing or cancelling restores the open-lock icon and hides the
                            // target and the halo, undoing what ACTION_DOWN and ACTION_MOVE
                            // showed.
                            unlockView.setImageResource(R.drawable.ic_lock_open_white_48dp);
                            unlockTarget.setVisibility(View.INVISIBLE);
                            unlockBackground.setVisibility(View.INVISIBLE);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Within the limit, the handle simply follows the finger while keeping
                            // the grab offset taken at ACTION_DOWN.
                            float newX = motionEvent.getRawX() - touchOffset[0];
                            float newY = motionEvent.getRawY() - touchOffset[1];

                            final float dx = motionEvent.getRawX() - touchCenter[0];
                            final float dy = motionEvent.getRawY() - touchCenter[1];
                            // d is the finger's straight-line distance from the handle's starting
                            // centre. With that centre at (572, 1672) and the finger at (572,
                            // 1372), dx is 0, dy is -300 and d is 300.
                            final float d = (float) Math.sqrt((Math.pow(dx, 2) + Math.pow(dy, 2)));
                            final float unlockMargin = getResources().getDimension(R.dimen.unlock_margin);

                            // Beyond unlockMargin the handle is held at that radius in the
                            // finger's direction. With d = 300 and a margin of 200, k is 2/3, so
                            // the handle's top-left moves 200 pixels up from originalPosition.
                            if (d > unlockMargin) {
                                float k = unlockMargin / d;
                                newX = originalPosition[0] + dx * k;
                                newY = originalPosition[1] + dy * k;
                            }

                            view.setX(newX);
                            view.setY(newY);
                            Log.d("LockScreen", "rawX: " + motionEvent.getRawX()
                                    + ", rawY: " + motionEvent.getRawY()
                                    + ", oriX: " + originalPosition[0]
                                    + ", oriY: " + originalPosition[1]);
                            Log.d("LockScreen", "d: " + d + ", newX: " + newX + ", newY: " + newY);

                            // These checks use the position just set. Above the container's top
                            // third, the activity finishes at once; within unlockMargin of the
                            // container top, the halo shows; otherwise it is hidden. For example,
                            // a container with top 1200 and height 600 finishes once the handle's
                            // y drops below 1400.
                            if (view.getY() < unlockContainer.getTop() + unlockContainer.getHeight() / 3) {
                                LockScreenActivity.this.finish();
                            } else if ((view.getY() - unlockContainer.getTop()) < unlockMargin ) {
                                unlockBackground.setVisibility(View.VISIBLE);
                            } else {
                                unlockBackground.setVisibility(View.INVISIBLE);
                            }

                            break;
                    }
                    // Every event is consumed, because returning true on ACTION_DOWN is what keeps
                    // the rest of the gesture coming to this listener.
                    return true;
                }
            });
        }

        // apply initial playback state
        if (mediaController != null)
            updatePlaybackState(mediaController.getPlaybackState());
    }

    /**
     * Left empty so the back key does not leave this screen through the default handling.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Reports only KEYCODE_HOME as handled and returns false for every other key without calling
     * the superclass, so the superclass's onKeyDown never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_HOME;
    }

    @Override
    public void onDestroy() {
        // Mirrors onSessionDestroyed; the null check covers a session that already went away, or
        // an onCreate that finished before connecting.
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaCallback);
            mediaController = null;
        }
        super.onDestroy();
    }

    /**
     * A null state is ignored, leaving the button and the flag as they were.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null)
            return;

        // Only PLAYING and PAUSED change the icon and the flag; every other state, listed or not,
        // leaves them alone, so while buffering the button shows whatever the last of those two
        // set.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                playPauseButton.setImageResource(R.drawable.ic_pause_white_48dp);
                playing = true;
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_STOPPED:
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                playing = false;
                break;
            case PlaybackStateCompat.STATE_ERROR:
                break;
        }
    }

    /**
     * The container is looked up before generation starts and captured for the listener, and a
     * null container is skipped.
     */
    private void applyBackgroundColor(Bitmap bitmap) {
        if (bitmap == null)
            return;

        // set the app background color
        final RelativeLayout container = findViewById(R.id.media_player_container);
        // Palette generation runs off the main thread and calls onGenerated back on it; the dark
        // muted swatch is used, or DKGRAY when the image has none.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                int defaultColor = Color.DKGRAY;
                int color = palette.getDarkMutedColor(defaultColor);
                // once we have the color from the palette, use it as the background color
                if (container != null)
                    container.setBackgroundColor(color);
            }
        });
    }
}

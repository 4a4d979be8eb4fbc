/*
 * Builds the media player panel. It inflates its layout into itself, looks up the controls and
 * wires the fullscreen, speed and picture-in-picture buttons, and sets up the cast button. The
 * host activity, which updatePlayer casts to DrawerActivity, supplies the players and the media
 * service. updatePlayer uses the service's playback state to choose between the video surface, the
 * square art and the wide art. setImage loads the artwork and calls applyArtBackground, which
 * fetches a palette JSON for the art URL and paints a gradient from its muted dark colour.
 */
package com.lorvato.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.VideoViewActivity;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.services.MediaService;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A media player view.
 */
public class MediaPlayerView extends LinearLayout {

    /**
     * Cast from the constructor's context, so a context that is not an Activity makes construction
     * throw ClassCastException; updatePlayer further casts it to DrawerActivity.
     */
    private Activity activity;

    private LinearLayout containerLayout;

    private TextView seriesTitleView;
    private View seriesInfoContainer;

    private TextView seriesHeaderView;

    private TextView titleView;
    private TextView artistView;

    private PlayerControlView playerControls;
    private PlayerView playerView;

    private ImageView artView;
    private ImageView artWideView;

    private ProgressBar bufferingView;

    private View pulldownHeader;
    private ImageButton moreButton;

    private Button speedButton;
    /**
     * Receives the label of each speed chosen in the speed dialog.
     */
    private AnalyticsHelper speedTracker;

    private RepeatButton repeatButton;
    private FrameLayout fullscreenButton;

    private View fullscreenRow1;
    private View fullscreenRow2;

    /**
     * True between enterFullscreen and exitFullscreen; both the fullscreen button and the dialog's
     * back press read it to decide which way to switch.
     */
    private boolean isFullscreen;
    private Dialog fullscreenDialog;

    private Button sermonNotesButton;

    private ImageButton nextTrackButton;
    private ImageButton prevTrackButton;

    private RadioGroup formatRadioGroup;
    private RadioButton audioFormatButton;
    private RadioButton videoFormatButton;

    private FrameLayout pipButton;

    private MediaRouteButton mediaRouteButton;

    private AlertDialog speedDialog;
    /**
     * Fastest first; index 2, "1.00x", is the default when no speed has been saved, and
     * AppUtils.parsePlaybackSpeed turns a chosen label into the rate.
     */
    final CharSequence[] speedLabels = new CharSequence[] {
            "1.50x", "1.25x", "1.00x", "0.75x", "0.50x"
    };
    private SharedPreferences preferences;

    /**
     * Set through setIsCasting; in updatePlayer it picks the cast player or the local player for
     * the controls.
     */
    private boolean isCasting;
    /**
     * Last state read from the media service, kept as-is when the service is null; 0 and 2 show
     * square art, 1 shows video unless a cast session is active, 3 shows wide art, and
     * applyArtBackground skips the palette fetch while it is 1.
     */
    private int playbackState;

    private OkHttpClient httpClient;
    private AppLogger logger;

    /**
     * Player chosen by the latest updatePlayer; while it is null, picking a speed in the dialog
     * does nothing.
     */
    private Player player;

    /**
     * Last non-empty URL given to setImage; applyArtBackground builds the palette request from it.
     */
    private String artUrl;

    /** The per-frame layout of the single-argument constructor, run while the view is in a window. */
    private Choreographer.FrameCallback layoutCallback;

    /**
     * The steps run in a fixed order: initServices first, because the cast setup in
     * onFinishInflate logs through logger and the speed setup reads preferences; then
     * inflateLayout, so the lookups can find the inflated children.
     */
    public MediaPlayerView(Context context) {
        super(context);

        activity = (Activity) context;

        initServices(context);
        inflateLayout(context);
        // Called by hand, because building the view in code does not trigger it the way inflation
        // from XML does.
        onFinishInflate();

        // Re-lay out the children at the view's measured size on every frame
        Choreographer.getInstance().postFrameCallback(layoutCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                layoutChildViews();
                // Dispatching global layout lets tree observers see the hand-made layout.
                // Re-posting from doFrame keeps this running on every frame while the view is in
                // a window; onAttachedToWindow starts it again.
                MediaPlayerView.this.getViewTreeObserver().dispatchOnGlobalLayout();
                if (!isAttachedToWindow()) {
                    return;
                }
                Choreographer.getInstance().postFrameCallback(this);
            }
        });

        if(activity != null) {
            // The fullscreen dialog switches to landscape in onStart and back to portrait in
            // onStop, so portrait is the resting orientation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The constructor a layout file's inflation calls, which then calls onFinishInflate itself. It
     * sets up activity, logger and preferences and inflates the layout as the single-argument
     * constructor does, but leaves the layout to the parent.
     */
    public MediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initServices(context);
        inflateLayout(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the single-argument constructor sets layoutCallback. Removing it first keeps it
        // from being queued twice if the loop is still pending. Posting it again restarts the loop
        // that doFrame stops once the view has left its window.
        if (layoutCallback != null) {
            Choreographer.getInstance().removeFrameCallback(layoutCallback);
            Choreographer.getInstance().postFrameCallback(layoutCallback);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        containerLayout = findViewById(R.id.media_player_container);
        seriesTitleView = findViewById(R.id.series_title);
        seriesInfoContainer = findViewById(R.id.series_info_container);
        seriesHeaderView = findViewById(R.id.series_header_title);
        titleView = findViewById(R.id.title_main);
        artistView = findViewById(R.id.artist_main);
        playerControls = findViewById(R.id.playback_controls);
        playerView = findViewById(R.id.video_player);
        findViewById(R.id.album_art_container);
        artView = findViewById(R.id.art);
        artWideView = findViewById(R.id.art_wide);
        TextView positionView = findViewById(R.id.exo_position);
        TextView durationView = findViewById(R.id.exo_duration);
        bufferingView = findViewById(R.id.buffering);
        ImageButton playPauseButton = findViewById(R.id.play_pause);
        ImageButton prevButton = findViewById(R.id.prev);
        DefaultTimeBar timeBar = findViewById(R.id.exo_progress);
        ImageButton playButton = findViewById(R.id.exo_play);
        ImageButton customPlayButton = findViewById(R.id.exo_play_custom);
        findViewById(R.id.panel_expanded_header);
        pulldownHeader = findViewById(R.id.player_header_pulldown);
        moreButton = findViewById(R.id.player_more);
        speedButton = findViewById(R.id.playback_speed_control);
        repeatButton = findViewById(R.id.repeat_toggle_button);
        fullscreenButton = findViewById(R.id.fullscreen_button);
        fullscreenRow1 = findViewById(R.id.fullscreen_controller_row_1);
        fullscreenRow2 = findViewById(R.id.fullscreen_controller_row_2);
        ImageView castButtonNoDevices = findViewById(R.id.cast_button_no_devices);
        prevTrackButton = findViewById(R.id.exo_prev_custom);
        nextTrackButton = findViewById(R.id.exo_next_custom);
        sermonNotesButton = findViewById(R.id.btn_sermon_notes);
        mediaRouteButton = findViewById(R.id.media_route_button_player);
        formatRadioGroup = findViewById(R.id.preferred_format_container);
        audioFormatButton = findViewById(R.id.preferred_format_audio);
        videoFormatButton = findViewById(R.id.preferred_format_video);
        pipButton = findViewById(R.id.pip_button);

        if(playerControls != null) {
            // Rewind and fast-forward step by 30 seconds (30000 ms) on both the control bar and
            // the video view.
            playerControls.setRewindIncrementMs(30000);
            playerControls.setFastForwardIncrementMs(30000);
        }

        if(playerView != null) {
            // The width is fixed and the height follows the video's aspect ratio.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);

            playerView.setFastForwardIncrementMs(30000);
            playerView.setRewindIncrementMs(30000);
        }

        // If the cast framework throws at setup, the error is logged and the remaining setup still
        // runs.
        try {
            CastButtonFactory.setUpMediaRouteButton(getContext(), mediaRouteButton);
        } catch (RuntimeException e) {
            logger.log("error", "MediaPlayerView", "Error while performing setUpMediaRouteButton(). " + e.getLocalizedMessage());
        }

        // These calls use the fullscreen, speed and picture-in-picture views without null checks,
        // so the layout must contain them.
        setupFullscreenToggle();
        setupSpeedControl();
        setupPipButton();
    }

    private void setupFullscreenToggle() {
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        // Created once and reused on every entry to fullscreen. Its onStart and onStop keep the
        // orientation in step with the dialog being shown or dismissed.
        fullscreenDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // A back press while fullscreen first moves the player view back into the panel,
                // then lets the dialog handle the press.
                if (isFullscreen)
                    exitFullscreen();
                super.onBackPressed();
            }
            @Override
            protected void onStart() {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            @Override
            protected void onStop() {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        };
    }

    private void setupSpeedControl() {
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speedDialog.show();
            }
        });

        // Only puts the saved label, or "1.00x" if none is saved, on the button; here the speed is
        // not applied to any player.
        String selectedSpeed = preferences.getString("pref_playback_speed", speedLabels[2].toString());
        speedButton.setText(selectedSpeed);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setItems(speedLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a player, a choice leaves the preference, the button label and analytics
                // untouched.
                if(player == null) {
                    return;
                }

                String labelSpeed = speedLabels[which].toString();
                // For example, choosing index 1 turns "1.25x" into the rate for
                // PlaybackParameters, saves "1.25x" under pref_playback_speed and shows it on the
                // button.
                float selectedSpeed = AppUtils.parsePlaybackSpeed(labelSpeed);
                PlaybackParameters playbackParams = new PlaybackParameters(selectedSpeed);
                if(player != null) {
                    preferences.edit().putString("pref_playback_speed", labelSpeed).apply();
                    player.setPlaybackParameters(playbackParams);
                }
                speedButton.setText(speedLabels[which]);
                speedTracker.trackPlaybackSpeed(labelSpeed);
            }
        });

        // Built once; every click on the speed button shows this same dialog.
        speedDialog = builder.create();
    }

    private boolean isCastingEnabled() {
        // Reads whether the application has an active cast session, separately from the isCasting
        // flag set through setIsCasting.
        return ((MainApplication) activity.getApplication()).isCastSessionActive();
    }

    private void enterFullscreen() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        // A view can have only one parent, so the player view is detached from the panel before it
        // is added to the dialog at full size.
        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        isFullscreen = true;
        // Showing the dialog runs its onStart, which turns the activity to landscape.
        fullscreenDialog.show();

        fullscreenRow1.setVisibility(VISIBLE);
        fullscreenRow2.setVisibility(VISIBLE);

        // Picture-in-picture is hidden while fullscreen; exitFullscreen checks the device again
        // when leaving.
        pipButton.setVisibility(GONE);
    }

    private void exitFullscreen() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        ConstraintLayout albumArtLayout = findViewById(R.id.album_art_container);
        // Added without layout params, so the album art container's default params apply.
        albumArtLayout.addView(playerView);
        isFullscreen = false;
        // Dismissing runs the dialog's onStop, which returns the activity to portrait.
        fullscreenDialog.dismiss();

        fullscreenRow1.setVisibility(GONE);
        fullscreenRow2.setVisibility(GONE);

        updatePipButtonVisibility();
    }

    private void setupPipButton() {
        // Starts VideoViewActivity. After 400 ms it detaches the player from this view's surface
        // and clicks the pulldown header, which runs whatever listener
        // setPulldownHeaderButtonClickListener installed.
        pipButton.setOnClickListener((view) -> {
            Intent intent = new Intent(activity, VideoViewActivity.class);
            activity.startActivity(intent);

            new Handler().postDelayed(() -> {
                playerView.setPlayer(null);
                pulldownHeader.performClick();
            }, 400);
        });
        updatePipButtonVisibility();
    }

    /**
     * Shows the button only on API 26 (O) or later when the package manager reports the
     * picture-in-picture feature; every other path hides it.
     */
    private void updatePipButtonVisibility() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(activity != null) {
                PackageManager pm = activity.getPackageManager();
                if(pm != null) {
                    if (pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                        pipButton.setVisibility(VISIBLE);
                        return;
                    }
                }
            }
        }

        pipButton.setVisibility(GONE);
    }

    /**
     * Set the series
     *
     * @param title A series title
     */
    public void setSeriesTitle(String title) {
        if(seriesTitleView == null) {
            return;
        }
        seriesTitleView.setText(title);
    }

    /**
     * Set the series meta shown
     *
     * @param shown A boolean to describe if the series meta is shown
     */
    public void setSeriesMetaShown(boolean shown) {
        if(seriesInfoContainer == null) {
            return;
        }
        if(shown) {
            seriesInfoContainer.setVisibility(VISIBLE);
        } else {
            seriesInfoContainer.setVisibility(GONE);
        }
    }

    /**
     * Set the series header title in the header pull down container layout
     *
     * @param title A title for the series header
     */
    public void setSeriesHeaderTitle(String title) {
        if(seriesHeaderView == null) {
            return;
        }
        seriesHeaderView.setText(title);
    }

    /**
     * Set the title.
     *
     * @param title A title.
     */
    public void setTitle(String title) {
        if(titleView == null) {
            return;
        }
        titleView.setText(title);
    }

    /**
     * Set the artist.
     *
     * @param artist A artist.
     */
    public void setArtist(String artist) {
        if(artistView == null) {
            return;
        }
        artistView.setText(artist);
    }

    /**
     * Set the image view.
     *
     * @param url A image url.
     */
    public void setImage(String url) {
        if(artView == null) {
            return;
        }

        // A non-empty URL loads into both art views and refreshes the background. A null or empty
        // one only puts the placeholder in the square view and leaves artWideView, artUrl and the
        // background unchanged.
        if(url != null && !url.isEmpty()) {
            artUrl = url;
            Glide.with(getContext()).load(url)
                    .placeholder(R.drawable.album_placeholder_72dp)
                    .into(artView);
            Glide.with(getContext()).load(url)
                    .placeholder(R.drawable.album_placeholder_72dp)
                    .into(artWideView);
            applyArtBackground();
        } else {
            Picasso.get().load(R.drawable.album_placeholder_72dp)
                    .into(artView);
        }
    }

    /**
     * Set if casting is happening
     *
     * @param isCasting A boolean for if casting is happening
     */
    public void setIsCasting(boolean isCasting) {
        this.isCasting = isCasting;
    }

    /**
     * Attach the current player and show the video or the artwork for the current playback state.
     *
     * @param serviceStatus The status of the media service.
     */
    public void updatePlayer(String serviceStatus) {
        // Without the control bar the whole update is skipped, including choosing the player.
        if(playerControls == null) {
            return;
        }

        DrawerActivity drawerActivity = (DrawerActivity) activity;
        if(isCasting) {
            player = drawerActivity.getCastPlayer();
        } else {
            player = drawerActivity.getPlayer();
        }

        // The spinner shows for any status that begins with "loading"; a null status hides it.
        if(serviceStatus != null && serviceStatus.startsWith("loading")) {
            bufferingView.setVisibility(VISIBLE);
        } else {
            bufferingView.setVisibility(GONE);
        }

        // Setting null first makes the controls drop the player and take it again, even when the
        // same instance is passed.
        playerControls.setPlayer(null);
        playerControls.setPlayer(player);

        MediaService service = drawerActivity.getMediaService();
        if(service != null) {
            playbackState = service.getPlaybackState();
        }

        // Any state outside 0 to 3 leaves the surface and art views as they were.
        switch(playbackState) {
            case 0:
            case 2:
                playerView.setVisibility(GONE);
                playerView.setPlayer(null);
                artView.setVisibility(VISIBLE);
                artWideView.setVisibility(GONE);
                break;
            case 1:
                // During an active cast session, video plays on the remote device, so the panel
                // shows the wide art instead of the surface.
                if(isCastingEnabled()) {
                    playerView.setVisibility(GONE);
                    playerView.setPlayer(null);
                    artView.setVisibility(GONE);
                    artWideView.setVisibility(VISIBLE);
                } else {
                    playerView.setVisibility(VISIBLE);
                    // The surface always gets the local player, even when isCasting chose the cast
                    // player for the controls.
                    playerView.setPlayer(drawerActivity.getPlayer());
                    artView.setVisibility(GONE);
                    artWideView.setVisibility(GONE);
                }
                break;
            case 3:
                playerView.setVisibility(GONE);
                playerView.setPlayer(null);
                artView.setVisibility(GONE);
                artWideView.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Set the more button click listener.
     *
     * @param onClickListener A onClickListener method
     */
    public void setMoreButtonClickListener(OnClickListener onClickListener) {
        if(moreButton == null) {
            return;
        }
        moreButton.setOnClickListener(onClickListener);
    }

    /**
     * Set the next button click listener.
     *
     * @param onClickListener A onClickListener method
     */
    public void setNextButtonClickListener(OnClickListener onClickListener) {
        if(nextTrackButton == null) {
            return;
        }
        nextTrackButton.setOnClickListener(onClickListener);
    }

    /**
     * Set the next track button enabled setting.
     *
     * @param enabled A boolean to set the next track button to enabled.
     */
    public void setNextTrackButtonEnabled(boolean enabled) {
        if(prevTrackButton == null) {
            return;
        }

        // A disabled button is dimmed to 30% opacity; enabling it restores full opacity.
        nextTrackButton.setEnabled(enabled);
        if(enabled) {
            nextTrackButton.setAlpha(1.0f);
        } else {
            nextTrackButton.setAlpha(0.3f);
        }
    }

    /**
     * Set the preferred format according to the radio button group's selected item.
     *
     * @param preferredFormat A string for the preferred format.
     */
    public void setPreferredFormat(String preferredFormat) {
        if(formatRadioGroup == null) {
            return;
        }

        // Any value other than "video", including an empty string, checks the audio button; the
        // argument must not be null.
        if(preferredFormat.equals("video")) {
            formatRadioGroup.check(R.id.preferred_format_video);
        } else {
            formatRadioGroup.check(R.id.preferred_format_audio);
        }
    }

    /**
     * Set the preferred format click listener.
     *
     * @param onClickListener A onClickListener.
     */
    public void setPreferredFormatClickListener(OnClickListener onClickListener) {
        // Both buttons share one listener, so the caller tells them apart by the clicked view; if
        // either button is missing, neither gets it.
        if(audioFormatButton != null && videoFormatButton != null) {
            audioFormatButton.setOnClickListener(onClickListener);
            videoFormatButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Set the preferred format switch as shown or hidden
     *
     * @param isShown A boolean for if the preferred format switch is visible
     */
    public void setPreferredFormatSwitchShown(boolean isShown) {
        if(formatRadioGroup == null) {
            return;
        }

        if(isShown) {
            formatRadioGroup.setVisibility(VISIBLE);
        } else {
            formatRadioGroup.setVisibility(GONE);
        }
    }

    /**
     * Set the previous button click listener.
     *
     * @param onClickListener A onClickListener method
     */
    public void setPrevButtonClickListener(OnClickListener onClickListener) {
        if(prevTrackButton == null) {
            return;
        }
        prevTrackButton.setOnClickListener(onClickListener);
    }

    /**
     * Set the previous track button enabled setting.
     *
     * @param enabled A boolean to set the previous track button to enabled.
     */
    public void setPreviousTrackButtonEnabled(boolean enabled) {
        if(prevTrackButton == null) {
            return;
        }

        prevTrackButton.setEnabled(enabled);
        if(enabled) {
            prevTrackButton.setAlpha(1.0f);
        } else {
            prevTrackButton.setAlpha(0.3f);
        }
    }

    /**
     * Set the pulldown header button click listener.
     *
     * @param onClickListener A onClickListener method
     */
    public void setPulldownHeaderButtonClickListener(OnClickListener onClickListener) {
        if(pulldownHeader == null) {
            return;
        }
        pulldownHeader.setOnClickListener(onClickListener);
    }

    /**
     * Set the repeat button click listener.
     *
     * @param onClickListener A onClickListener method
     */
    public void setRepeatButtonClickListener(OnClickListener onClickListener) {
        if(repeatButton == null) {
            return;
        }
        repeatButton.setOnClickListener(onClickListener);
    }

    /**
     * Set the repeat mode of the repeat button.
     *
     * @param repeatMode A repeat mode setting for the repeat button
     */
    public void setRepeatMode(RepeatButton.RepeatMode repeatMode) {
        if(repeatButton == null) {
            return;
        }
        repeatButton.setState(repeatMode);
    }

    /**
     * Set the click listener on the sermon notes button
     *
     * @param onClickListener A click listener method
     */
    public void setSermonNotesClickListener(OnClickListener onClickListener) {
        if(sermonNotesButton == null) {
            return;
        }

        sermonNotesButton.setOnClickListener(onClickListener);
    }

    /**
     * Set the sermon notes button visibility
     *
     * @param isVisible A boolean for if the sermon notes button is visible
     */
    public void setSermonNotesVisibility(boolean isVisible) {
        if(sermonNotesButton == null) {
            return;
        }

        if(isVisible) {
            sermonNotesButton.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the button's space, so hiding it does not shift the surrounding
            // layout.
            sermonNotesButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Set the sermon notes button label
     *
     * @param text A 'button title' string for the sermon notes button
     */
    public void setSermonNotesButtonLabelText(String text) {
        if(sermonNotesButton == null) {
            return;
        }

        sermonNotesButton.setText(text);
    }

    /**
     * Initialize the services
     *
     * @param context A context.
     */
    private void initServices(Context context) {
        logger = AppLogger.getInstance(context);
        speedTracker = new AnalyticsHelper(context);
        MediaRouter.getInstance(context);
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        builder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
        builder.build();

        httpClient = new OkHttpClient.Builder().build();

        // Reads preferences through activity, so each constructor assigns activity before calling
        // this.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates media_player_view into this view as its parent, so later findViewById calls
        // search the inflated children.
        inflater.inflate(R.layout.media_player_view, this);
    }

    /**
     * Measures every child at exactly this view's measured size and places it at the top-left,
     * instead of using LinearLayout's own layout pass; before the first measure the size is 0, so
     * the children collapse to 0 by 0.
     */
    void layoutChildViews() {
        //Loop through all the views and manually layout them at their measured width/height
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            v.measure(
                    MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.EXACTLY));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
    }

    public void applyArtBackground() {
        if(containerLayout == null) {
            return;
        }

        if(activity == null) {
            return;
        }

        // Resets to the default gradient first, so the colour of earlier artwork does not remain
        // when the fetch is skipped or fails; the reset is posted so it runs on the UI thread.
        activity.runOnUiThread(() -> {
            containerLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.player_gradient));
        });

        // No palette is fetched without an art URL or while video is showing (state 1).
        if(artUrl == null || playbackState == 1) {
            return;
        }

        // For example, an art URL ending in a.jpg becomes a.jpg?palette=json&w=100&h=100; any
        // query parameters already in the URL are kept.
        String paletteUrl = Uri.parse(artUrl).buildUpon().appendQueryParameter("palette" ,"json").appendQueryParameter("w", "100").appendQueryParameter("h", "100").toString();

        Request request = new Request.Builder()
                .url(paletteUrl)
                .get()
                .build();

        Call call = httpClient.newCall(request);
        // OkHttp runs these callbacks on a background thread, so the background change is posted
        // back through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.log("error", "MediaPlayerView", "Failed to verify purchase");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it.
                    String responseBody = response.body().string();
                    JsonElement jsonElement;
                    JsonObject jsonObject;
                    JsonElement jsonObjectProp;

                    if (responseBody != null && !responseBody.isEmpty()) {
                        JsonParser parser = new JsonParser();
                        // A body that is not JSON, such as the image itself, leaves the default
                        // gradient.
                        try {
                            jsonElement = parser.parse(responseBody);
                        } catch (JsonParseException e) {
                            return;
                        }
                        if (!jsonElement.isJsonObject()) {
                            return;
                        }

                        jsonObject = jsonElement.getAsJsonObject();

                        // The expected shape is {"dominant_colors":{"muted_dark":{"hex":...}}};
                        // any missing or non-object step returns and leaves the default gradient
                        // in place.
                        if (!jsonObject.has("dominant_colors")) {
                            return;
                        }

                        jsonObjectProp = jsonObject.get("dominant_colors");
                        if (jsonObjectProp == null || !jsonObjectProp.isJsonObject()) {
                            return;
                        }

                        jsonObject = jsonObjectProp.getAsJsonObject();
                        jsonObjectProp = jsonObject.get("muted_dark");
                        if (jsonObjectProp == null || !jsonObjectProp.isJsonObject()) {
                            return;
                        }

                        jsonObject = jsonObjectProp.getAsJsonObject();
                        jsonObjectProp = jsonObject.get("hex");
                        if(jsonObjectProp == null) {
                            return;
                        }

                        final JsonElement hex = jsonObjectProp;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The value must be a colour string that Color.parseColor accepts,
                                // such as #1A2B3C.
                                String hexString = hex.getAsString();
                                // The gradient runs from the muted dark colour at the top to black
                                // at the bottom.
                                GradientDrawable shape = new GradientDrawable(
                                        GradientDrawable.Orientation.TOP_BOTTOM,
                                        new int[]{Color.parseColor(hexString), Color.BLACK});
                                shape.setCornerRadius(0f);

                                if (containerLayout != null) {
                                    containerLayout.setBackground(shape);
                                }
                            }
                        });
                    }

                } else {
                    Log.d("MediaPlayerView", "onResponse: ");
                    // An unsuccessful response is closed without being read, and the background
                    // stays the default gradient.
                    response.close();
                }
            }
        });
    }
}

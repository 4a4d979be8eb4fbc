/*
 * Builds the player screen. onCreate retains the instance, requests portrait orientation, gets the
 * shared AppLogger and touches the media router. onCreateView looks up the layout's views, hides
 * the custom play button, configures the control and player views when present, and wires the cast
 * route button. onDestroy releases the Mux stats object when one is set. Only the player views,
 * the play button, the route button and the root view are kept in fields.
 */
package com.lorvato.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.lorvato.R;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppLogger;
import com.lorvato.ui.RepeatButton;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

import okhttp3.OkHttpClient;

/**
 * Inflates the player layout, sets 30-second seek steps, sets up the media route button, and locks
 * the screen to portrait in onCreate.
 */
public class MediaPlayerFragment extends Fragment {
    /**
     * Log tag used when the route button setup fails.
     */
    private static final String TAG = MediaPlayerFragment.class.getSimpleName();
    private View rootView;

    private PlayerControlView playbackControls;
    private PlayerView playerView;

    private ImageButton playButton;
    private MediaRouteButton mediaRouteButton;

    private MuxStatsExoPlayer muxStats;

    private AppLogger logger;

    @Override
    public void onDestroy() {
        // Released only when set, and before super.onDestroy().
        if (muxStats != null) {
            muxStats.release();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_media_player, container, false);

        LinearLayout mediaPlayerContainer = rootView.findViewById(R.id.media_player_container);

        TextView seriesTitle = rootView.findViewById(R.id.series_title);
        View seriesInfoContainer = rootView.findViewById(R.id.series_info_container);
        TextView seriesHeaderTitle = rootView.findViewById(R.id.series_header_title);

        TextView titleMain = rootView.findViewById(R.id.title_main);
        TextView artistMain = rootView.findViewById(R.id.artist_main);

        playbackControls = rootView.findViewById(R.id.playback_controls);
        playerView = rootView.findViewById(R.id.video_player);

        View albumArtContainer = rootView.findViewById(R.id.album_art_container);
        ImageView art = rootView.findViewById(R.id.art);
        ImageView artWide = rootView.findViewById(R.id.art_wide);

        TextView exoPosition = rootView.findViewById(R.id.exo_position);
        TextView exoDuration = rootView.findViewById(R.id.exo_duration);

        ProgressBar buffering = rootView.findViewById(R.id.buffering);

        ImageButton playPause = rootView.findViewById(R.id.play_pause);
        ImageButton prev = rootView.findViewById(R.id.prev);

        DefaultTimeBar exoProgress = rootView.findViewById(R.id.exo_progress);
        ImageButton exoPlay = rootView.findViewById(R.id.exo_play);
        playButton = rootView.findViewById(R.id.exo_play_custom);

        View panelExpandedHeader = rootView.findViewById(R.id.panel_expanded_header);
        View pullDownArrow = rootView.findViewById(R.id.player_header_pulldown);
        Button playerMore = rootView.findViewById(R.id.player_more);

        Button playbackSpeedControl = rootView.findViewById(R.id.playback_speed_control);
        RepeatButton repeatToggleButton = rootView.findViewById(R.id.repeat_toggle_button);
        FrameLayout fullscreenButton = rootView.findViewById(R.id.fullscreen_button);

        View fullscreenControllerRow1 = rootView.findViewById(R.id.fullscreen_controller_row_1);
        View fullscreenControllerRow2 = rootView.findViewById(R.id.fullscreen_controller_row_2);

        TextView castOverlayPlayer = rootView.findViewById(R.id.cast_overlay_player);
        ImageView castButtonNoDevices = rootView.findViewById(R.id.cast_button_no_devices);

        ImageButton exoPrevCustom = rootView.findViewById(R.id.exo_prev_custom);
        ImageButton exoNextCustom = rootView.findViewById(R.id.exo_next_custom);

        Button btnSermonNotes = rootView.findViewById(R.id.btn_sermon_notes);
        mediaRouteButton = rootView.findViewById(R.id.media_route_button_player);

        // Unlike playbackControls and playerView, playButton is not null-checked, so the layout
        // must contain exo_play_custom.
        playButton.setVisibility(View.GONE);
        if (playbackControls != null) {
            // 30000 ms is 30 seconds per rewind or fast-forward step. The same step is set on the
            // controls and on the player view, each only if the layout has it.
            playbackControls.setRewindIncrementMs(30000);
            playbackControls.setFastForwardIncrementMs(30000);
        }
        if (playerView != null) {
            // With RESIZE_MODE_FIXED_WIDTH the video keeps the view's width, and its height
            // follows the video's aspect ratio.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            playerView.setFastForwardIncrementMs(30000);
            playerView.setRewindIncrementMs(30000);
        }

        // A RuntimeException here is logged and not rethrown, so the view is still returned.
        // Logging needs logger, which onCreate assigns.
        try {
            // Binds the route button to the Cast framework so it can show and select cast devices.
            CastButtonFactory.setUpMediaRouteButton(getActivity(), mediaRouteButton);
        } catch (RuntimeException e) {
            logger.log("error", TAG, "Error while performing setUpMediaRouteButton(). " + e.getLocalizedMessage());
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a retained instance, onCreate does not run again on a configuration change, so
        // logger and the orientation request are set once.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // getActivity() may return null, so the orientation is only locked when a value is present.
        if (getActivity() != null) {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must be assigned before onCreateView, whose catch block logs through it.
        logger = AppLogger.getInstance(getContext());

        new AnalyticsHelper(getActivity());

        MediaRouter.getInstance(getActivity());

        MediaRouteSelector.Builder mediaRouteSelectorBuilder = new MediaRouteSelector.Builder();
        mediaRouteSelectorBuilder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
        mediaRouteSelectorBuilder.build();

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        OkHttpClient okHttpClient = okHttpClientBuilder.build();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


}

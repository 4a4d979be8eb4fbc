/*
 * Connects a native player view to React Native. createViewInstance builds or reuses the view,
 * copies in cached track props and hands the view the listener fields, each of which sends a
 * direct event to JS under rootView's id. getExportedCustomDirectEventTypeConstants registers
 * those event names. Most props go straight to the view and are dropped while it is null, and a
 * few only log. Creating a view while the application flags picture-in-picture also clears the
 * flag and starts VideoViewActivity with a leave action.
 */
package com.lorvato.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.lorvato.DrawerActivity;
import com.lorvato.MainApplication;
import com.lorvato.R;
import com.lorvato.VideoViewActivity;

import java.util.Map;

/**
 * Registers under "MediaPlayer". Props that arrive before the view exists are kept in fields and
 * applied when a view is created. The last view is reused only while no parent holds it and its
 * activity is the current one.
 */
@ReactModule(name = MediaPlayerManager.REACT_CLASS)
public class MediaPlayerManager extends SimpleViewManager<MediaPlayerView> {
  public static final String REACT_CLASS = "MediaPlayer";
  /**
   * Listeners read this field's id at click time, so their events are addressed to the view most
   * recently returned by createViewInstance.
   */
  MediaPlayerView rootView;

  /**
   * Set only when a setter is called with a null view; createViewInstance then copies them into
   * every view it returns, so they keep their last cached value.
   */
  String trackArtist;
  String trackTitle;
  String imageURL;

  @Override
  protected MediaPlayerView createViewInstance(ThemedReactContext reactContext) {
    if (rootView == null
        || rootView.getParent() != null
        || rootView.getContext() != reactContext.getCurrentActivity()) {
      // A new view is built on the current Activity, which matches the context check above.
      rootView = new MediaPlayerView(reactContext.getCurrentActivity());
    }

    // Set track title, artist and image
    rootView.setTitle(trackTitle);
    rootView.setArtist(trackArtist);
    rootView.setImage(imageURL);

    // Button click listeners
    rootView.setPrevButtonClickListener(previousOnClickListener);
    rootView.setNextButtonClickListener(nextOnClickListener);
    rootView.setSermonNotesClickListener(sermonNotesOnClickListener);
    rootView.setPulldownHeaderButtonClickListener(pullDownButtonOnClickListener);
    rootView.setRepeatButtonClickListener(repeatButtonOnClickListener);
    rootView.setMoreButtonClickListener(moreButtonOnClickListener);
    rootView.setPreferredFormatClickListener(preferredFormatOnClickListener);

    // If there is an active Pip session
    MainApplication application = (MainApplication) reactContext.getApplicationContext();
    // The flag is cleared before the activity starts, so only the first view created after
    // picture-in-picture sends the leave intent.
    if (application.isInPictureInPicture()) {
      // Clear the flag
      application.setInPictureInPicture(false);
      // Start the VideoViewActivity and notify it that we left PIP
      Intent intent = new Intent(reactContext, VideoViewActivity.class);
      intent.setAction("ACTION_LEAVE_PIP");
      // Started from the current Activity rather than from the React context.
      reactContext.getCurrentActivity().startActivity(intent);
    }
    return rootView;
  }

  // Registers the direct events sent by the click listeners below
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    Map<String, Object> export = super.getExportedCustomDirectEventTypeConstants();
    // The base class may return null, in which case a new map is used. Each entry below maps an
    // event name to a registrationName with the same text, which is the JS prop that receives the
    // event sent by the matching listener.
    export = (export == null ? MapBuilder.newHashMap() : export);

    // Media Player events
    export.put(
        "onPreviousTrackButtonTapped",
        MapBuilder.of("registrationName", "onPreviousTrackButtonTapped"));
    export.put(
        "onNextTrackButtonTapped",
        MapBuilder.of("registrationName", "onNextTrackButtonTapped"));
    export.put(
        "onReadSermonNotesButtonTapped",
        MapBuilder.of("registrationName", "onReadSermonNotesButtonTapped"));
    export.put(
        "onDismissButtonTapped",
        MapBuilder.of("registrationName", "onDismissButtonTapped"));
    export.put(
        "onRepeatButtonTapped",
        MapBuilder.of("registrationName", "onRepeatButtonTapped"));
    export.put(
        "onMoreButtonTapped",
        MapBuilder.of("registrationName", "onMoreButtonTapped"));
    export.put(
        "onPreferredFormatTapped",
        MapBuilder.of("registrationName", "onPreferredFormatTapped"));

    return export;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  // PROPS
  @ReactProp(name = "castConnectionState")
  public void setCastConnectionState(MediaPlayerView view, String state) {
    // Props without a view are dropped here, unlike the cached track props.
    if (view == null) {
      return;
    }

    // Only the exact, case-sensitive "Connected" turns casting on; null or any other text turns it
    // off.
    if ("Connected".equals(state)) {
      view.setIsCasting(true);
    } else {
      view.setIsCasting(false);
    }
    Log.d("TTT", "castConnectionState: " + state);
  }

  @ReactProp(name = "collectionMetadataShown")
  public void setCollectionMetadataShown(MediaPlayerView view, boolean shown) {
    if (view == null) {
      return;
    }

    Log.d("TTT", "collectionMetadataShown: " + shown);
    view.setSeriesMetaShown(shown);
  }

  @ReactProp(name = "collectionTitle")
  public void setCollectionTitle(MediaPlayerView view, String title) {
    if (view == null) {
      return;
    }

    Log.d("TTT", "collectionTitle: " + title);
    view.setSeriesTitle(title);
  }

  @ReactProp(name = "collectionType")
  public void setCollectionType(MediaPlayerView view, String type) {
    if (view == null) {
      return;
    }

    // Null becomes empty and the type is lowercased, so matching ignores case: "Series" picks the
    // series string, "" clears the header, and an unlisted type such as "album" becomes "PLAYING
    // FROM ALBUM".
    String parsedType = type == null ? "" : type.toLowerCase();
    if (parsedType == null) {
      view.setSeriesHeaderTitle("");
    } else if (parsedType.equals("series")) {
      view.setSeriesHeaderTitle(
          view.getResources().getString(R.string.player_collection_title_series));
    } else if (parsedType.equals("chromecast")) {
      view.setSeriesHeaderTitle(
          view.getResources().getString(R.string.player_collection_title_cast));
    } else if (parsedType.equals("playlist")) {
      view.setSeriesHeaderTitle(
          view.getResources().getString(R.string.player_collection_title_playlist));
    } else if (!parsedType.isEmpty()) {
      view.setSeriesHeaderTitle("PLAYING FROM " + parsedType.toUpperCase());
    } else {
      view.setSeriesHeaderTitle("");
    }

    Log.d("TTT", "collectionType: " + parsedType);
  }

  @ReactProp(name = "currentPreferredFormat")
  public void setCurrentPreferredFormat(MediaPlayerView view, String preferredFormat) {
    // A null format leaves the view's current format unchanged.
    if (view == null || preferredFormat == null) {
      return;
    }
    view.setPreferredFormat(preferredFormat);
  }

  @ReactProp(name = "currentRepeatMode")
  public void setCurrentRepeatMode(MediaPlayerView view, String repeatMode) {
    if (view == null || repeatMode == null) {
      return;
    }

    // Matching ignores case, so "ONE" repeats one track; unrecognised values leave the repeat mode
    // as it was.
    String parsedRepeatMode = repeatMode.toLowerCase();
    switch (parsedRepeatMode) {
      case "none":
        view.setRepeatMode(RepeatButton.RepeatMode.STATE_REPEAT_OFF);
        break;
      case "one":
        view.setRepeatMode(RepeatButton.RepeatMode.STATE_REPEAT_ONE);
        break;
      case "all":
        view.setRepeatMode(RepeatButton.RepeatMode.STATE_REPEAT_ALL);
        break;
      default:
        break;
    }
  }

  @ReactProp(name = "duration")
  public void setDuration(MediaPlayerView view, int duration) {
    if (view == null) {
      return;
    }

    // Duration is only logged; the view is not updated.
    Log.d("TTT", "duration: " + duration);
  }

  @ReactProp(name = "elapsed")
  public void setElapsed(MediaPlayerView view, int elapsed) {
    if (view == null) {
      return;
    }

    // Elapsed time is only logged as well.
    Log.d("TTT", "elapsed: " + elapsed);
  }

  @ReactProp(name = "imageURL")
  public void setImageURL(MediaPlayerView view, String imageURL) {
    if (view == null) {
      // Kept for createViewInstance, which applies it to the next view it returns.
      this.imageURL = imageURL;
      return;
    }
    view.setImage(imageURL);
  }

  @ReactProp(name = "nextTrackButtonEnabled")
  public void setNextTrackButtonEnabled(MediaPlayerView view, Boolean enabled) {
    if (view == null) {
      return;
    }
    // A null prop counts as disabled.
    view.setNextTrackButtonEnabled(enabled != null && enabled);
  }

  @ReactProp(name = "playerState")
  public void setPlayerState(MediaPlayerView view, String playerState) {
    if (view == null) {
      return;
    }
    Log.d("TTT", "playerState: " + playerState);
    // The raw state string is passed on, and the view interprets it.
    view.updatePlayer(playerState);
  }

  @ReactProp(name = "preferredFormatSelectorShown")
  public void setPreferredFormatSwitchShown(MediaPlayerView view, Boolean shown) {
    if (view == null) {
      return;
    }
    // Null hides the selector.
    view.setPreferredFormatSwitchShown(shown == null ? false : shown);
  }

  @ReactProp(name = "previousTrackButtonEnabled")
  public void setPreviousTrackButtonEnabled(MediaPlayerView view, Boolean enabled) {
    if (view == null) {
      return;
    }
    view.setPreviousTrackButtonEnabled(enabled != null && enabled);
  }

  @ReactProp(name = "readSermonNotesButtonShown")
  public void setReadSermonNotesButtonShown(MediaPlayerView view, Boolean shown) {
    if (view == null) {
      return;
    }
    // Null hides the button.
    view.setSermonNotesVisibility(shown == null ? false : shown);
  }

  @ReactProp(name = "sermonNotesButtonLabelText")
  public void setSermonNotesButtonLabelText(MediaPlayerView view, String buttonText) {
    // A null label keeps the current one.
    if (view == null || buttonText == null) {
      return;
    }
    view.setSermonNotesButtonLabelText(buttonText);
  }

  @ReactProp(name = "trackArtist")
  public void setTrackArtist(MediaPlayerView view, String artist) {
    if (view == null) {
      // Cached like imageURL for the next created view.
      trackArtist = artist;
      return;
    }
    view.setArtist(artist);
  }

  @ReactProp(name = "trackTitle")
  public void setTrackTitle(MediaPlayerView view, String title) {
    if (view == null) {
      trackTitle = title;
      return;
    }
    view.setTitle(title);
  }

  // CALLBACKS
  // Previous button on click listener
  public View.OnClickListener previousOnClickListener =
      view -> {
        // Looks up the current React context through the application's host at click time, then
        // sends the event with no payload to the JS component whose tag is rootView's id.
        MainApplication application =
            ((MainApplication) view.getContext().getApplicationContext());
        application
            .getReactNativeHost()
            .getReactInstanceManager()
            .getCurrentReactContext()
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(rootView.getId(), "onPreviousTrackButtonTapped", null);
      };

  // Next button on click listener
  public View.OnClickListener nextOnClickListener =
      view -> {
        // Same lookup and dispatch as the previous-track listener; only the event name differs.
        MainApplication application =
            ((MainApplication) view.getContext().getApplicationContext());
        application
            .getReactNativeHost()
            .getReactInstanceManager()
            .getCurrentReactContext()
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(rootView.getId(), "onNextTrackButtonTapped", null);
      };

  // Sermon notes button on click listener
  public View.OnClickListener sermonNotesOnClickListener =
      view -> {
        MainApplication application =
            ((MainApplication) view.getContext().getApplicationContext());
        application
            .getReactNativeHost()
            .getReactInstanceManager()
            .getCurrentReactContext()
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(rootView.getId(), "onReadSermonNotesButtonTapped", null);
      };

  // Pull down header button on click listener
  public View.OnClickListener pullDownButtonOnClickListener =
      (View view) -> {
        // The pull-down header button is reported to JS as a dismiss tap.
        MainApplication application =
            ((MainApplication) view.getContext().getApplicationContext());
        application
            .getReactNativeHost()
            .getReactInstanceManager()
            .getCurrentReactContext()
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(rootView.getId(), "onDismissButtonTapped", null);
      };

  // Repeat button on click listener
  public View.OnClickListener repeatButtonOnClickListener =
      (View view) -> {
        MainApplication application =
            ((MainApplication) view.getContext().getApplicationContext());
        application
            .getReactNativeHost()
            .getReactInstanceManager()
            .getCurrentReactContext()
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(rootView.getId(), "onRepeatButtonTapped", null);
      };

  // More button on click listener
  public View.OnClickListener moreButtonOnClickListener =
      (view) -> {
        MainApplication application =
            ((MainApplication) view.getContext().getApplicationContext());
        application
            .getReactNativeHost()
            .getReactInstanceManager()
            .getCurrentReactContext()
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(rootView.getId(), "onMoreButtonTapped", null);
      };

  // Preferred format on click listener
  public View.OnClickListener preferredFormatOnClickListener =
      (view -> {
        // The React context is kept in a local because this listener uses it twice: once to reach
        // the Activity that stops playback and once to send an event with a payload.
        ReactContext reactContext =
            ((MainApplication) view.getContext().getApplicationContext())
                .getReactNativeHost()
                .getReactInstanceManager()
                .getCurrentReactContext();
        // Stopping the media service runs first; any failure, including a current Activity that is
        // not a DrawerActivity, is caught and printed so the event is still sent.
        try {
          DrawerActivity activity = (DrawerActivity) reactContext.getCurrentActivity();
          activity.getMediaService().stop();
        } catch (Exception e) {
          e.printStackTrace();
        }

        // The cast assumes the clicked view is a RadioButton.
        boolean checked = ((RadioButton) view).isChecked();
        String format = "";
        // The format stays empty unless the clicked button is checked and has one of the two
        // format ids; checking the video button sends { format: "video" }.
        switch (view.getId()) {
          case R.id.preferred_format_audio:
            if (checked) {
              format = "audio";
            }
            break;

          case R.id.preferred_format_video:
            if (checked) {
              format = "video";
            }
            break;
        }

        WritableMap params = Arguments.createMap();
        params.putString("format", format);

        // Unlike the other listeners, this event carries the params map.
        reactContext
            .getJSModule(RCTEventEmitter.class)
            .receiveEvent(rootView.getId(), "onPreferredFormatTapped", params);
      });
}

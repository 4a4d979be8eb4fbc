/*
 * An image button with three download states exposed as custom drawable states, so a state-list
 * drawable can pick an image for each state. setState stores the state and refreshes, which makes
 * Android call onCreateDrawableState again.
 */
package com.lorvato.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.lorvato.R;

public class DownloaderButton extends AppCompatImageButton {

  /** Downloader Button States */
  public enum DownloadState {
    STATE_NOT_DOWNLOADED,
    STATE_DOWNLOADING,
    STATE_DOWNLOADED;
  }

  private static final int[] stateNotDownloadedAttrs = {R.attr.state_not_downloaded};
  private static final int[] stateDownloadingAttrs = {R.attr.state_downloading};
  private static final int[] stateDownloadedAttrs = {R.attr.state_downloaded};
  /**
   * New buttons start as not downloaded until setState is called.
   */
  private DownloadState state = DownloadState.STATE_NOT_DOWNLOADED;

  public DownloaderButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DownloadState getState() {
    return this.state;
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // reserve room for one custom state
    int[] mergedStateAttrs = super.onCreateDrawableState(extraSpace + 1);

    if (DownloadState.STATE_DOWNLOADING.equals(state)) {
      clearColorFilter();
      mergeDrawableStates(mergedStateAttrs, stateDownloadingAttrs);
    } else if (DownloadState.STATE_DOWNLOADED.equals(state)) {
      // The tint is applied only in this branch; the other states clear it.
      setColorFilter(getResources().getColor(R.color.color_saved_locally), PorterDuff.Mode.SRC_IN);
      mergeDrawableStates(mergedStateAttrs, stateDownloadedAttrs);
    } else {
      clearColorFilter();
      mergeDrawableStates(mergedStateAttrs, stateNotDownloadedAttrs);
    }
    return mergedStateAttrs;
  }

  public void setState(DownloadState state) {
    this.state = state;
    refreshDrawableState();
  }
}

/*
 * Supplies the Cast framework's mini controller as a fragment subclass; view creation passes its
 * arguments straight to the base class, so the stock controller view is returned.
 */
package com.lorvato.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

public class CustomMiniCastController extends MiniControllerFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}

package com.lorvato.services;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvato.R;
import com.lorvato.ReactNativeViewerFragment;
import com.lorvato.fragments.CreditHistoryFragment;
import com.lorvato.fragments.IntroductionFragment;
import com.lorvato.fragments.PurchaseFragment;
import com.lorvato.fragments.ReadWebFragment;
import com.lorvato.fragments.SettingsFragment;
import com.lorvato.fragments.WebViewFragment;

/**
 * Opens a screen by name in DrawerActivity's content container, on the back stack, so that Back
 * returns to the screen below. Screens with a native fragment get it; every other name is a
 * React Native module shown by a ReactNativeViewerFragment. The arguments go to the fragment (a
 * React Native module gets them as its customProps).
 */
public class NavigationHelper {
    private final FragmentManager fragmentManager;

    // The preferences and theme styles are taken as DrawerActivity hands them over; no screen
    // needs them here (ReactNativeViewerFragment reads the theme itself).
    public NavigationHelper(FragmentManager fragmentManager, SharedPreferences preferences, ThemeStyles themeStyles) {
        this.fragmentManager = fragmentManager;
    }

    public void navigateTo(String screen, Bundle arguments) {
        Bundle args = arguments != null ? new Bundle(arguments) : new Bundle();
        Fragment fragment;
        switch (screen) {
            case "settings":
                fragment = new SettingsFragment();
                break;
            case "creditshistory":
                fragment = new CreditHistoryFragment();
                break;
            case "nav_purchase_credits":
                fragment = new PurchaseFragment();
                break;
            case "introduction":
                fragment = new IntroductionFragment();
                break;
            case "read":
                // Reads "url" and "title" from its arguments, defaulting to the read page
                fragment = new ReadWebFragment();
                break;
            case "webview":
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setUrlAndTitle(args.getString("url", ""), args.getString("title", ""), screen);
                fragment = webViewFragment;
                break;
            default:
                args.putString("EXTRA_REACT_MODULE_NAME", screen);
                fragment = new ReactNativeViewerFragment();
                break;
        }
        fragment.setArguments(args);

        fragmentManager.beginTransaction()
                .replace(R.id.content_fragment, fragment, screen)
                .addToBackStack(screen)
                .commitAllowingStateLoss();
    }
}

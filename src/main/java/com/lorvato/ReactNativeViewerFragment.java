/*
 * Shows a React Native root view, taken from the hosting DrawerActivity, inside this fragment's
 * container, and hands the fragment's arguments and the current theme styles to it as props.
 * onCreate runs setupProps before onCreateView attaches the view, so the root view and its props
 * exist by attach time. onDestroyView detaches the view again so a later fragment can re-add the
 * same root view. onResume and onPause forward host lifecycle to the activity's
 * ReactInstanceManager, and configuration changes push new appearance styles to JS.
 */
package com.lorvato;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.lorvato.bridges.AppearanceBridge;
import com.lorvato.fragments.NavBaseFragment;
import com.lorvato.services.AccountHelper;
import com.lorvato.services.ThemeStyles;

public class ReactNativeViewerFragment extends NavBaseFragment {
    CoordinatorLayout reactViewContainer;
    private ReactInstanceManager reactInstanceManager;
    private ReactRootView reactRootView;
    private Bundle launchBundle;

    private String moduleName;

    private void setupProps() {
        this.launchBundle = getArguments();

        if (this.launchBundle != null) {
            // When arguments exist but carry no module name, "Store" is used; with no arguments at
            // all moduleName stays null.
            this.moduleName = this.launchBundle.getString("EXTRA_REACT_MODULE_NAME", "Store");
            this.launchBundle.getStringArrayList("EXTRA_REACT_NATIVE_PROPS");
        }

        // The host must be a DrawerActivity; any other activity makes this cast throw
        // ClassCastException.
        this.reactInstanceManager = ((DrawerActivity) getActivity()).getReactInstanceManager();
        this.reactRootView = ((DrawerActivity) getActivity()).getReactRootView(this.moduleName);

        // These are the root view's current properties; they are changed below and written back
        // with setAppProperties.
        Bundle reactProps = this.reactRootView.getAppProperties();

        ThemeStyles themeStyles = new ThemeStyles(getActivity());

        if (this.launchBundle != null) {
            // An existing customProps bundle is reused, so keys put there by an earlier fragment
            // stay unless overwritten here.
            Bundle reactExtraPassthroughProps = this.reactRootView.getAppProperties().getBundle("customProps");
            if(reactExtraPassthroughProps == null) {
                reactExtraPassthroughProps = new Bundle();
            }

            reactExtraPassthroughProps.putBundle("colorStyles", themeStyles.getColorStyles());
            reactExtraPassthroughProps.putBundle("textStyles", themeStyles.getTextStyles());

            // putAll runs after the style bundles, so a launch argument named "colorStyles" or
            // "textStyles" replaces the theme bundle under that key.
            reactExtraPassthroughProps.putAll(this.launchBundle);
            reactProps.putBundle("customProps", reactExtraPassthroughProps);
            this.reactRootView.setAppProperties(reactProps);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching here lets the next fragment attach the same root view without it still having
        // a parent.
        if(this.reactViewContainer != null && this.reactRootView != null) {
            this.reactViewContainer.removeView(this.reactRootView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_react_native_viewer,
                container, false);


        this.reactViewContainer = view.findViewById(R.id.react_view_container);
        // Attaches the view only when setupProps found one.
        // The fragment this one replaces may still hold the shared root view.
        if(this.reactRootView != null && this.reactRootView.getParent() != null) ((ViewGroup) this.reactRootView.getParent()).removeView(this.reactRootView);
        if(this.reactRootView != null) this.reactViewContainer.addView(this.reactRootView);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving for another screen keeps the host resumed (the activity still is); the activity pauses it itself
        if(this.reactInstanceManager != null && !isRemoving()) {
            this.reactInstanceManager.onHostPause(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the activity is not a DefaultHardwareBackBtnHandler, the cast fails, the trace is
        // printed and onHostResume is not called.
        if(this.reactInstanceManager != null) {
            try {
                DefaultHardwareBackBtnHandler listener = (DefaultHardwareBackBtnHandler) getActivity();
                this.reactInstanceManager.onHostResume(getActivity(), listener);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountHelper.getThemePreference(getActivity());
        // Must run in onCreate so reactRootView is set before onCreateView tries to attach it.
        setupProps();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends the new color styles to JS, so a light or dark switch reaches the React screens.
        AppearanceBridge.appearanceChanged(getActivity());
    }
}

/*
 * Gives JavaScript Branch deep-link data and lets it open links. One call returns the latest
 * referring parameters as a map. The other two start activities: one hands a path to
 * DrawerActivity with a forced new Branch session, and the other opens any URL through
 * ACTION_VIEW.
 */
package com.lorvato.bridges;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.lorvato.DrawerActivity;
import com.lorvato.services.JsonConverter;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkingBridge extends ReactContextBaseJavaModule {

    public DeeplinkingBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DeeplinkingBridge";
    }

    @ReactMethod
    public void getBranchObjectForCurrentSession(Promise promise) {

        Branch branch = Branch.getInstance();
        WritableNativeMap object = new WritableNativeMap();
        // With no Branch instance the promise still resolves, with an empty map.
        if (branch == null) {
            promise.resolve(object);
            return;
        }

        JSONObject jsonObject = branch.getLatestReferringParams();
        try {
            object = JsonConverter.toWritableMap(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        promise.resolve(object);
    }

    @ReactMethod
    public void processDeepLink(String path) {
        Intent i = new Intent(getReactApplicationContext(), DrawerActivity.class);
        i.putExtra("branch", path);
        // branch_force_new_session is the extra that makes Branch treat the link as a fresh
        // session.
        i.putExtra("branch_force_new_session", true);
        getCurrentActivity().startActivity(i);
    }

    @ReactMethod
    public void processInternalDeepLink(String urlString) {
        // Android resolves the URI to whichever app handles ACTION_VIEW for it. If none does,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        getCurrentActivity().startActivity(intent);
    }

}

package com.lorvato;

import android.app.Application;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.PrefHelper;
import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Branch's API in place of its servers, through the SDK's own network hook: the session request of
 * an app opened from LINK gets that link's data, as a click on it gives, and the events the app
 * logs are kept as sent.
 */
public final class BranchApi extends BranchRemoteInterface {
    public static final String LINK = "https://sermonapp.app.link/sermon7";

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    /** Branch is one per process, made with the JVM's first application: it starts afresh with this one. */
    public static void startAfresh(Application app) {
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
        ReflectionHelpers.setStaticField(Branch.class, "isActivityLifeCycleCallbackRegistered_", false);
        Branch.getAutoInstance(app);
    }

    /** Answers Branch's requests from now on, in place of its servers. */
    public static BranchApi install() {
        BranchApi api = new BranchApi();
        Branch.getInstance().setBranchRemoteInterface(api);
        return api;
    }

    /** Branch is one per process: offline again, with no session, for the tests after. */
    public static void uninstall(Application app) {
        Branch.getInstance().setBranchRemoteInterface(BranchRemoteInterface.getDefaultBranchRemoteInterface(app));
        Branch.getInstance().resetUserSession();
        PrefHelper.getInstance(app).setSessionParams(PrefHelper.NO_STRING_VALUE);
    }

    @Override
    public BranchResponse doRestfulGet(String url) throws BranchRemoteException {
        throw new BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY);
    }

    @Override
    public BranchResponse doRestfulPost(String url, JSONObject request) {
        if (url.contains("/v2/event/")) {
            events.add(request);
        }
        try {
            JSONObject data = new JSONObject().put("+clicked_branch_link", LINK.equals(request.optString("push_identifier")));
            if (data.getBoolean("+clicked_branch_link")) {
                data.put("$deeplink_path", "sermon/7").put("$android_deeplink_path", "library/sermon/7");
            }
            return new BranchResponse(new JSONObject().put("session_id", "s1").put("identity_id", "i1")
                    .put("device_fingerprint_id", "d1").put("link", "https://sermonapp.app.link/?%24identity_id=i1")
                    .put("data", data.toString()).toString(), 200);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Runs the sign-in flow in a WebView whose pages call back into the app through a JavaScript
 * interface named "Android". onCreateView schedules setupWebView after a short delay; setupWebView
 * inflates the stubbed WebView once and registers with BillingManager, whose onConnected callback
 * picks the start URL and loads it. The page can hand over a login result, ask for a Facebook
 * login or report a password revalidation, and each success reaches the host activity through
 * OnFinishLoginListener. A Facebook login runs through LoginManager and CallbackManager, fetches
 * the profile with a Graph request and passes it back into the page as a call to
 * facebookAuthResponse; Facebook errors go through LoginHandler to a dialog.
 */
package com.lorvato;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvato.helpers.AppLogger;
import com.lorvato.helpers.AppUtils;
import com.lorvato.helpers.BillingManager;
import com.lorvato.services.AccountHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWebFragment extends Fragment implements BillingManager.BillingConnectionListener {

    private OnFinishLoginListener listener;
    private WebView webView;
    private ViewStub webViewStub;
    private View emptyView;
    private ProgressBar progressBar;
    private LoginManager loginManager;
    private CallbackManager callbackManager;
    /**
     * Set once the stub has been inflated; a ViewStub can be inflated only once, so setupWebView
     * returns early after that.
     */
    private boolean webViewReady = false;
    private boolean pageLoaded;
    private AppLogger logger;
    /**
     * The URL last chosen by onConnected. shouldOverrideUrlLoading checks each navigation against
     * its origin, so until onConnected runs, every link opens outside the WebView.
     */
    private String currentUrl;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Shown by onPageStarted and hidden here, so the bar follows the current page load.
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.GONE)
                    progressBar.setVisibility(View.GONE);
            }
            pageLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
            }
            pageLoaded = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // show the empty view on connection (-6), bad URL (-12) and host lookup (-2) errors
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_BAD_URL || errorCode == ERROR_HOST_LOOKUP) {
                // Other error codes change nothing here.
                if (emptyView != null) {
                    if (emptyView.getVisibility() != View.VISIBLE)
                        emptyView.setVisibility(View.VISIBLE);
                }
                if (webView != null) {
                    if (webView.getVisibility() != View.INVISIBLE)
                        webView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the sign-in site's pages load here, with the "Android" interface; others open in the browser
            if (isSameOrigin(url, currentUrl)) {
                return false;
            }
            // A link to another origin opens in whatever app handles ACTION_VIEW, and returning
            // true stops the WebView from loading it itself.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    };

    /**
     * onAttach requires the host activity to implement this. data is the user bundle from
     * deliverAccessToken, or null after a password revalidation.
     */
    public interface OnFinishLoginListener {
        void onLoginFinished(Bundle data);
    }

    public class WebAppInterface {
        /**
         * The Context argument is not kept; the methods reach the fragment through the enclosing
         * instance.
         */
        WebAppInterface(Context c) {
        }

        @JavascriptInterface
        public void deliverAccessToken(String json) {
            // Expects a JSON object with id, first_name, last_name, email and token. A missing key
            // makes get return null and the getAsString call throw, so the listener is not called.
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();

            Bundle userData = new Bundle();
            // An id sent as a number, such as 42, is stored as the string "42"; name joins the two
            // name fields with one space, so "A" and "B" give "A B".
            userData.putString("userId", "" + jsonObject.get("id").getAsString());
            userData.putString("name", jsonObject.get("first_name").getAsString() + " " + jsonObject.get("last_name").getAsString());
            userData.putString("email", jsonObject.get("email").getAsString());
            userData.putString("authToken", jsonObject.get("token").getAsString());
            userData.putString("firstName", jsonObject.get("first_name").getAsString());
            userData.putString("lastName", jsonObject.get("last_name").getAsString());

            if (logger != null) logger.log("info", "LoginWebFragment", "Login successful. User ID: " + jsonObject.get("id").getAsString());

            // Hands the bundle to the host activity, which stores it and leaves the login screen.
            listener.onLoginFinished(userData);
        }

        @JavascriptInterface
        public void initiateFacebookLogin() {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                // called on WebView's JavaBridge thread; the dialog needs the main thread
                getActivity().runOnUiThread(LoginWebFragment.this::showNoConnectionDialog);
                return;
            }
            // The Facebook result comes back through this fragment's onActivityResult, which
            // forwards it to callbackManager and so to the callback registered in onCreate.
            loginManager.logInWithReadPermissions(LoginWebFragment.this, Arrays.asList("public_profile", "email"));
        }

        @JavascriptInterface
        public void passwordRevalidated(String result) {
            // Only the exact string "1" counts as success; any other value does nothing.
            if (result.equals("1")) {
                // The listener is told first, and then the account's revalidate_required flag is
                // cleared here as well.
                listener.onLoginFinished(null);

                Account activeAccount = AccountHelper.getAccount(getContext());
                AccountManager.get(getContext()).setUserData(activeAccount, "revalidate_required", "0");
            }
        }
    }

    /**
     * Inflates and configures the web view once, or shows the no connection dialog when offline
     */
    private void setupWebView() {
        if (webViewReady) return;

        // When offline, the stub stays uninflated and webViewReady stays false, and dismissing the
        // dialog finishes the activity.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            showNoConnectionDialog();
            return;
        }

        webView = (WebView) webViewStub.inflate();
        webViewReady = true;

        // JavaScript must be enabled for the page to use the "Android" bridge added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        final WebAppInterface webAppInterface = new WebAppInterface(getActivity());
        webView.addJavascriptInterface(webAppInterface, "Android");
        webView.setOnKeyListener(new View.OnKeyListener() {
                                     @Override
                                     public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                                         if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                                             return true; // prevent double action

                                         // Back first steps through the WebView's history and
                                         // leaves through the activity only when there is none;
                                         // other keys are not consumed.
                                         if (keyCode == KeyEvent.KEYCODE_BACK) {
                                             if (webView.canGoBack()) {
                                                 webView.goBack();
                                             } else {
                                                 getActivity().onBackPressed();
                                             }
                                             return true;
                                         }
                                         return false;
                                     }
                                 }
        );

        // onConnected, which loads the first page, arrives through this listener; onPause removes
        // it again.
        BillingManager.getInstance().addListener(LoginWebFragment.this);
    }

    /**
     * The dialog always ends in onDismiss, whichever button is pressed or however it is closed,
     * and onDismiss finishes the host activity; the settings button opens system settings first.
     */
    private void showNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_no_connection_title);
        builder.setMessage(R.string.dialog_no_connection_message);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        BillingManager.getInstance().removeListener(LoginWebFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks where the page starts. A "url" argument, such as a revalidation link, is used only
     * when it shares scheme, host and port with the configured auth start URL; otherwise the auth
     * start URL is used. A missing or unreadable auth_start_url value becomes an empty string
     * before buildUrl.
     */
    @Override
    public void onConnected() {
        String startUrl = getArguments().getString("url");
        String auth_url;
        try {
            auth_url = BillingManager.getInstance().getValue("auth_start_url").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            auth_url = "";
        }
        String authStartUrl = AccountHelper.buildUrl(getActivity(), auth_url);
        if (startUrl != null && isSameOrigin(startUrl, authStartUrl)) {
            currentUrl = startUrl;
        } else {
            currentUrl = authStartUrl;
        }
        // webView is assigned in setupWebView before the listener is added there, so it exists by
        // the time this callback runs.
        webView.loadUrl(currentUrl);
    }

    /**
     * Compares scheme and host ignoring case, and ports exactly; path and query are ignored, and a
     * null on either side gives false. A URL with an explicit port 8443 does not match one without
     * a port, because getPort gives 8443 against -1.
     */
    private static boolean isSameOrigin(String url, String reference) {
        if (url == null || reference == null) return false;
        Uri uri = Uri.parse(url);
        Uri ref = Uri.parse(reference);
        String host = uri.getHost();
        String scheme = uri.getScheme();
        return host != null && host.equalsIgnoreCase(ref.getHost())
                && scheme != null && scheme.equalsIgnoreCase(ref.getScheme())
                && uri.getPort() == ref.getPort();
    }

    /**
     * Login Web Fragment functionality
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login_web, container, false);

        getActivity().setTitle(R.string.login);

        emptyView = rootView.findViewById(R.id.empty_view);
        progressBar = rootView.findViewById(R.id.loading_progress_bar);
        webViewStub = rootView.findViewById(R.id.stubWebView);

        // The WebView is set up 220 ms after the view is created rather than at once. The Handler
        // is bound to the main looper here, so setupWebView and its dialog run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupWebView();
            }
        }, 220);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented OnFinishLoginListener
        try {
            // Fails at attach time with a clear message if the host does not implement the
            // listener, instead of failing at the first login.
            listener = (OnFinishLoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFinishLoginListener!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppLogger.getInstance(getContext());

        loginManager = LoginManager.getInstance();
        // callbackManager must exist before registerCallback below and before onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        final LoginHandler loginHandler = new LoginHandler(LoginWebFragment.this);
        // Read once here and sent to the page as device_id with the Facebook profile.
        final String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        logger.log("info", "LoginRegisterActivity", "Facebook login successful");

                        // The Facebook access token string is passed to the page together with the
                        // profile fields.
                        final String token = loginResult.getAccessToken().getToken();

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        try {
                                            // A null object means the Graph request failed;
                                            // throwing sends its error text down the same path as
                                            // a missing field.
                                            if (object == null) throw new JSONException(String.valueOf(response.getError()));
                                            String id = object.getString("id");
                                            // getString throws JSONException when a field is
                                            // absent, and the catch below reports that to the
                                            // page.
                                            String email = object.getString("email");
                                            String firstName = object.getString("first_name");
                                            String lastName = object.getString("last_name");

                                            JSONObject data = new JSONObject();
                                            data = data.put("id", id);
                                            data = data.put("token", token);
                                            data = data.put("email", email);
                                            data = data.put("first_name", firstName);
                                            data = data.put("last_name", lastName);
                                            data = data.put("device_id", androidId);
                                            data = data.put("device_model", Build.MODEL);
                                            data = data.put("device_type", "android");

                                            // data.toString() is a JSON object literal, so the
                                            // page receives a JavaScript object as the first
                                            // argument and null as the error.
                                            String js = "facebookAuthResponse(" + data.toString() + ", null)";
                                            // evaluateJavascript exists from KitKat on; older
                                            // versions run the same call through a javascript:
                                            // URL.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                webView.evaluateJavascript(js, null);
                                            } else {
                                                webView.loadUrl("javascript:" + js);
                                            }
                                        } catch (JSONException e) {
                                            // JSONObject.quote wraps and escapes the message, so
                                            // it arrives in the page as a JavaScript string in the
                                            // error argument.
                                            e.printStackTrace();
                                            // the page hears of the failure, e.g. a profile without an email
                                            webView.evaluateJavascript("facebookAuthResponse(null, " + JSONObject.quote(e.getMessage()) + ")", null);
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // The fields parameter limits the profile to email and names; the callback
                        // above reads id, email, first_name and last_name.
                        parameters.putString("fields", "email,first_name,last_name");
                        request.setParameters(parameters);
                        // Runs the request asynchronously; onCompleted above is called when it
                        // finishes.
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        logger.log("warn", "LoginRegisterActivity", "Facebook login canceled by user");
                        progressBar.setVisibility(View.GONE);
                        // A cancelled login hides the spinner and reloads the page so the user can
                        // start over.
                        webView.reload();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        logger.log("error", "LoginRegisterActivity", "Facebook login error: "
                                + error.getMessage());
                        progressBar.setVisibility(View.GONE);

                        // The error travels to LoginHandler as message 1 with its text under
                        // "data"; the handler shows it only if the fragment still exists and its
                        // activity is not finishing.
                        Message message = new Message();
                        message.what = 1;
                        Bundle b = new Bundle();
                        b.putString("data", error.getMessage());
                        message.setData(b);

                        loginHandler.sendMessage(message);
                    }
                }
        );
    }

    /**
     * A null context, such as when the fragment has no activity, shows nothing.
     */
    private void showLoginError(String errorMessage, Context context) {
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_login_error_title);
        builder.setMessage(errorMessage);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the Facebook SDK can finish the login that logInWithReadPermissions
        // started with this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, with only a WeakReference to the fragment, so queued messages do not keep a
     * destroyed fragment alive.
     */
    private static class LoginHandler extends Handler {
        private final WeakReference<LoginWebFragment> fragmentRef;

        public LoginHandler(LoginWebFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is acted on; any other is ignored.
            if (msg.what == 1) {
                LoginWebFragment fragment;
                if ((fragment = fragmentRef.get()) != null && fragment.getActivity() != null &&
                        !fragment.getActivity().isFinishing()) {
                    String errorMessage = msg.getData().getString("data");
                    fragment.showLoginError(errorMessage, fragment.getActivity());
                }
            }
        }
    }
}

/*
 * Hosts a web page in a scrolling WebView with pull-to-refresh, a progress bar and an offline
 * placeholder. Subclasses or setUrlAndTitle set url and title, and onCreateView loads that URL or
 * restores the state saved in onPause. onResume registers a connectivity receiver that reloads the
 * page once the network returns while the placeholder is shown. The WebViewClient routes links:
 * the app scheme and app links leave as intents, other-host links go through a confirmation
 * dialog, and same-host links load in place. Page scripts reach the fragment through a JsInterface
 * whose callbacks open another WebViewFragment or record a screen view.
 */
package com.lorvato.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvato.DrawerActivity;
import com.lorvato.R;
import com.lorvato.helpers.AnalyticsHelper;
import com.lorvato.helpers.AppUtils;
import com.lorvato.helpers.PageLoadLogger;
import com.lorvato.ui.JsInterface;
import com.lorvato.ui.NestedScrollWebView;

public class WebViewFragment extends ItemBaseFragment implements JsInterface.JsActionListener {
    private NestedScrollWebView webView;
    private View emptyView;
    private ProgressBar progressBar;
    /**
     * The page URL, also set to the failing URL on a connection error so the receiver retries that
     * page, and used as the reference host for link routing.
     */
    protected String url = "";
    protected String title = "";
    /**
     * WebView state captured in onPause; it is held only in this field, not in the
     * onSaveInstanceState bundle, so it lasts only as long as this fragment instance.
     */
    private Bundle savedState;
    private String jsInterfaceName = "jsInterface";
    private SwipeRefreshLayout refreshLayout;
    /**
     * True between onPageFinished and the next onPageStarted.
     */
    private boolean pageLoaded;
    private AnalyticsHelper analytics;
    private JsInterface jsInterface;

    // Reloads the page once the network comes back while the empty view is shown
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the network is back and the placeholder is visible; it reloads url
            // and swaps the placeholder for the page.
            if (AppUtils.isNetworkAvailable(getActivity()) &&
                    (emptyView != null) && (emptyView.getVisibility() == View.VISIBLE)) {
                webView.loadUrl(url);

                if (emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                }
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private WebViewClient webViewClient =
        new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
                pageLoaded = true;
                PageLoadLogger.pageFinished(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                pageLoaded = false;
                PageLoadLogger.pageStarted(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, bad URL and connect errors count as offline; other errors
                // leave the page shown.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_BAD_URL || errorCode == ERROR_CONNECT) {
                    if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    if (webView != null && webView.getVisibility() != View.INVISIBLE) {
                        webView.setVisibility(View.INVISIBLE);
                    }
                    // Here url is the field, because the parameter is failingUrl, so the receiver
                    // retries the page that failed.
                    url = failingUrl;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked in order: the app scheme opens as a view intent, app links go to
                // DrawerActivity as a branch with a new session, other non-http schemes are
                // dropped, and only http links then reach the host check.
                if(url.startsWith("sampleapp://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                if (url.contains("sampleapp.app.example")) {
                    Intent branchIntent = new Intent(getContext(), DrawerActivity.class);
                    branchIntent.putExtra("branch", url);
                    branchIntent.putExtra("branch_force_new_session", true);
                    startActivity(branchIntent);
                    return true;
                }

                if (!url.startsWith("http")) {
                    return true;
                }
                // Pages of other hosts open outside, away from the JS interface and file access
                String host = Uri.parse(WebViewFragment.this.url).getHost();
                // With url on host wv.sampleapp.example, a link to WV.SAMPLEAPP.EXAMPLE/x loads in
                // place because case is ignored; a null current host sends every link to the
                // dialog.
                if (host == null || !host.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    openExternalLink(url);
                    return true;
                }
                // Returning false lets the WebView load the same-host link itself.
                return false;
            }
        };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            String url = view.getHitTestResult().getExtra();
            // The hit test names the link only when a tap opens the window
            if (url == null || !userGesture) return false;
            openExternalLink(url);

            // Returning false means no new window is created, so the current page stays.
            return false;
        }
    };

    @Override
    public void onDestroy() {
        // Detaches this fragment as the interface's action listener and drops the interface.
        super.onDestroy();
        jsInterface.setOnActionListener(null);
        jsInterface = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The state is saved before the view can be destroyed, and the receiver registered in
        // onResume is unregistered to keep the pair balanced.
        super.onPause();
        savedState = new Bundle();
        webView.saveState(savedState);

        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // listen to network change to resume offline view
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, filter);

        // Loads url when the WebView shows no page yet, for example when restoring state brought
        // none back.
        if (webView != null && webView.getUrl() == null) {
            Log.d("TTT", "onResume: webview url null");
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Must be called before the view is created, since onCreateView sets the title and loads the
     * URL; panelName is not stored.
     */
    public void setUrlAndTitle(String url, String title, String panelName) {
        this.url = url;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The interface is created here with this fragment as listener and attached to the WebView
        // in onCreateView.
        analytics = new AnalyticsHelper(getActivity());
        jsInterface = new JsInterface();
        jsInterface.setOnActionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(title);
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

        emptyView = rootView.findViewById(R.id.empty_view);
        progressBar = rootView.findViewById(R.id.loading_progress_bar);

        webView = rootView.findViewById(R.id.today_web_view);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // Enabling multiple windows makes window opens from the page reach
        // chromeClient.onCreateWindow.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Page scripts reach jsInterface under the name "jsInterface".
        webView.addJavascriptInterface(jsInterface, jsInterfaceName);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is cleared at once; load progress shows in the progress bar
                // through onPageStarted and onPageFinished.
                if (webView != null) {
                    webView.reload();
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        Log.d("TTT", "onCreateView: " + url);

        // Without saved state the page loads fresh, unless url is empty, and the placeholder is
        // hidden; otherwise the saved WebView state is restored.
        if (savedState == null) {
            if (!TextUtils.isEmpty(url)) webView.loadUrl(url);

            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
            if (webView != null && webView.getVisibility() != View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
            }
        } else {
            webView.restoreState(savedState);
        }
        return rootView;
    }

    /**
     * Asks before leaving the app; Open sends the link as a view intent, Cancel only closes the
     * dialog.
     */
    private void openExternalLink(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dialog_external_link_title);
        builder.setMessage(R.string.dialog_external_link_message);
        builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onTestimonyOpened(String testimonyUrl, String testimonyTitle, String panelName) {
        // The page named by the script opens in a new WebViewFragment that replaces this one.
        WebViewFragment testimonyFragment = new WebViewFragment();
        testimonyFragment.setUrlAndTitle(testimonyUrl, testimonyTitle, panelName);
        replaceFragment(testimonyFragment);
    }

    @Override
    public void onScreenView(String screenName) {
        // Records the screen name sent by the page.
        if (analytics != null) {
            analytics.trackScreen(screenName);
        }
    }
}

/*
 * Shows a titled web page in a WebView screen that is opened through launch with a URL and a title
 * in the intent extras. initView adds version parameters to the URL, and also the session key when
 * the page's host matches one of two configured hosts. It then styles the title bar and status bar
 * from that URL's query parameters, configures the WebView and loads the page. The WebViewClient
 * callbacks show and hide the pull-to-refresh spinner, and each request is first offered to
 * loadLocalAsset, which serves a matching file from the h5 asset folder.
 */
package com.lorrelix.social.xjfad.ui.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.manager.JS2JavaBridgeObject;
import com.lorrelix.social.xjfad.utils.StatusBarUtils;

import app.account.AccountManager;
import app.device.CommonUtils;
import app.device.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * webView and refreshLayout stay null until initView has set the content view and passed its
 * checks; loadPage and evaluateScript test webView for null, while startRefreshing and
 * stopRefreshing expect refreshLayout to be set.
 */
public class WebViewActivity extends BaseActivity {

    public WebView webView;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Returns null before initView finds the layout, or when initView closed the screen early.
     */
    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    /**
     * finish here is the overridden one, so the exit transition plays before the click is reported
     * to the analytics helper.
     */
    @SensorsDataInstrumented
    private void onBackClick(View v) {
        // 返回键
        finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Only an Activity can start another screen without FLAG_ACTIVITY_NEW_TASK or override the
     * transition, so one instanceof check drives both steps. initView closes the screen at once if
     * the title is empty.
     */
    public static void launch(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        boolean fromActivity = context instanceof Activity;
        if (!fromActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (fromActivity) {
            ((Activity) context).overridePendingTransition(2130772000, 2130772004);
        }
    }

    /** Pages on the host of the static pages (app.static.url) or of the convention page (app.convention.url). */
    private static boolean isOwnPage(String url) {
        // A null URL, or one without a host such as a relative path, gives false. Each call reads
        // both system properties, with built-in defaults when they are unset. Only hosts are
        // compared, so scheme and port do not matter: http and https pages on a matching host both
        // count.
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (host.equals(Uri.parse(System.getProperty("app.static.url", "http://static.example")).getHost())
                || host.equals(Uri.parse(System.getProperty("app.convention.url", "http://203.0.113.10:8889")).getHost()));
    }

    /**
     * Null or empty URLs are ignored, as is any call made before initView has found the WebView.
     */
    public void loadPage(String url) {
        if (!TextUtils.isEmpty(url) && webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * evaluateJavascript delivers the script's result as a JSON string, which is only logged here.
     */
    public void evaluateScript(String script) {
        if (webView != null) {
            webView.evaluateJavascript(script,
                    value -> Log.d("WebView", value));
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        StatusBarUtils.setImmersive(this, true);
        Intent intent = getIntent();
        String urlKsy = intent.getStringExtra("extra_url");
        String title = intent.getStringExtra("extra_title");
        // The session key is read for every page, but it is added to the query only when ownPage
        // is true.
        final String sessionKey = AccountManager.getInstance().getSessionKey();
        // Only the app's own pages get the session key and the native bridge
        final boolean ownPage = isOwnPage(urlKsy);
        Map<String, String> params = new HashMap<>();
        if (ownPage) {
            params.put("session_key", sessionKey);
        }
        // These fixed version values are sent to every page, own or not.
        params.put("version_name", "0.1.1");
        params.put("version_code", "2");
        // The result is the URL that gets loaded and reloaded, and whose query parameters style
        // the bars below.
        String url = CommonUtils.appendQueryParams(urlKsy, params);
        try {
            // If inflating the layout throws, the page opens in an external browser and this
            // screen closes.
            setContentView(2131558462);
        } catch (Exception e) {
            // 页面无法创建时改用浏览器打开
            DeviceUtils.openBrowser(this, url);
            finish();
            return;
        }
        // An empty title closes the screen before any view lookup, so webView and refreshLayout
        // stay null.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            finish();
            return;
        }
        refreshLayout = findViewById(2131362452);
        webView = findViewById(2131362784);
        final WebSettings webSettings = webView.getSettings();

        TextView titleTv = findViewById(R.id.title);
        titleTv.setText(title);
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(this::onBackClick);
        View actionBar = findViewById(R.id.action_bar);
        // Shared fallback colour for the title text and the back icon tint.
        int colt = -14606047;
        Uri uri = Uri.parse(url);
        // Each style comes from a query parameter of the page URL. For example,
        // title_col=%23FF0000 decodes to #FF0000 and makes the title red, while a missing bar_col
        // gives null and leaves the action bar white.
        String coltrue = uri.getQueryParameter("title_col");
        String colb = uri.getQueryParameter("back_col");
        String colta = uri.getQueryParameter("bar_col");
        String elv = uri.getQueryParameter("bar_elv");
        String cola = uri.getQueryParameter("stu_col");
        String coldt = uri.getQueryParameter("stu_thm");
        titleTv.setTextColor(parseColorOr(coltrue, colt));
        back.setColorFilter(parseColorOr(colb, colt));
        actionBar.setBackgroundColor(parseColorOr(colta, Color.WHITE));
        StatusBarUtils.setStatusBarColor(this, parseColorOr(cola, Color.WHITE));
        // Dark mode is on when stu_thm is absent or equals dark in any case, such as DARK; any
        // other value, such as light, turns it off.
        StatusBarUtils.setDarkMode(this, coldt == null || "dark".equals(coldt.toLowerCase()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // bar_elv is treated as dp and converted to pixels, with 5 passed to parseIntSafe as
            // the fallback.
            actionBar.setElevation(DeviceUtils.dp2px(BaseApp.context, CommonUtils.parseIntSafe(elv, 5)));
        }
        // onPageStarted shows the spinner, and onPageFinished or onReceivedError hides it, so a
        // failed load does not leave it spinning.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageDone(WebViewActivity.this);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onPageLoadStarted(WebViewActivity.this);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                onPageDone(WebViewActivity.this);
            }

            @Nullable
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request URL, subresources included, is first checked against the bundled
                // h5 assets; null means no match, and the WebView fetches the resource as usual.
                WebResourceResponse response = WebViewActivity.interceptLocalRequest(WebViewActivity.this, request.getUrl().toString());
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        WebView.setWebContentsDebuggingEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //禁止缩放
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        //自适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        //不使用缓存
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setAppCachePath(CommonUtils.getCacheSubDir(BaseApp.context, "appcache").getPath());
        webSettings.setDatabasePath(CommonUtils.getFilesSubDir(BaseApp.context, "databases").getPath());
        webSettings.setGeolocationDatabasePath(CommonUtils.getFilesSubDir(BaseApp.context, "geolocation").getPath());
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Page scripts can see the bridge as JavaBridgeObj only on own pages; on other hosts it is
        // never attached.
        JS2JavaBridgeObject bridgeObject = new JS2JavaBridgeObject(this);
        if (ownPage) {
            webView.addJavascriptInterface(bridgeObject, "JavaBridgeObj");
        }
        //加载页面
        loadPage(url);
        // 下拉刷新
        refreshLayout.setOnRefreshListener(() -> reloadUrl(url));
    }

    /**
     * Pull-to-refresh passes the URL built in initView, so it goes back to the first page rather
     * than reloading the page reached by navigation.
     */
    private void reloadUrl(String url) {
        loadPage(url);
    }

    /**
     * These static entry points let the anonymous WebViewClient reach the activity's instance
     * methods through an explicit reference.
     */
    public static void onPageDone(WebViewActivity activity) {
        activity.stopRefreshing();
    }

    public static void onPageLoadStarted(WebViewActivity activity) {
        activity.startRefreshing();
    }

    public static WebResourceResponse interceptLocalRequest(WebViewActivity activity, String url) {
        return activity.loadLocalAsset(url);
    }

    /**
     * Matching is by substring: the first asset name under h5 that occurs anywhere in the URL
     * wins, so an asset named app.js would also answer a request for myapp.js?v=2. The MIME type
     * comes from the URL's extension and is null when there is none. The opened stream is handed
     * to the WebView to read. An IOException is printed and counts as no match.
     */
    public final WebResourceResponse loadLocalAsset(String url) {
        // 本地化资源
        try {
            String[] list = getAssets().list("h5");
            if (list != null) {
                for (String name : list) {
                    if (url.contains(name)) {
                        InputStream inputStream = getAssets().open("h5" + File.separator + name);
                        return new WebResourceResponse(
                                MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                                "UTF-8",
                                inputStream);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from parseColor, such as for a missing or malformed value, prints its stack
     * trace and returns the default. For example, blue parses, while 12ab falls back.
     */
    public final int parseColorOr(String str, int defaultColor) {
        try {
            return Color.parseColor(str);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    public final void startRefreshing() {
        // Skips the call when the spinner is already showing, so repeated load starts do not
        // restart it.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Also hides the spinner that the user's own pull started.
     */
    public final void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Every close, including the back button and the early exits in initView, plays the exit
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(2130771999, 2130772005);
    }
}

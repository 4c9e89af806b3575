/*
 * Exposes methods to JavaScript in a WebViewActivity's page, letting the page toggle
 * pull-to-refresh, launch activities of this app by class name with extras from a JSON string,
 * open a user's personal page and send analytics events. Methods marked @JavascriptInterface are
 * called on a WebView background thread. Those that touch the activity or its views therefore hand
 * their work to the UI thread through runOnUiThread, and the private helpers assume they already
 * run there.
 */
package com.lorrelix.social.xjfad.manager;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity;
import com.lorrelix.social.xjfad.ui.web.WebViewActivity;

import app.account.SensorsTracker;

import java.util.Iterator;

import org.json.JSONObject;

public class JS2JavaBridgeObject {

    private static final String TAG = "JsObj";
    /**
     * Activity that owns the WebView; it supplies the refresh layout, script evaluation and the
     * context for starting activities.
     */
    private WebViewActivity mWebActivity;

    public JS2JavaBridgeObject(WebViewActivity activity) {
        mWebActivity = activity;
    }

    /**
     * The activity may have no refresh layout, in which case the request is silently ignored.
     */
    private void setRefreshEnabled(boolean enable) {
        SwipeRefreshLayout refreshLayout = mWebActivity.getRefreshLayout();
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enable);
        }
    }

    private void evaluateJs(String script) {
        mWebActivity.evaluateScript(script);
    }

    /**
     * Builds an explicit intent for a class inside this app's package and copies each top-level
     * JSON entry whose value is a boolean, number or string into the extras under the same key;
     * nested objects, arrays and nulls are skipped. For example {"id":5,"vip":true} yields an int
     * extra id=5 and a boolean extra vip=true.
     */
    private void startComponent(String cls, String params) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.lorrelix.social.xjfad", cls));
        try {
            JSONObject obj = new JSONObject(params);
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = obj.get(key);
                if (value instanceof Boolean) {
                    intent.putExtra(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Integer) {
                    intent.putExtra(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    intent.putExtra(key, ((Long) value).longValue());
                } else if (value instanceof Float) {
                    intent.putExtra(key, ((Float) value).floatValue());
                } else if (value instanceof Double) {
                    intent.putExtra(key, (Double) value);
                } else if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                }
            }
        } catch (Exception e) {
        }
        // If params is null or not valid JSON, the constructor throws before any extra is added
        // and the activity is still started with none; a class that cannot be started is only
        // logged.
        try {
            mWebActivity.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "launcher activity failed", e);
        }
    }

    private void openUserPage(int userId) {
        PersonalHomeActivity.start(mWebActivity, userId);
    }

    private void invokeJsFunc(String script) {
        if (mWebActivity != null) {
            mWebActivity.runOnUiThread(() -> evaluateJs(script));
        }
    }

    @JavascriptInterface
    public void report2Sensors(String type, String params) {
        // A null or empty event type is dropped. Params that fail to parse leave obj null, and the
        // event is still passed on with that null object.
        if (!TextUtils.isEmpty(type)) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(params);
            } catch (Exception ignore) {}
            SensorsTracker.getInstance().trackEvent(type, obj);
        }
    }

    @JavascriptInterface
    public void enableRefresh(boolean yes) {
        mWebActivity.runOnUiThread(() -> setRefreshEnabled(yes));
    }

    @JavascriptInterface
    public void launchActivity(String cls, String params) {
        // cls must be a fully qualified class name, and the component is always built with this
        // app's package.
        mWebActivity.runOnUiThread(() -> startComponent(cls, params));
    }

    @JavascriptInterface
    public void launchUserPage(int accountId) {
        mWebActivity.runOnUiThread(() -> openUserPage(accountId));
    }

    @JavascriptInterface
    public void purchaseDiamond(String productId) {
    }
}

/*
 * Wraps the WeChat OpenSDK for app registration and login authorization. register registers the
 * app ID and registers it again whenever the WeChat refresh broadcast arrives. login checks that
 * WeChat is installed, stores the caller's callback inside AuthCallback, and sends an auth
 * request. onResp maps denied, cancelled and success codes to 2, 1 and 0 and passes them to the
 * stored callback. Any other error code reaches no callback.
 */
package com.lorrelix.social.xjfad.wxapi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.account.SensorsTracker
import app.device.DeviceUtils
import app.ui.lifecycle.WeakBiConsumer
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lorrelix.social.xjfad.R
import org.json.JSONObject

object WXTools : IWXAPIEventHandler {

    private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Each login replaces this, and onResp never clears it, so a later response goes to the most
     * recent login's callback.
     */
    var pendingCallback: WeakBiConsumer<Int, SendAuth.Resp?>? = null

    fun register(activity: Activity) {
        val api = createApi(activity)
        api.registerApp(WX_APP_ID)
        // The receiver captures the same api instance and registers the app again each time the
        // broadcast fires.
        activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                api.registerApp(WX_APP_ID)
            }
        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    fun login(context: Context, action: WeakBiConsumer<Int, SendAuth.Resp?>): Boolean {
        // When WeChat is missing, a toast is shown and pendingCallback is left unchanged.
        if (!DeviceUtils.Helper.isAppInstalled(context, "com.tencent.mm")) {
            DeviceUtils.showLongToast(context, R.string.no_wechat_installed)
            return false
        }
        pendingCallback = AuthCallback(action)
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "fadfad"
        }
        // Returns only whether the request was sent; the auth result arrives later through onResp.
        return createApi(context).sendReq(req)
    }

    fun createApi(context: Context): IWXAPI {
        return WXAPIFactory.createWXAPI(context, WX_APP_ID, true)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                // Denied gives 2 with no response object, cancelled gives 1, and success gives 0
                // with the response carrying the auth code.
                BaseResp.ErrCode.ERR_AUTH_DENIED -> pendingCallback?.accept(2, null)
                BaseResp.ErrCode.ERR_USER_CANCEL -> pendingCallback?.accept(1, null)
                BaseResp.ErrCode.ERR_OK -> pendingCallback?.accept(0, resp)
                else -> {}
            }
        }
    }

    private class AuthCallback(val callback: WeakBiConsumer<Int, SendAuth.Resp?>) :
        WeakBiConsumer<Int, SendAuth.Resp?> {
        override fun accept(integer: Int, resp: SendAuth.Resp?) {
            // The tracking event is recorded before the caller's callback runs, for every result
            // that onResp forwards.
            SensorsTracker.getInstance().trackEvent("wechat_auth_result", JSONObject().apply {
                put("result_int", integer)
                // This is false for denied and cancelled results.
                put("has_auth_code", resp?.code != null)
            })
            callback.accept(integer, resp)
        }
    }

}

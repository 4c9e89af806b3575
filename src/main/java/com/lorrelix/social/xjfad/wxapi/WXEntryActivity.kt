package com.lorrelix.social.xjfad.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The entry WeChat starts (package name + ".wxapi.WXEntryActivity") to answer a request. It hands
 * the answer to the SDK, which passes it to WXTools, and closes at once.
 */
class WXEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The answer goes to the SDK, then the activity finishes at once: it never shows anything,
        // and the user is back where the request came from.
        WXTools.createApi(this).handleIntent(intent, WXTools)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent then returns the newest answer.
        setIntent(intent)
        WXTools.createApi(this).handleIntent(intent, WXTools)
        finish()
    }
}

/*
 * Base activity that passes each permission result to PermissionUtils after the platform's own
 * handling. When the activity is destroyed, it clears its callbacks in PermissionUtils.
 */
package com.lorrelix.social.xjfad.widgets

import androidx.appcompat.app.AppCompatActivity
import app.ui.PermissionUtils

open class PermissionCallbackActivity : AppCompatActivity() {
    override fun onDestroy() {
        super.onDestroy()
        PermissionUtils.clearCallbacks(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}

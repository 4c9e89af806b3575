/*
 * Fetches per-index toggle entries from the contact API and hands the entry whose index matches
 * the requested type to a weakly held callback. The requestHomeStatus and requestLikeMeStatus
 * route goes through fetchNotifications and also caches the TYPE_ONE entry in status. The
 * loadHomeStatus and loadLikeMeStatus route goes through fetchFollowers, records the outcome with
 * SensorsTracker and always answers the callback, with null on any miss or failure. On failure it
 * maps the result code to a dialog or toast on the given activity.
 */
package com.lorrelix.social.xjfad.manager

import android.view.View
import app.account.SensorsTracker
import app.device.DeviceUtils
import app.downtime.ApiRequests
import app.net.model.IndexedToggle
import app.ui.MessageDialog
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity

object VoiceManager {

    /**
     * Holds the last TYPE_ONE entry seen by requestStatus, whichever type was requested;
     * fetchStatus never writes it, and it stays null until such a response arrives.
     */
    var status: IndexedToggle? = null

    fun requestHomeStatus(callback: WeakConsumer<IndexedToggle?>) {
        requestStatus(IndexedToggle.TYPE_ONE, callback)
    }

    fun requestLikeMeStatus(callback: WeakConsumer<IndexedToggle?>) {
        requestStatus(IndexedToggle.TYPE_TWO, callback)
    }

    /**
     * The callback fires only for entries whose index equals type, so it is never called on a
     * non-zero code, an empty or null list, or a list without a match.
     */
    private fun requestStatus(type: Int, callback: WeakConsumer<IndexedToggle?>) {
        val consumer = WeakBiConsumer<Int?, List<IndexedToggle>?> { code, data ->
            if (code == 0 && data?.isNotEmpty() == true) {
                for (instance in data) {
                    if (instance.index == type) {
                        callback.accept(instance)
                    }
                    // Runs for every entry, not only the matching one, so a TYPE_TWO request whose
                    // response also holds a TYPE_ONE entry still refreshes status.
                    when (instance.index) {
                        IndexedToggle.TYPE_ONE -> {
                            status = instance
                        }
                        IndexedToggle.TYPE_TWO -> {
                            onLikeMeStatusLoaded(instance)
                        }
                    }
                }
            }
        }
        ApiRequests.ContactApi.fetchNotifications(consumer)
    }

    fun onLikeMeStatusLoaded(instance: IndexedToggle?) {

    }

    /**
     * Codes 20110 and 20111 show a dialog whose button opens RealVerifyActivity and logs the
     * click, and 20114 shows a dialog with no action. Any other code only shows a long toast,
     * using the application context.
     */
    private fun handleErrorCode(activity: BaseActivity, code: Int) {
        when (code) {
            20110 -> {
                showConfirmDialog(activity, R.string.dialog_title_real_first, R.string.dialog_message_real_first, R.string.dialog_button_go_verify) {
                    RealVerifyActivity.launchVerify(activity)
                    SensorsTracker.getInstance().trackClickRealOnlyReal()
                }
            }
            20111 -> {
                showConfirmDialog(activity, R.string.dialog_title_fans_limit, R.string.dialog_message_fans_limit, R.string.dialog_button_go_verify) {
                    RealVerifyActivity.launchVerify(activity)
                    SensorsTracker.getInstance().trackClickRealOnlyReal()
                }
            }
            20114 -> {
                showConfirmDialog(activity, R.string.dialog_title_invisible_first, R.string.dialog_message_invisible_first, R.string.dialog_button_known)
            }
            else -> {
                val context = BaseApp.instance
                DeviceUtils.helper.showLongToast(context, R.string.toast_load_failed_and_refresh)
            }
        }
    }

    private fun showConfirmDialog(activity: BaseActivity, title: Int, message: Int, button: Int, listener: (() -> Unit)? = null) {
        if (activity.isAlive()) {
            val builder = MessageDialog.Builder(activity)
            builder.setCreateListener(WeakConsumer<MessageDialog> {
                it.titleView.setText(title)
                it.messageView.setText(message)
                it.positiveButton.setText(button)
                it.closeButton.visibility = View.INVISIBLE
                it.negativeButton.visibility = View.GONE

                it.setCancelable(true)
                it.setCanceledOnTouchOutside(true)
            })
            // A which of 1 is the positive button and runs the listener; any other value only
            // dismisses the dialog.
            builder.setClickListener(WeakBiConsumer { dialog, which ->
                dialog.dismiss()
                if (which != null && which == 1 && listener != null) {
                    listener.invoke()
                }
            })
            builder.build().show()
        }
    }

    fun loadHomeStatus(activity: BaseActivity, refresh: Boolean, callback: WeakConsumer<IndexedToggle?>) {
        fetchStatus(activity, IndexedToggle.TYPE_ONE, "home", refresh, callback)
    }

    fun loadLikeMeStatus(activity: BaseActivity, refresh: Boolean, callback: WeakConsumer<IndexedToggle?>) {
        fetchStatus(activity, IndexedToggle.TYPE_TWO, "likeMe", refresh, callback)
    }

    private fun fetchStatus(activity: BaseActivity, type: Int, source: String, refresh: Boolean, callback: WeakConsumer<IndexedToggle?>) {
        // Example: ret 0 with a list holding only a TYPE_TWO entry while type is TYPE_ONE is
        // tracked as success, yet onNormal stays false and the callback receives null.
        val fetchConsumer = WeakBiConsumer<Int?, List<IndexedToggle>?> { ret, data ->
            var onNormal = false
            if (ret == 0 && data?.isNotEmpty() == true) {
                for (instance in data) {
                    if (instance.index == type) {
                        onNormal = true
                        callback.accept(instance)
                        onLikeMeStatusLoaded(instance)
                        // Stops at the first match, so a later entry with the same index is
                        // ignored and the callback fires once.
                        break
                    }
                }
                SensorsTracker.getInstance().trackRealSlip(refresh, source, true, "")
            } else {
                if (activity.isAlive() && ret != null) {
                    // A null ret skips the error dialog, but the failure is still tracked and the
                    // callback still gets null.
                    handleErrorCode(activity, ret)
                }
                // A null ret is sent as the string "null".
                SensorsTracker.getInstance().trackRealSlip(refresh, source, false, ret.toString())
            }
            if (!onNormal) {
                callback.accept(null)
            }

        }
        ApiRequests.ContactApi.fetchFollowers(type, refresh, fetchConsumer)
    }

}

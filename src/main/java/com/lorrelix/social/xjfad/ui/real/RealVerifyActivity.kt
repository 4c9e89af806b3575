/*
 * Hosts the verification flow as a FragmentPagerActivity whose first page is a
 * SuperVerifyFragment, and offers launchVerify as the entry point for other screens. launchVerify
 * checks the cached account: real accounts get a one-button message dialog instead of this screen,
 * and all other accounts start this activity. A tracking event chosen by loginType is logged on
 * each path. The dialog is set up through two stateless singleton callbacks: one styles it when it
 * is created, and one dismisses it on any click.
 */
package com.lorrelix.social.xjfad.ui.real

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.account.AccountManager
import app.account.SensorsTracker
import app.ui.MessageDialog
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import app.ui.users.SuperVerifyFragment
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.ui.nav.FragmentPagerActivity
import com.lorrelix.social.xjfad.utils.StatusBarUtils
import kotlin.jvm.JvmStatic

class RealVerifyActivity : FragmentPagerActivity() {
    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        StatusBarUtils.setImmersive(this, true)
        StatusBarUtils.setLightStatusBar(this,true)
        SensorsTracker.getInstance().trackEnterVerificationPage()
    }

    /**
     * The base class uses this as the first page.
     */
    override fun createInitialFragment(): Fragment {
        return SuperVerifyFragment.newInstance()
    }

    companion object {

        fun showVerifyDialog(activity: Activity) {
            val builder = MessageDialog.Builder(activity)
            builder.setCreateListener(DialogBinder)
            builder.setClickListener(DialogDismisser)
            builder.build().show()
        }

        @JvmStatic
        fun launchVerify(activity: Activity) {
            val account = AccountManager.getInstance()
            val accountInfo = account.accountLiveData.value
            // A null account takes the else branch and opens the verification screen.
            if (accountInfo != null && accountInfo.isReal) {
                showVerifyDialog(activity)
                // A real account with loginType 1 sees the dialog, but no event is logged.
                if (account.loginType != 1) {
                    SensorsTracker.getInstance().trackClickSeniorVerification(false, "verified")
                }
            } else {
                activity.startActivity(Intent(activity, RealVerifyActivity::class.java))
                if (account.loginType == 1) {
                    SensorsTracker.getInstance().trackClickVerificationStart()
                } else {
                    SensorsTracker.getInstance().trackClickSeniorVerification(true, "success")
                }
            }
        }

        /**
         * Hides the message, the negative button and the close button, leaving only the title and
         * the positive button. The close button uses INVISIBLE, so it keeps its space.
         */
        private object DialogBinder : WeakConsumer<MessageDialog> {
            override fun accept(d: MessageDialog) {
                d.titleView.setText(R.string.verification_stop_title)
                d.messageView.visibility = View.GONE
                d.closeButton.visibility = View.INVISIBLE
                d.positiveButton.setText(R.string.verification_stop_ok)
                d.negativeButton.visibility = View.GONE
            }
        }

        /**
         * Dismisses the dialog on any click. The which value is not checked.
         */
        private object DialogDismisser : WeakBiConsumer<MessageDialog, Int> {
            override fun accept(d: MessageDialog, which: Int?) {
                d.dismiss()
            }
        }
    }

}

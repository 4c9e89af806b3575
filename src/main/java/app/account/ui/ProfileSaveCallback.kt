/*
 * Handles the profile save result only while the fragment is alive. It dismisses the loading
 * dialog, opens the main screen on code 0, and otherwise shows an error toast.
 */
package app.account.ui

import androidx.fragment.app.FragmentActivity
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseApp
import app.account.SensorsTracker
import app.device.DeviceUtils
import app.ui.LoadingDialog
import app.ui.lifecycle.WeakConsumer

class ProfileSaveCallback(private val activity: FragmentActivity,
                          private val fragment: ProfileSetupFragment) : WeakConsumer<Int> {
    override fun accept(resultCode: Int?) {
        if (fragment.isAlive) {
            LoadingDialog.dismissForActivity(activity)
            if (resultCode == 0) {
                fragment.navigateToMain()
                SensorsTracker.getInstance().trackRegisterInformationComplete()
            } else {
                // Code 10005 picks the nickname_chat_content message; any other non-zero or null
                // code picks the generic setup failure text.
                DeviceUtils.showLongToast(BaseApp.instance,
                        if (resultCode == 10005) {
                            R.string.nickname_chat_content
                        } else {
                            R.string.failed_to_setup_account
                        })
            }
        }
    }
}

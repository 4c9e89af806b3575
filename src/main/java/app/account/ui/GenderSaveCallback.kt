/*
 * Handles the gender save result only while the fragment is still alive. It records the chosen
 * gender, dismisses the loading dialog, and then either advances to the next step on code 0 or
 * shows a failure toast.
 */
package app.account.ui

import androidx.fragment.app.FragmentActivity
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseApp
import app.account.SensorsTracker
import app.device.DeviceUtils
import app.ui.LoadingDialog
import app.ui.lifecycle.WeakConsumer

class GenderSaveCallback(private val activity: FragmentActivity,
                         private val fragment: GenderFragment,
                         private val gender: Int) : WeakConsumer<Int> {
    override fun accept(resultCode: Int?) {
        if (fragment.isAlive) {
            // This is tracked before the result check, so failed saves are recorded too.
            SensorsTracker.getInstance().trackGenderSelect(gender)
            LoadingDialog.dismissForActivity(activity)
            if (resultCode == 0) {
                fragment.goToNewerSlide()
            } else {
                DeviceUtils.showLongToast(BaseApp.instance, R.string.fail_to_save_gender)
            }
        }
    }
}

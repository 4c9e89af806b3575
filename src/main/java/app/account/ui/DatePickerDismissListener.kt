/*
 * When the birthday picker popup closes, writes its selected date, formatted by CommonUtils, into
 * the profile fragment's birthday field and rechecks whether confirm can be enabled.
 */
package app.account.ui

import android.view.View
import android.widget.PopupWindow
import app.device.CommonUtils
import app.ui.DatePickerDialog

class DatePickerDismissListener(private val dialog: DatePickerDialog,
                                private val fragment: ProfileSetupFragment, anchor: View?) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        fragment.birthday.text = CommonUtils.formatDate(dialog.selectedDate)
        fragment.updateConfirmState()
    }
}

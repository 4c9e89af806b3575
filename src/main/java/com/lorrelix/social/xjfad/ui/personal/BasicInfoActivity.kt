/*
 * Lets the user edit the nickname, gender and birthday of a UserSubInfo received in the intent
 * extra, which createIntent puts in under the key initView reads. The received object stays
 * unchanged as originInfo, while pickers and dialogs write into the working copy newInfo. On
 * leaving, finishOrConfirm compares the two: with no change it just finishes; the back key or back
 * button asks yes/no before saving, and the confirm button saves at once. saveUserInfo passes the
 * edited fields, plus the original photos as JSON and the original signature, to
 * AccountManager.sendBindCode, and SaveResultCallback returns newInfo as RESULT_OK when the result
 * is 0.
 */
package com.lorrelix.social.xjfad.ui.personal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.bean.Photo
import com.lorrelix.social.xjfad.bean.UserSubInfo
import com.lorrelix.social.xjfad.utils.StatusBarUtils

import app.ui.lifecycle.WeakConsumer
import app.device.CommonUtils
import app.account.AccountManager
import app.account.SensorsTracker
import app.ui.ChoicePopup
import app.ui.DatePickerDialog
import app.ui.InputDialog
import app.ui.LoadingDialog
import app.ui.MessageDialog

class BasicInfoActivity: BaseActivity(), View.OnClickListener {

    private lateinit var nicknameView: TextView
    private lateinit var genderView: TextView
    private lateinit var birthdayView: TextView
    /**
     * The received object, never written here; finishOrConfirm and SaveResultCallback compare
     * newInfo against it field by field.
     */
    private lateinit var originInfo: UserSubInfo
    private lateinit var newInfo: UserSubInfo

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_basic_info)
        StatusBarUtils.setTranslucent(this, true)
        StatusBarUtils.setLightMode(this, true)
        // Throws if the extra is missing; createIntent always sets it.
        originInfo = intent.getParcelableExtra<UserSubInfo>("extra_user_sub_info")!!
        // Only three fields are copied, so photos and signature are read from originInfo when
        // saving.
        newInfo = UserSubInfo()
        newInfo.nickname = originInfo.nickname
        newInfo.sex = originInfo.sex
        newInfo.born = originInfo.born

        findViewById<View>(R.id.back_button).setOnClickListener(this)
        findViewById<View>(R.id.tv_confirm).setOnClickListener(this)

        nicknameView = findViewById(R.id.nickname)
        nicknameView.setOnClickListener(this)

        genderView = findViewById(R.id.gender)
        genderView.setOnClickListener(this)

        birthdayView = findViewById(R.id.born)
        birthdayView.setOnClickListener(this)

        birthdayView.text = newInfo.born
        nicknameView.text = newInfo.nickname

        // 1 = male, 2 = female; once set, the gender can no longer be changed
        val s = newInfo.sex
        // Any other value, such as 0, leaves gender editable and shows the female label, while
        // newInfo.sex keeps its value until a choice is made in the popup.
        if (s == 2 || s == 1) {
            genderView.setText(if (s == 1) R.string.sex_male else R.string.sex_female)
            genderView.setTextColor(ContextCompat.getColor(genderView.context, R.color.colorText6))
            genderView.isEnabled = false
        } else {
            genderView.setText(R.string.sex_female)
            genderView.isEnabled = true
        }
    }

    private fun showBirthdayPicker(v: View?) {
        val builder = DatePickerDialog(this@BasicInfoActivity)
        // The selection is read on dismiss; if formatDate returns null or empty, born and the
        // label stay as they were.
        builder.setOnDismissListener {
            val date = CommonUtils.formatDate(builder.selectedDate)
            if (!date.isNullOrEmpty()) {
                newInfo.born = date
                birthdayView.text = date
            }
        }
        builder.showAtLocation(v, Gravity.BOTTOM, 0, 0)
    }

    private fun showGenderPicker(v: View?) {
        val choicePopup = ChoicePopup(this@BasicInfoActivity)
        choicePopup.setOnDismissListener {
            val i = choicePopup.selectedAction
            // Only 1 or 2 is taken; any other selectedAction leaves the earlier sex untouched.
            if (i == 1 || i == 2) {
                newInfo.sex = i
                genderView.setText(if (i == 1) R.string.sex_male else R.string.sex_female)
            }
        }
        choicePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0)
    }

    private fun editNickname() {
        val builder = InputDialog.Builder(this@BasicInfoActivity)
        builder.setMaxLength(20)
        builder.setTitleRes(R.string.dialog_nickname_title)
        builder.setInputText(newInfo.nickname)
        builder.setButtonText(R.string.confirm)
        // The hint shows originInfo.remain, which is not updated by edits on this screen.
        builder.setMessageText(getString(R.string.nickname_remain, originInfo.remain))
        builder.setPositiveListener(DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            val value = (dialog as InputDialog).inputText
            // The trimmed text is stored but the view shows the raw input, so " Ann " is saved as
            // "Ann" and displayed with spaces.
            if (!value.isNullOrEmpty()) {
                newInfo.nickname = value.trim().toString()
                nicknameView.text = value
            }
        })
        builder.create().show()
    }

    private fun finishOrConfirm(confirm: Boolean) {
        // TextUtils.equals counts two nulls as equal, so null to null is no change.
        if (TextUtils.equals(newInfo.nickname, originInfo.nickname)
            && newInfo.sex == originInfo.sex
            && TextUtils.equals(newInfo.born, originInfo.born)
        ) {
            finish()
            return
        }
        if (confirm) {
            val builder = MessageDialog.Builder(this)
            builder.setCreateListener(ExitDialogConfigurer)
            builder.setClickListener { dialog: MessageDialog, which: Int? ->
                dialog.dismiss()
                // Only which == 1, the "yes" button, saves; null or any other value finishes and
                // drops the edits.
                if (which == null || which != 1) {
                    this@BasicInfoActivity.finish()
                } else {
                    saveUserInfo()
                }
            }
            builder.build().show()
        } else {
            saveUserInfo()
        }
    }

    private fun saveUserInfo() {
        LoadingDialog.showForActivity(this)
        val user = newInfo
        val photos = originInfo.photos
        var photoString: String? = null
        // With null or empty photos, photoString stays null rather than an empty JSON array.
        if (photos != null && !photos.isEmpty()) {
            photoString = Gson().toJson(photos, object : TypeToken<List<Photo>>() {

            }.type)
        }
        // The callback is passed through add before the call; its accept receives the save result.
        AccountManager.getInstance().sendBindCode(
            photoString,
            originInfo.signature,
            user.nickname,
            user.born,
            user.sex,
            this@BasicInfoActivity.add(SaveResultCallback(user, this)))
    }

    /**
     * The back key takes the same confirm path as the back button.
     */
    override fun onBackPressed() {
        finishOrConfirm(true)
    }

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.back_button -> finishOrConfirm(true)
            R.id.tv_confirm -> finishOrConfirm(false)
            R.id.nickname -> editNickname()
            R.id.gender -> showGenderPicker(v)
            R.id.born -> showBirthdayPicker(v)
            else -> {
            }
        }
        // Runs after every click, including ids matched by no branch.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    // Handles the save result: a result of 0 means success
    private class SaveResultCallback(
        private val info: UserSubInfo,
        private val activity: BasicInfoActivity
    ) : WeakConsumer<Int?> {

        /**
         * Nothing happens once the activity is no longer alive; a null or non-zero result only
         * hides the loading dialog and keeps the edits on screen.
         */
        override fun accept(t: Int?) {
            if (activity.isAlive()) {
                LoadingDialog.dismissForActivity(activity)
                if (t != null && t == 0) {
                    val data = Intent()
                    // info is the same object as activity.newInfo, so the returned extra and the
                    // tracking checks use the saved values.
                    data.putExtra("extra_user_sub_info", activity.newInfo)
                    activity.setResult(Activity.RESULT_OK, data)
                    activity.finish()
                    // Each change event is tracked only when that field differs from the original;
                    // gender changes are not tracked.
                    if (!TextUtils.equals(activity.originInfo.born, info.born)) {
                        SensorsTracker.getInstance().trackChangeBirthday()
                    }
                    if (!TextUtils.equals(activity.originInfo.nickname, info.nickname)) {
                        SensorsTracker.getInstance().trackChangeNickname()
                    }
                }
            }
        }
    }

    /**
     * Turns the message dialog into a yes/no exit prompt with no close button and no message text.
     */
    private object ExitDialogConfigurer : WeakConsumer<MessageDialog> {

        override fun accept(t: MessageDialog) {
            t.titleView.setText(R.string.dialog_exit_confirm_title)
            t.positiveButton.setText(R.string.yes)
            t.closeButton.visibility = View.INVISIBLE
            t.negativeButton.setText(R.string.no)
            t.messageView.visibility = View.GONE
        }
    }

    companion object IntentFactory {

        @JvmStatic
        fun createIntent(activity: Activity, sub: UserSubInfo): Intent {
            val intent = Intent(activity, BasicInfoActivity::class.java)
            intent.putExtra("extra_user_sub_info", sub)
            return intent
        }
    }
}

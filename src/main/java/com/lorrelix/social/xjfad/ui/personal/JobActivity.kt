/*
 * Edits the user's industry and company, prefilled from the intent, and returns the new pair to
 * the caller once the server reports success. System back and the back button compare the trimmed
 * inputs with the originals and ask before saving if either changed. The right button saves
 * changes without asking. Unchanged input just finishes with no result set.
 */
package com.lorrelix.social.xjfad.ui.personal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.utils.StatusBarUtils

import app.account.AccountManager
import app.account.SensorsTracker
import app.device.DeviceUtils
import app.ui.LoadingDialog
import app.ui.MessageDialog
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer

import kotlin.jvm.JvmStatic

class JobActivity : BaseActivity() {

    private lateinit var industryInput: EditText
    private lateinit var companyInput: EditText

    /**
     * These are the baseline values from the intent. createIntent always supplies both, and a
     * missing extra throws at startup.
     */
    private lateinit var originalIndustry: String
    private lateinit var originalCompany: String

    companion object {
        @JvmStatic
        fun createIntent(
                activity: Activity,
                industry: String,
                company: String
        ): Intent {
            val intent = Intent(activity, JobActivity::class.java)
            intent.putExtra("industry", industry)
            intent.putExtra("company", company)
            return intent
        }
    }

    override fun onBackPressed() {
        checkAndExit(true)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_job)
        StatusBarUtils.setTranslucent(this, true)
        StatusBarUtils.setLightMode(this, true)
        val intent = intent
        originalIndustry = intent.getStringExtra("industry")!!
        originalCompany = intent.getStringExtra("company")!!
        industryInput = findViewById(R.id.industry)
        companyInput = findViewById(R.id.company)
        industryInput.setText(originalIndustry)
        companyInput.setText(originalCompany)
        findViewById<View>(R.id.backButton).setOnClickListener { checkAndExit(true) }
        findViewById<View>(R.id.rightButton).setOnClickListener { checkAndExit(false) }
    }

    private fun checkAndExit(showConfirm: Boolean) {
        val industry = industryInput.text.toString().trim()
        val company = companyInput.text.toString().trim()
        // Only the inputs are trimmed, so an original with spaces around it, such as "Tech ",
        // never equals the input "Tech" and counts as a change.
        if (TextUtils.equals(industry, originalIndustry)
                && TextUtils.equals(company, originalCompany)) {
            finish()
            return
        }
        if (showConfirm) {
            val builder = MessageDialog.Builder(this)
            builder.setCreateListener(ExitDialogConfigurator)
            builder.setClickListener(object : WeakBiConsumer<MessageDialog, Int?> {
                override fun accept(dialog: MessageDialog, type: Int?) {
                    dialog.dismiss()
                    // Only type 1 saves; any other type, null included, leaves without saving.
                    if (type == 1) saveInfo(industry, company)
                    else finish()
                }
            })
            builder.build().show()
        } else saveInfo(industry, company)
    }

    private fun saveInfo(industry: String, company: String) {
        LoadingDialog.showForActivity(this)
        // The callback gets a result code: 0 is success, 10005 shows the re-login tip, and any
        // other value shows a save-failed toast.
        AccountManager.getInstance().checkAccount(industry, company,
                add(object : WeakConsumer<Int?> {
                    override fun accept(code: Int?) {
                        // UI work is skipped if the reply comes after the activity is gone.
                        if (isAlive) {
                            LoadingDialog.dismissForActivity(this@JobActivity)
                            if (code != 0) {
                                // The re-login tip uses the application context, while the failure
                                // toast uses this activity.
                                DeviceUtils.showLongToast(
                                        if (code == 10005)
                                            BaseApp.app else this@JobActivity,
                                        if (code == 10005) R.string.text_relogin_tip else R.string.text_save_failed)

                            } else {
                                // Records which of the two fields are filled, passing the company
                                // flag first, before the values are returned.
                                SensorsTracker.getInstance().trackEditWorkInformation(company.isNotEmpty(), industry.isNotEmpty())
                                val result = Intent()
                                // The result carries the trimmed values that were sent to the
                                // server.
                                result.putExtra("industry", industry)
                                result.putExtra("company", company)
                                setResult(RESULT_OK, result)
                                finish()
                            }
                        }
                    }
                })
        )
    }
}

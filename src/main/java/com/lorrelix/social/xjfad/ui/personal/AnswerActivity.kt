/*
 * Lets the user write, change or delete the answer to one question and returns the outcome to the
 * caller as an activity result. createIntent packs the question record and a Mode; onInit reads
 * them, fills the views and wires the two buttons. Button clicks and back presses all go through
 * handleSubmit. Depending on the mode and whether the text changed, it finishes, asks to delete,
 * or passes the text to confirmAndSubmit, which may ask first and then uploads. A successful
 * upload returns the updated record under extra_qa, and a successful delete returns its id under
 * extra_delete_id.
 */
package com.lorrelix.social.xjfad.ui.personal

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.account.SensorsTracker
import app.downtime.ApiRequests
import app.device.DeviceUtils
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import app.listener.SimpleTextWatcher
import app.ui.LoadingDialog
import app.ui.MessageDialog
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.bean.UserQA
import com.lorrelix.social.xjfad.utils.StatusBarUtils

class AnswerActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * The mode travels as a serializable enum and the record as a parcelable; onInit reads
         * both back under the same keys and requires the record to be present.
         */
        @JvmStatic fun createIntent(activity: Activity, qa: UserQA,
                                    mode: Mode) : Intent {
            val clz = AnswerActivity::class.java
            val i = Intent(activity, clz)
            i.putExtra("extra_mode", mode)
            i.putExtra("extra_qa", qa)
            return i
        }
    }

    /**
     * Gives the dialog shown before leaving with unsaved text its title and button labels, and
     * hides the message line.
     */
    private object ExitDialogConfigurer : WeakConsumer<MessageDialog> {
        override fun accept(dialog: MessageDialog) {
            dialog.titleView.setText(R.string.not_finish_answer)
            dialog.positiveButton.setText(R.string.exit_continue_waiting)
            dialog.negativeButton.setText(R.string.exit_confirm)
            dialog.messageView.visibility = View.GONE
        }
    }


    /**
     * Uses the same two button labels as the exit dialog, but with the removal prompt as the
     * title.
     */
    private object DeleteDialogConfigurer : WeakConsumer<MessageDialog> {
        override fun accept(dialog: MessageDialog) {
            dialog.titleView.setText(R.string.remove_friend_prompt)
            dialog.messageView.visibility = View.GONE
            dialog.positiveButton.setText(R.string.exit_continue_waiting)
            dialog.negativeButton.setText(R.string.exit_confirm)
        }
    }

    enum class Mode {
        ADD, EDIT
    }

    /**
     * Shows how many of 50 characters are left, counting the trimmed text: 12 characters typed
     * gives 38, and longer text gives negative numbers.
     */
    private class RemainingCountWatcher(private val view: TextView) : SimpleTextWatcher() {
        override fun onTextChanged(charSequence: CharSequence?, i: Int,
                                   i1: Int, i2: Int) {
            val a = charSequence.toString().trim().length
            val s = (50 - a).toString()
            view.text = s
        }
    }

    lateinit var initData : UserQA
    lateinit var mode : Mode
    lateinit var tips: TextView
    lateinit var answer: EditText
    lateinit var question: TextView

    /**
     * On code 0 the record's answer is updated and handed back with RESULT_OK before closing; code
     * 10005 gets its own failure toast, and null or any other code gets a general one. All UI work
     * is skipped if the activity is no longer alive when the reply arrives.
     */
    fun uploadAnswer(answer: String) {
        LoadingDialog.showForActivity(this)
        ApiRequests.UserApi.removeFriend(initData.id, answer, this.add(WeakConsumer<Int?> { code ->
            if (this.isAlive()) {
                LoadingDialog.dismissForActivity(this)
                if (code != null && code == 0) {
                    val intent = Intent()
                    initData.answer = answer
                    intent.putExtra("extra_qa", initData)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    SensorsTracker.getInstance().trackEditQuestion(initData.id)
                } else {
                    DeviceUtils.helper.showLongToast(
                        BaseApp.instance, when (code) {
                            10005 -> R.string.toast_failed_into_world
                            else -> R.string.toast_failed_message
                        }
                    )
                }
            }
        }))
    }

    /**
     * With confirm false the text goes straight to upload. Otherwise a dialog asks first: button 1
     * uploads, button 2 leaves without saving, and anything else only closes the dialog.
     */
    fun confirmAndSubmit(confirm: Boolean, answer: String) {
        if (!confirm) {
            uploadAnswer(answer)
        } else {
            MessageDialog.Builder(this)
                .setCreateListener(ExitDialogConfigurer)
                .setClickListener(object: WeakBiConsumer<MessageDialog, Int?> {
                    override fun accept(dialog: MessageDialog, which: Int?) {
                        dialog.dismiss()
                        if (which != null && which == 1) {
                            uploadAnswer(answer)
                        } else if (which != null && which == 2) {
                            finish()
                        }
                    }
                }).build().show()
        }
    }

    /**
     * view is null for back presses; fromBack is true for back and the delete button, and false
     * for save.
     */
    fun handleSubmit(view: View?, fromBack: Boolean) {
        val input = answer.text.toString().trim()
        var compact = false
        when (mode) {
            Mode.EDIT -> {
                when {
                    // Clearing the answer while editing is treated as a request to delete the
                    // record.
                    input.isEmpty() -> {
                        showDeleteConfirm()
                        return
                    }
                    // If the text is unchanged, the delete button still asks to delete, while save
                    // or back just closes, since there is nothing to upload.
                    input == initData.answer -> {
                        compact = (view?.id == R.id.btn_delete)
                        if (compact) {
                            showDeleteConfirm()
                        } else {
                            finish()
                        }
                        return
                    }
                }
            }
            Mode.ADD -> {
                if (input.isEmpty()) {
                    // An empty new answer is simply abandoned on back or delete, while save asks
                    // for input.
                    if (view == null || view.id == R.id.btn_delete) {
                        finish()
                    } else if (view.id == R.id.btn_save) {
                        DeviceUtils.helper.showLongToast(this, R.string.toast_input_tips_and_answer)
                    }
                    return
                }
            }
        }
        // Reached with changed text when editing, or with any non-empty text when adding; back and
        // delete go through the confirmation dialog, while save uploads at once.
        confirmAndSubmit(fromBack, input)
    }

    override fun onBackPressed() {
        handleSubmit(null, true)
    }

    @SensorsDataInstrumented
    override fun onClick(view: View?) {
        var bool : Boolean? = null
        // Other views are not handled, but they are still reported to the click tracker.
        when (view?.id) {
            R.id.btn_delete -> bool = true
            R.id.btn_save -> bool = false
        }
        if (bool != null) {
            handleSubmit(view, bool)
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    override fun onInit(savedInstanceState: Bundle?) {
        setContentView(R.layout.answer_activity)
        StatusBarUtils.setLightStatusBar(this, true)
        StatusBarUtils.setFullScreen(this, true)
        val intent = intent
        initData = intent.getParcelableExtra<UserQA>("extra_qa")!!
        mode = intent.getSerializableExtra("extra_mode") as Mode
        tips = findViewById(R.id.tips)
        answer = findViewById(R.id.answer)
        question = findViewById(R.id.question)
        val r = DeviceUtils.helper.dp2px(this, 30f).toFloat()
        val bar = findViewById<View>(R.id.item)
        val drawable = GradientDrawable()
        // The eight values are x and y radii for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top-left corner stays square and the others are rounded
        // by 30dp.
        drawable.cornerRadii = floatArrayOf(0f, 0f, r, r, r, r, r, r)
        drawable.setColor(QAListActivity.Companion.Colors.colorAt(initData.id))
        drawable.shape = GradientDrawable.RECTANGLE
        bar.background = drawable
        tips.text = initData.tips
        question.text = initData.question
        answer.setText(initData.answer)
        val remain = findViewById<TextView>(R.id.remaining_count)
        // The watcher is added after setText, so this first count has to be set by hand.
        remain.text = (50 - answer.text.trim().length).toString()
        answer.addTextChangedListener(RemainingCountWatcher(remain))
        findViewById<View>(R.id.btn_delete).setOnClickListener(this)
        findViewById<View>(R.id.btn_save).setOnClickListener(this)
    }

    /**
     * Button 1 deletes the record on the server, button 2 closes without changes, and anything
     * else only dismisses the dialog.
     */
    fun showDeleteConfirm() {
        val d = MessageDialog.Builder(this)
            .setCreateListener(DeleteDialogConfigurer)
            .setClickListener(object : WeakBiConsumer<MessageDialog, Int?> {
                override fun accept(dialog: MessageDialog, which: Int?) {
                    dialog.dismiss()
                    if (which != null && which == 1) {
                        deleteQa()
                    } else if (which != null && which == 2) {
                        finish()
                    }
                }
            }).build()
        d.show()
    }

    fun deleteQa() {
        LoadingDialog.showForActivity(this)
        // A reply of code 0 returns the record id with RESULT_OK and closes the screen; null or
        // any other code shows a failure toast and keeps it open. Nothing is done if the activity
        // is gone by then.
        ApiRequests.UserApi.blockUser(initData.id, this.add(WeakConsumer<Int?> { code ->
            if (this.isAlive()) {
                LoadingDialog.dismissForActivity(this)
                if (code == null || code != 0) {
                    DeviceUtils.helper.showLongToast(BaseApp.instance, R.string.remove_friend_failure)
                } else {
                    val data = Intent()
                    data.putExtra("extra_delete_id", initData.id)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        }))
    }
}

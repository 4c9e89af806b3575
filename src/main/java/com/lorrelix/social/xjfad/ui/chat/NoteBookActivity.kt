/*
 * Provides a screen for editing a text note tied to a user id, driven by NotesViewModel: it loads
 * the note, edits it under a 2000-character cap and saves it. The activity renders the view
 * model's loadState, saveState and notes LiveData and forwards user actions back. canSubmitNotes
 * decides whether leaving by back or cancel first asks to save. A completed save closes the
 * screen.
 */
package com.lorrelix.social.xjfad.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.device.DeviceUtils
import app.listener.SimpleTextWatcher
import app.net.model.CompleteState
import app.net.model.EmptyState
import app.net.model.FailedState
import app.net.model.LoadingState
import app.remark.viewmodel.NotesViewModel
import app.ui.LoadingDialog
import app.ui.MessageDialog
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.utils.StatusBarUtils

class NoteBookActivity : BaseActivity() {

    companion object {

        @JvmStatic
        fun start(activity: Activity, uid: Int) {
            val intent = Intent(activity, NoteBookActivity::class.java).apply {
                putExtra("uid", uid)
            }
            activity.startActivity(intent)
        }
    }

    /**
     * Created lazily on first access inside initViews; an intent without a usable uid makes that
     * access throw IllegalArgumentException, and asking this factory for any other class throws
     * IllegalStateException.
     */
    private val viewModel: NotesViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return when (modelClass) {
                    NotesViewModel::class.java -> {
                        val uid = intent.getIntExtra("uid", 0)
                        if (uid == 0) {
                            throw IllegalArgumentException()
                        }
                        NotesViewModel(uid) as T
                    }
                    else -> throw IllegalStateException()
                }
            }
        }
    }

    private lateinit var save: TextView
    private lateinit var uiContent: View
    private lateinit var cancel: ImageView
    private lateinit var answer: EditText
    private lateinit var reminder: TextView

    private lateinit var errorLabel: TextView
    private lateinit var refresh: SwipeRefreshLayout

    /**
     * Falls back to an empty string when the EditText holds no text, so callers never see null.
     */
    private val answerText: String
        get() = answer.text?.toString() ?: ""

    override fun onBackPressed() {
        val answer = answerText
        // Back goes through the same check as the cancel button: text that passes opens the save
        // dialog instead of leaving.
        if (viewModel.canSubmitNotes(answer)) {
            showSaveDialog(answer)
        } else {
            super.onBackPressed()
        }
    }

    override fun initViews(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_notebook)
        StatusBarUtils.setImmersive(this, true)
        StatusBarUtils.setLightMode(this, true)

        save = findViewById(R.id.done)
        uiContent = findViewById(R.id.ui_content)
        cancel = findViewById(R.id.cancel)
        answer = findViewById(R.id.answer)
        reminder = findViewById(R.id.remain_count)

        errorLabel = findViewById(R.id.error_label)
        refresh = findViewById(R.id.refresh)
        // Swipe-to-refresh re-fetches the note; the loadState observer enables it only while
        // loading or after a failure.
        refresh.setOnRefreshListener {
            viewModel.fetchNotes()
        }

        // 字数限制
        answer.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2000))
        // Each text change refreshes the remaining-count hint, including the change made by
        // setText when the note loads.
        answer.addTextChangedListener(object : SimpleTextWatcher() {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateRemainCount()
            }


        })

        // 保存
        save.setOnClickListener {
            val answer = answerText
            if (viewModel.canSubmitNotes(answer)) {
                viewModel.saveNotes(answer)
            } else {
                // Text that canSubmitNotes rejects is not sent; a toast is shown and the screen
                // stays open.
                DeviceUtils.helper.showLongToast(this, R.string.com_inner_remark)
            }
        }
        cancel.setOnClickListener {
            val answer = answerText
            if (viewModel.canSubmitNotes(answer)) {
                showSaveDialog(answer)
            } else {
                finish()
            }
        }

        // 加载状态
        viewModel.loadState.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            // EmptyState hides the content but leaves the refresh indicator as it was, unlike
            // LoadingState, which also starts the spinner.
            if (it == EmptyState.INSTANCE) {
                errorLabel.visibility = View.GONE
                uiContent.visibility = View.INVISIBLE
            } else if (it == CompleteState.INSTANCE) {
                errorLabel.visibility = View.GONE
                uiContent.visibility = View.VISIBLE
                refresh.isRefreshing = false
                // Disabling the refresh layout after a successful load stops further pulls from
                // triggering a reload.
                refresh.isEnabled = false
            } else if (it == LoadingState.INSTANCE) {
                errorLabel.visibility = View.GONE
                uiContent.visibility = View.INVISIBLE
                refresh.isRefreshing = true
                refresh.isEnabled = true
            } else if (it is FailedState) {
                errorLabel.visibility = View.VISIBLE
                uiContent.visibility = View.INVISIBLE
                errorLabel.setText(R.string.toast_network_error)
                refresh.isRefreshing = false
                refresh.isEnabled = true
                // Tapping the error label retries the load; each failure sets the listener again,
                // replacing the previous one.
                errorLabel.setOnClickListener {
                    viewModel.fetchNotes()
                }
            }
        })

        viewModel.saveState.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            if (it == LoadingState.INSTANCE) {
                LoadingDialog.showForActivity(this)
            } else if(it is FailedState) {
                LoadingDialog.dismissForActivity(this)
                DeviceUtils.helper.showLongToast(this, R.string.notes_save_failed)
            } else if (it == CompleteState.INSTANCE) {
                LoadingDialog.dismissForActivity(this)
                DeviceUtils.helper.showLongToast(this, R.string.notes_save_success)
                // Saves started from the confirm dialog also end here, so the screen closes only
                // after the save completes.
                finish()
            }
        })

        viewModel.notes.observe(this, Observer {

            // Replaces the editor text with the loaded note, then puts the cursor after the last
            // character, updates the count and opens the keyboard when the input service is
            // available.
            answer.setText(it)

            moveCursorToEnd()
            updateRemainCount()

            val imm: InputMethodManager? = this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

            if (imm != null) {
                answer.requestFocus()
                imm.showSoftInput(answer, 0)
            }
        })

        viewModel.fetchNotes()
    }

    private fun updateRemainCount() {
        val text = answerText
        // Example: 150 characters fill the hint with 150 and 2000; this 2000 must match the
        // LengthFilter limit set in initViews.
        reminder.text = getString(R.string.notes_remain_hint, text.length, 2000)
    }

    private fun moveCursorToEnd() {
        val index = answerText.length
        answer.setSelection(index)
    }

    /**
     * This stateless singleton is shared by every save dialog and holds no reference to the
     * activity; it only sets the texts and hides the message.
     */
    private object ConfirmDialogInitializer : WeakConsumer<MessageDialog> {
        override fun accept(t: MessageDialog) {
            t.titleView.setText(R.string.dialog_notes_confirm)
            t.messageView.visibility = View.GONE
            t.positiveButton.setText(R.string.dialog_button_confirm)
            t.negativeButton.setText(R.string.dialog_button_not_saved)
        }
    }

    private fun showSaveDialog(note: String) {
        val builder = MessageDialog.Builder(this)
        builder.apply {
            setCreateListener(ConfirmDialogInitializer)
            setClickListener(WeakBiConsumer { dialog, which ->
                dialog.dismiss()
                // A which of 1 saves and leaves closing to the saveState observer, 2 exits without
                // saving, and any other value only dismisses the dialog and keeps the editor open.
                if (which != null && which == 1) {
                    viewModel.saveNotes(note)
                } else if (which != null && which == 2) {
                    finish()
                }
            })
        }
        builder.build().show()
    }
}

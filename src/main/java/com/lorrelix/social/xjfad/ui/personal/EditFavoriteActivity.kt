/*
 * Lets the user edit up to three tags of one category, passed in through the intent, and returns
 * the saved list to the caller. Each of three fixed rows pairs a field, a delete button and a
 * TagTextWatcher that copies typed text into newTags. Add and delete change newTags first, and
 * then refreshItemViews redraws every row from it. On leaving, the non-blank tags are compared
 * with originTags; if they differ they are saved, with a prompt first unless the save button was
 * used.
 */
package com.lorrelix.social.xjfad.ui.personal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.utils.StatusBarUtils

import app.downtime.ApiRequests
import app.ui.LoadingDialog
import app.ui.MessageDialog
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import app.device.DeviceUtils

import kotlin.jvm.JvmStatic

class EditFavoriteActivity : BaseActivity(), View.OnClickListener {

    /**
     * These are parallel lists for rows 0 to 2: the same index in each, and in newTags, refers to
     * one tag.
     */
    private lateinit var itemViews: List<View>
    private lateinit var editTexts: List<EditText>
    private lateinit var deleteButtons: List<ImageView>
    private lateinit var addButton: View

    private lateinit var category: String

    /**
     * This keeps the tags as received, apart from newTags, so the exit check compares against the
     * starting state.
     */
    private lateinit var originTags: List<String>

    /**
     * Holds the current values by row, and is internal so TagTextWatcher can write into it. Its
     * size is the number of visible rows, at most itemViews.size.
     */
    internal lateinit var newTags: MutableList<String>

    companion object {
        @JvmStatic
        fun createIntent(activity: Activity, title: String, explain: String, tags: List<String>?, category: String): Intent {
            val intent = Intent(activity, EditFavoriteActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("explain", explain)
            if (tags != null)
                intent.putStringArrayListExtra("tags", ArrayList(tags))
            intent.putExtra("category", category)
            return intent
        }

    }

    override fun onBackPressed() {
        handleExit(true)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_edit_favorite)
        StatusBarUtils.setTranslucent(this, true)
        StatusBarUtils.setLightMode(this, true)
        val intent = intent
        val title = intent.getStringExtra("title")
        findViewById<TextView>(R.id.title).text = title
        val explain = intent.getStringExtra("explain")
        findViewById<TextView>(R.id.explain).text = explain
        val category = intent.getStringExtra("category")!!
        this.category = category
        val tags = intent.getStringArrayListExtra("tags")
        originTags = tags?.let { ArrayList(it) } ?: emptyList()
        newTags = tags?.let { ArrayList(it) } ?: ArrayList()
        // An empty or missing list still shows one empty row to type into.
        if (newTags.isEmpty()) newTags.add("")
        itemViews = listOf(
                findViewById(R.id.item1),
                findViewById(R.id.item2),
                findViewById(R.id.item3)
        )
        editTexts = listOf(
                findViewById(R.id.edit1),
                findViewById(R.id.edit2),
                findViewById(R.id.edit3)
        )
        deleteButtons = listOf(
                findViewById(R.id.delete1),
                findViewById(R.id.delete2),
                findViewById(R.id.delete3)
        )
        addButton = findViewById(R.id.add)
        addButton.setOnClickListener(this)
        for (view in deleteButtons) view.setOnClickListener(this)
        findViewById<View>(R.id.backButton).setOnClickListener(this)
        findViewById<View>(R.id.rightButton).setOnClickListener(this)
        // Each watcher keeps its row index, so typing in edit2 updates newTags[1].
        for (i in editTexts.indices) {
            editTexts[i].addTextChangedListener(TagTextWatcher(i, this))
        }
        refreshItemViews()
    }

    private fun addTagField() {
        // The count is capped at the row count because each tag needs a row of its own.
        if (newTags.size < itemViews.size) {
            newTags.add("")
            refreshItemViews()
        }
    }

    private fun removeTag(index: Int) {
        // A delete on a row with no tag is ignored. Otherwise later tags shift up one place:
        // removing index 0 of [a, b, c] leaves [b, c] and hides row 2.
        if (newTags.size > index) {
            newTags.removeAt(index)
            refreshItemViews()
        }
    }

    private fun handleExit(showConfirm: Boolean) {
        // Blank entries are dropped; the values are already trimmed by TagTextWatcher. For
        // example, origin [a, b] and fields [a, "", b] give [a, b], which matches, so the screen
        // just finishes. The order [b, a] does not match, because order counts.
        val workingTags = newTags.filter { it.trim().isNotEmpty() }
        if (workingTags.size == originTags.size
                && workingTags.zip(originTags).all { it.first == it.second }) {
            finish()
            return
        }
        // System back and the back button ask first; the right button saves at once.
        if (showConfirm) {
            val builder = MessageDialog.Builder(this)
            builder.setCreateListener(ClearTagsDialogConfigurator)
            builder.setClickListener(object : WeakBiConsumer<MessageDialog, Int?> {
                override fun accept(dialog: MessageDialog, type: Int?) {
                    dialog.dismiss()
                    // 1 saves the tags, 2 leaves without saving
                    if (type != null) {
                        // Any other type, null included, only closes the dialog and keeps editing.
                        if (type == 1) saveTags(workingTags)
                        else if (type == 2) finish()
                    }
                }
            })
            builder.build().show()
        } else saveTags(workingTags)
    }

    private fun saveTags(tags: List<String>) {
        LoadingDialog.showForActivity(this)
        // The callback gets a result code: 0 means success, 10005 shows the re-login tip, and any
        // other value shows a save-failed toast.
        ApiRequests.UserApi.updateTags(category, tags,
                add(object : WeakConsumer<Int?> {
                    override fun accept(data: Int?) {
                        // The reply can arrive after the activity is gone, so the UI is then left
                        // alone.
                        if (isAlive) {
                            LoadingDialog.dismissForActivity(this@EditFavoriteActivity)
                            if (data != 0) {
                                DeviceUtils.showLongToast(if (data == 10005) BaseApp.app else BaseApp.app, if (data == 10005) R.string.text_relogin_tip else R.string.text_save_failed)
                            } else {
                                val intent = Intent()
                                intent.putExtra("category", category)
                                intent.putStringArrayListExtra("tags", ArrayList(tags))
                                setResult(RESULT_OK, intent)
                                finish()
                            }
                        }
                    }
                })
        )
    }

    private fun refreshItemViews() {
        for ((index, view) in itemViews.withIndex()) {
            // Rows without a tag use INVISIBLE, not GONE, so the layout keeps its space. For
            // example, two tags show rows 0 and 1, a blank row 2 and a visible add button.
            view.visibility = if (newTags.size > index) View.VISIBLE else View.INVISIBLE
            val editText = editTexts[index]
            // setText fires each row's TagTextWatcher, which writes the same value back only for
            // rows that hold a tag.
            editText.setText(if (newTags.size > index) newTags[index] else "")
        }
        addButton.visibility = if (newTags.size >= itemViews.size)
            View.INVISIBLE else View.VISIBLE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backButton -> {
                handleExit(true)
            }
            R.id.rightButton -> {
                handleExit(false)
            }
            R.id.delete1 -> {
                removeTag(0)
            }
            R.id.delete2 -> {
                removeTag(1)
            }
            R.id.delete3 -> {
                removeTag(2)
            }
            R.id.add -> {
                addTagField()
            }
        }
    }
}

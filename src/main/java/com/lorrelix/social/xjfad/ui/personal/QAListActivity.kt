/*
 * Shows questions fetched from the user API, lets the user pick one to answer, and reports the
 * answered questions back to the caller. Ids passed through newIntent are read in initView and
 * removed from each fetched list before QuestionAdapter receives it. Tapping a row starts
 * AnswerActivity with request code 200. onActivityResult collects the returned UserQA into
 * addedQuestions, sets it as the result and removes that row from the adapter. The adapter keeps a
 * title row at position 0, so list indices and adapter positions differ by one throughout.
 */
package com.lorrelix.social.xjfad.ui.personal

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.bean.UserQA
import com.lorrelix.social.xjfad.utils.StatusBarUtils

import app.downtime.ApiRequests
import app.ui.lifecycle.WeakBiConsumer
import app.device.DeviceUtils

import kotlin.jvm.JvmStatic

class QAListActivity : BaseActivity() {

    private lateinit var adapter: QuestionAdapter
    private lateinit var questionList: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var emptyView: TextView
    /**
     * Null when the launching intent has no id extra, since newIntent leaves the extra out for a
     * null or empty list.
     */
    private var questionIds: MutableList<Int>? = null

    private var resultIntent: Intent? = null
    /**
     * Grows with each answered question while this activity lives; the whole list is put into the
     * result each time, so the caller gets every answered question, not just the last.
     */
    private val addedQuestions = ArrayList<UserQA>()

    companion object {

        @JvmStatic
        fun newIntent(activity: Activity, ids: List<Int>?): Intent {
            val intent = Intent(activity, QAListActivity::class.java)
            // An empty list is not stored, so the receiver reads null instead of an empty list.
            if (ids != null && ids.isNotEmpty()) {
                intent.putIntegerArrayListExtra("extra_ids", ArrayList(ids))
            }
            return intent
        }

        enum class Colors(val color: Int) {

            RED(0xFFFF6589.toInt()),
            BLUE(0xFF54A4F8.toInt()),
            SKY(0xFF7D7BF7.toInt()),
            ORANGE(0xFFFCD45D.toInt()),
            CYAN(0xFF13E1DD.toInt());

            companion object ColorPicker {
                fun colorAt(id: Int): Int {
                    // Kotlin's % keeps the sign of id, so a negative id gives a negative index
                    // that falls to else and returns RED; for example id 7 gives 7 % 5 = 2, which
                    // is SKY.
                    val index = id % Colors.values().size
                    return when (index) {
                        0 -> {
                            RED.color
                        }
                        1 -> {
                            BLUE.color
                        }
                        2 -> {
                            SKY.color
                        }
                        3 -> {
                            ORANGE.color
                        }
                        4 -> {
                            CYAN.color
                        }
                        else -> {
                            RED.color
                        }
                    }
                }

            }

        }
    }


    fun loadQuestions() {
        // Shows the spinner when the load is started from code; a swipe has already set it to
        // refreshing.
        if (!refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = true
        }
        refreshLayout.isEnabled = true
        // Removes a retry listener left from an earlier failure, so taps during this load cannot
        // start a second request.
        emptyView.setOnClickListener(null)
        ApiRequests.UserApi.fetchUserQA(add(object : WeakBiConsumer<Int, MutableList<UserQA>> {
            override fun accept(code: Int?, mutableList: MutableList<UserQA>?) {
                // The reply is applied only while isActive is true.
                if (isActive) {
                    refreshLayout.isRefreshing = false
                    if (code != null && code == 0) {
                        // After a successful load swipe-to-refresh is turned off; after a failure
                        // it stays on, alongside tap-to-retry.
                        refreshLayout.isEnabled = false
                    }
                    // Code 0 means success; null or any other code shows the retry hint, and
                    // tapping the empty view calls loadQuestions again.
                    if (code == null || code != 0) {
                        emptyView.visibility = View.VISIBLE
                        emptyView.setText(R.string.hint_load_fail_retry)
                        emptyView.setOnClickListener { loadQuestions() }
                    } else {
                        val ids = questionIds
                        if (ids != null) {
                            // drop the questions whose ids were passed in
                            mutableList?.removeAll { result ->
                                ids.contains(result.id)
                            }
                        }
                        // A null list, or one emptied by the id filter above, shows the
                        // no-question hint instead of rows.
                        if ((mutableList?.size ?: 0) > 0) {
                            adapter.setQuestions(mutableList!!)
                            emptyView.visibility = View.INVISIBLE
                        } else {
                            emptyView.visibility = View.VISIBLE
                            emptyView.setText(R.string.hint_no_question)
                        }
                    }
                }
            }

        }))
    }


    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_qa_list)
        StatusBarUtils.setTranslucentStatus(this, true)
        StatusBarUtils.setLightStatusBar(this, true)

        questionIds = intent.getIntegerArrayListExtra("extra_ids")

        refreshLayout = findViewById(R.id.refresh)
        emptyView = findViewById(R.id.empty_error)
        questionList = findViewById(R.id.question_list)
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadQuestions()
            }

        })
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        questionList.layoutManager = LinearLayoutManager(this)
        adapter = QuestionAdapter(this)
        questionList.adapter = adapter
        loadQuestions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 200 matches the request code used in QuestionViewHolder; every other result goes to the
        // superclass.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val question = data?.getParcelableExtra<UserQA>("extra_qa")
            if (question != null) {
                addedQuestions.add(question)
                // The intent is created once and reused, so each setResult carries the full list
                // gathered so far.
                resultIntent = resultIntent ?: Intent()
                resultIntent?.putParcelableArrayListExtra("extra_ids", addedQuestions)
                setResult(Activity.RESULT_OK, resultIntent)
                // Takes the answered question off the list so it cannot be picked again.
                adapter.removeQuestion(question.id)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * question stays null until bind runs, so a click on an unbound row does nothing.
     */
    inner class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val questionView: TextView = view.findViewById(R.id.question)
        val answerView: TextView = view.findViewById(R.id.answer)
        var question: UserQA? = null
            private set

        init {
            itemView.setOnClickListener {
                question?.let {
                    val intent = AnswerActivity.createIntent(this@QAListActivity, it, AnswerActivity.Mode.ADD)
                    this@QAListActivity.startActivityForResult(intent, 200)
                }
            }
        }

        fun bind(qa: UserQA) {
            this.question = qa
            answerView.text = qa.answer
            questionView.text = qa.question
            // setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and
            // bottom-left; the zeros keep top-left square and the other three corners are rounded
            // by 30dp.
            val radius = DeviceUtils.dp2px(itemView.context, 30f) * 1.0f
            itemView.background = GradientDrawable().apply {
                setCornerRadii(floatArrayOf(0f, 0f, radius, radius, radius, radius, radius, radius))
                // The color depends only on the id, so a question keeps the same color on every
                // bind.
                setColor(Colors.colorAt(qa.id))
                shape = GradientDrawable.RECTANGLE
            }
        }
    }

    inner class QuestionAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val questions = mutableListOf<UserQA>()
        private val inflater = activity.let {
            LayoutInflater.from(it)
        }


        override fun getItemCount(): Int {
            // One extra slot for the title row, so an empty list still reports a count of 1.
            return questions.size + 1
        }

        // position 0 is the title row
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                1
            } else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is QuestionViewHolder -> {
                    // Subtracting 1 skips the title row; TitleViewHolder matches no branch and
                    // binds nothing.
                    val qa = questions[position - 1]
                    holder.bind(qa)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Type 0 builds a question row; any other type builds the title row.
            return if (viewType == 0) {
                QuestionViewHolder(inflater.inflate(2131558559, parent, false))
            } else {
                TitleViewHolder(inflater.inflate(R.layout.view_qa_list_title, parent, false))
            }
        }

        fun setQuestions(question: List<UserQA>) {
            // An empty list leaves the current rows as they are.
            if (question.isNotEmpty()) {
                this.questions.clear()
                this.questions.addAll(question)
                // Question rows start at adapter position 1, right after the title.
                this.notifyItemRangeInserted(1, this.questions.size)
            }
        }

        fun removeQuestion(id: Int) {
            var position = questions.indexOfFirst { it.id == id }
            if (position != -1) {
                questions.removeAt(position)
                // Adding 1 turns the list index into the adapter position past the title row.
                notifyItemRemoved(position + 1)
            }
            // A count of 1 means only the title row is left, so the no-question hint is shown;
            // this check runs even when the id was not found.
            if (itemCount <= 1) {
                emptyView.visibility = View.VISIBLE
                emptyView.setText(R.string.hint_no_question)
            }
        }

    }
}

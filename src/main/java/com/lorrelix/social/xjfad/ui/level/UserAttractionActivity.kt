/*
 * Shows the user's attraction level: icon, level names, a progress bar, a rank line and three task
 * buttons. initView binds the views, wires back and pull-to-refresh, and observes two LiveData
 * streams from AccountViewModel before asking it for a profile refresh. stateLiveData decides
 * which of the content, the error label and the refresh spinner are visible. contentLiveData hands
 * each non-null UserLevelInfo to showLevel, which fills the views and animates newly gained likes
 * into the progress bar. Each task button either shows a finished state or opens the screen that
 * completes the task, closing this one.
 */
package com.lorrelix.social.xjfad.ui.level

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.ui.personal.PersonEditActivity
import com.lorrelix.social.xjfad.ui.real.RealVerifyActivity
import com.lorrelix.social.xjfad.ui.square.RecordActivity
import com.lorrelix.social.xjfad.utils.StatusBarUtils
import app.account.SensorsTracker
import app.account.viewmodel.AccountViewModel
import app.device.CommonUtils
import app.net.model.CompleteState
import app.net.model.EmptyState
import app.net.model.FailedState
import app.net.model.LoadingState
import app.net.model.UserLevelInfo
import java.util.Locale

class UserAttractionActivity : BaseActivity() {
    private val viewModel: AccountViewModel by viewModels()
    private lateinit var backButton: ImageView
    private lateinit var levelIcon: ImageView
    private lateinit var levelName: TextView
    private lateinit var levelProgress: ProgressBar
    private lateinit var lowLevel: TextView
    private lateinit var highLevel: TextView
    private lateinit var viewRank: TextView
    private lateinit var verifyButton: TextView
    private lateinit var infoButton: TextView
    private lateinit var voiceButton: TextView
    private lateinit var uiContent: View
    private lateinit var errorLabel: TextView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var levelScore: TextView
    private lateinit var lottieView: LottieAnimationView
    private lateinit var addLikeView: TextView

    @SuppressLint("SetTextI18n")
    private fun showLevel(info: UserLevelInfo) {
        Glide.with(this).load(info.levelIcon).into(levelIcon)
        levelName.text = info.levelFullName
        lowLevel.text = info.levelName
        highLevel.text = info.nextLevelName
        // The rank's decimal text is located in the formatted string so that only those digits get
        // the colour, bold and 1.5x size spans.
        info.rank.toString().also {
            val tip = getString(R.string.attraction_rank_format, info.rank)
            // indexOf returns the first match, so with rank 7 the first "7" in the formatted tip
            // is styled; if the digits are absent, the plain string is shown instead.
            val index = tip.indexOf(it)
            val end = index + it.length
            // highlight the rank number inside the formatted text
            if (index != -1) {
                val spanTip = SpannableString(tip)
                spanTip.setSpan(
                    ForegroundColorSpan(0xFFFF6589.toInt()),
                    index,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spanTip.setSpan(
                    StyleSpan(Typeface.BOLD),
                    index,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spanTip.setSpan(
                    RelativeSizeSpan(1.5f),
                    index,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                viewRank.text = spanTip
                viewRank.movementMethod = LinkMovementMethod.getInstance()
            } else {
                viewRank.text = tip
            }
        }
        // With no new likes, the counter and Lottie animation are hidden and the bar jumps
        // straight to its final value.
        if (info.newLike > 0) {
            addLikeView.visibility = View.VISIBLE
            lottieView.visibility = View.VISIBLE
            lottieView.playAnimation()
            // count the new likes up while the progress bar follows
            val animator = ValueAnimator.ofInt(0, info.newLike)
            animator.duration = 2000L
            animator.interpolator = DecelerateInterpolator()
            animator.addUpdateListener {
                val progress = it.animatedValue as Int
                addLikeView.text = "+$progress"
                // Starts from the experience before the new likes were added. With nowExp 80,
                // newLike 20 and totalExp 200, value runs from (60*100/200)=30 to (80*100/200)=40.
                val value =
                    ((info.nowExp - info.newLike + progress) * 100f / info.totalExp).toInt()
                // The bar is filled inversely, showing 100 minus the percent earned, so the
                // example above moves it from 70 down to 60.
                levelProgress.progress = 100 - value
            }
            animator.start()
        } else {
            addLikeView.visibility = View.INVISIBLE
            lottieView.visibility = View.INVISIBLE
            // Same inverse fill with no animation; for example, nowExp 50 of totalExp 200 gives
            // 100-25=75.
            levelProgress.progress = 100 - (info.nowExp * 100f / info.totalExp).toInt()
        }
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        levelScore.text = String.format(Locale.ENGLISH, "%d/%d", info.nowExp, info.totalExp)
        // A null taskInfo, a missing key or any value other than true all take the unfinished
        // branch. A finished task shows a selected, blank button that does nothing when tapped.
        if (info.taskInfo?.get("audit_pass") == true) {
            verifyButton.text = ""
            verifyButton.isSelected = true
            verifyButton.setOnClickListener(null)
        } else {
            verifyButton.setText(R.string.level_attraction_check)
            verifyButton.isSelected = false
            // Opens real-name verification, records the click and closes this screen, so the level
            // is loaded again the next time it is opened.
            verifyButton.setOnClickListener {
                RealVerifyActivity.launchVerify(this@UserAttractionActivity)
                SensorsTracker.getInstance().trackClickRealCharmPage()
                finish()
            }
        }

        // Same pattern as verification, for completing the profile; the unfinished button opens
        // PersonEditActivity.
        if (info.taskInfo?.get("info_finish") == true) {
            infoButton.text = ""
            infoButton.isSelected = true
            infoButton.setOnClickListener(null)
        } else {
            infoButton.setText(R.string.level_attraction_check)
            infoButton.isSelected = false
            infoButton.setOnClickListener {
                startActivity(Intent(this@UserAttractionActivity, PersonEditActivity::class.java))
                finish()
            }
        }

        // Same pattern, for adding a voice; the unfinished button opens RecordActivity.
        if (info.taskInfo?.get("voice_add") == true) {
            voiceButton.text = ""
            voiceButton.isSelected = true
            voiceButton.setOnClickListener(null)
        } else {
            voiceButton.setText(R.string.level_attraction_check)
            voiceButton.isSelected = false
            voiceButton.setOnClickListener {
                startActivity(Intent(this@UserAttractionActivity, RecordActivity::class.java))
                finish()
            }
        }
    }

    /**
     * The status bar is made transparent with dark icons and no system-window fitting, so the
     * title view is pushed down by the status bar height instead.
     */
    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setTransparent(this)
        StatusBarUtils.setLightMode(this, true)
        StatusBarUtils.setFitsSystemWindows(this, false)
        setContentView(R.layout.activity_user_attraction)
        CommonUtils.applyStatusBarMargin(this, findViewById(R.id.title))
        backButton = findViewById(R.id.back)
        levelIcon = findViewById(R.id.level_icon)
        levelName = findViewById(R.id.level_name)
        levelProgress = findViewById(R.id.level_progress)
        lowLevel = findViewById(R.id.low_level)
        highLevel = findViewById(R.id.high_level)
        viewRank = findViewById(R.id.view_rank)
        verifyButton = findViewById(R.id.verify_btn)
        infoButton = findViewById(R.id.info_btn)
        voiceButton = findViewById(R.id.voice_btn)
        uiContent = findViewById(R.id.ui_content)
        errorLabel = findViewById(R.id.error_label)
        refreshLayout = findViewById(R.id.refresh)
        levelScore = findViewById(R.id.level_score)
        lottieView = findViewById(R.id.lottie)
        addLikeView = findViewById(R.id.add_more)
        backButton.setOnClickListener {
            finish()
        }
        // A pull or a tap on the error label both call refreshProfile. The results come back only
        // through the two observers below.
        refreshLayout.setOnRefreshListener {
            viewModel.refreshProfile()
        }
        // Maps each load state to what is visible: content only after completion, and the error
        // label only on failure.
        viewModel.stateLiveData.observe(this) {
            when (it) {
                EmptyState.INSTANCE -> {
                    errorLabel.visibility = View.GONE
                    uiContent.visibility = View.INVISIBLE
                }
                // Pull-to-refresh is disabled once data has loaded, so the shown content can't be
                // refreshed by pulling.
                CompleteState.INSTANCE -> {
                    errorLabel.visibility = View.GONE
                    uiContent.visibility = View.VISIBLE
                    refreshLayout.isRefreshing = false
                    refreshLayout.isEnabled = false
                }
                // Also re-enables the layout so the spinner can show, and hides the content until
                // the load finishes.
                LoadingState.INSTANCE -> {
                    errorLabel.visibility = View.GONE
                    uiContent.visibility = View.INVISIBLE
                    refreshLayout.isRefreshing = true
                    refreshLayout.isEnabled = true
                }
                is FailedState -> {
                    // The error label becomes the retry control, and pulling to refresh is allowed
                    // again.
                    errorLabel.visibility = View.VISIBLE
                    uiContent.visibility = View.INVISIBLE
                    errorLabel.setText(R.string.failed_click_retry)
                    refreshLayout.isRefreshing = false
                    refreshLayout.isEnabled = true
                    errorLabel.setOnClickListener {
                        viewModel.refreshProfile()
                    }
                }
            }
        }
        // Null content is ignored, so the views keep whatever they showed last.
        viewModel.contentLiveData.observe(this) {
            it?.run {
                showLevel(this)
            }
        }
        // Starts the first load as soon as the screen is built, with no pull needed.
        viewModel.refreshProfile()
    }
}

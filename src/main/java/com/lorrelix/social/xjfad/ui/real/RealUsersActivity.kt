/*
 * Shows a two-column grid of example photos under a line of text that highlights the number of
 * real users, all driven by a UsersViewModel. onCreateContent binds the views and registers two
 * observers: one switches between the loading, content, empty and error layouts, and the other
 * fills in the text and the adapter. Only after both are registered does it call loadUsers.
 * PhotoAdapter diffs ExamplePhoto items by their photo value, and PhotoHolder loads each photo
 * with Glide. Accounts that are not authenticated see a link that hands off to RealVerifyActivity
 * and closes this screen.
 */
package com.lorrelix.social.xjfad.ui.real

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.account.AccountManager
import app.account.SensorsTracker
import app.net.model.CompleteState
import app.net.model.EmptyState
import app.net.model.FailedState
import app.net.model.LoadingState
import app.ui.users.UsersViewModel
import com.bumptech.glide.Glide
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.bean.ExamplePhoto
import com.lorrelix.social.xjfad.utils.StatusBarUtils
import com.lorrelix.social.xjfad.widgets.RTLGridLayoutManager
import java.util.Locale

class RealUsersActivity : BaseActivity() {
    /**
     * Stays null until onCreateContent creates it, so the users observer reaches it through a safe
     * call.
     */
    private var adapter: PhotoAdapter? = null
    private lateinit var backButton: ImageView
    private lateinit var uiContent: View
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var explain: TextView
    private lateinit var verifyGuide: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorLabel: TextView
    private val viewModel by viewModels<UsersViewModel>()

    /**
     * Fills the localized string with the count, then looks for the same digits in the result and
     * styles the first match red, bold and 1.2 times larger. For example, with count 12 and the
     * text "12 real users", start is 0 and end is 2. If the digits are not found, the plain text
     * is shown and the end value is never used.
     */
    private fun updateExplainText(count: Int) {
        val format = getString(R.string.format_real_users, count)
        // The count is formatted with the default locale because the digits searched for must
        // match how the number appears inside the formatted string.
        val countText = String.format(Locale.getDefault(), "%d", count)
        val start = format.indexOf(countText)
        val end = (start + countText.length)
        if (start != -1) {
            val text = SpannableString(format)
            val colorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.app_red))
            text.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            text.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            text.setSpan(RelativeSizeSpan(1.2f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            explain.text = text
        } else {
            explain.text = format
        }
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.real_users_view)
        StatusBarUtils.setImmersive(this, true)
        StatusBarUtils.setLightStatusBar(this, true)
        backButton = findViewById(R.id.back)
        backButton.setOnClickListener { finish() }

        uiContent = findViewById(R.id.ui_content)
        refresh = findViewById(R.id.refresh)
        explain = findViewById(R.id.explain)
        verifyGuide = findViewById(R.id.verify_guide)
        // The account is read once here, so the guide's visibility does not follow later account
        // changes. A null account hides the guide.
        val accountInfo = AccountManager.getInstance().accountLiveData.value
        verifyGuide.isVisible = accountInfo != null && !accountInfo.isAuthenticated
        // launchVerify either shows a dialog or opens the verification screen, depending on the
        // account. This screen finishes in both cases.
        verifyGuide.setOnClickListener {
            RealVerifyActivity.launchVerify(this)
            SensorsTracker.getInstance().trackClickVerification()
            finish()
        }
        errorLabel = findViewById(R.id.error_label)
        recyclerView = findViewById(R.id.example_photos)
        // Two columns, laid out by the app's RTL-aware grid manager.
        recyclerView.layoutManager = RTLGridLayoutManager(this, 2)
        recyclerView.setHasFixedSize(true)
        adapter = PhotoAdapter()
        recyclerView.adapter = adapter
        // A null state is ignored. Empty and failed states hide the content with isInvisible, so
        // it keeps its layout space. The empty state also leaves the refresh spinner as it was.
        viewModel.state.observe(this, Observer {
            when (it) {
                null -> return@Observer
                EmptyState.INSTANCE -> {
                    errorLabel.isVisible = false
                    uiContent.isInvisible = true
                }
                CompleteState.INSTANCE -> {
                    errorLabel.isVisible = false
                    uiContent.isVisible = true
                    refresh.isRefreshing = false
                    // No refresh listener is set in this code, so the layout works only as a
                    // progress indicator. Disabling it once content is shown stops it from being
                    // pulled again.
                    refresh.isEnabled = false
                }
                LoadingState.INSTANCE -> {
                    errorLabel.isVisible = false
                    uiContent.isInvisible = true
                    refresh.isRefreshing = true
                    refresh.isEnabled = true
                }
                is FailedState -> {
                    errorLabel.isVisible = true
                    uiContent.isInvisible = true
                    errorLabel.setText(R.string.error_network)
                    refresh.isRefreshing = false
                    refresh.isEnabled = true
                    // The listener is set again on every failure, replacing the previous one.
                    // Tapping the label retries the load.
                    errorLabel.setOnClickListener { viewModel.loadUsers() }
                }
            }
        })
        // The count text is updated even when there are no photos. A null or empty photo list
        // leaves the adapter's current list in place.
        viewModel.users.observe(this, Observer {
            it ?: return@Observer
            updateExplainText(it.realCount)
            if (!it.photos.isNullOrEmpty()) {
                adapter?.submitList(it.photos)
            }
        })
        viewModel.loadUsers()
    }

    class PhotoAdapter : ListAdapter<ExamplePhoto, PhotoHolder>(DIFF_CALLBACK) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.real_example_item_view, parent, false)
            return PhotoHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
            holder.bindPhoto(getItem(position))
        }

        companion object {
            /**
             * Both checks compare only the photo value. Two items with equal photos count as the
             * same and unchanged, so changes to other fields do not cause a rebind.
             */
            private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ExamplePhoto>() {
                override fun areItemsTheSame(oldItem: ExamplePhoto, newItem: ExamplePhoto): Boolean {
                    return oldItem.photo == newItem.photo
                }

                override fun areContentsTheSame(oldItem: ExamplePhoto, newItem: ExamplePhoto): Boolean {
                    return oldItem.photo == newItem.photo
                }
            }
        }
    }

    class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.image)
        fun bindPhoto(photo: ExamplePhoto) {
            // Glide.with(image) ties the request to the view. Loading into the same view replaces
            // any earlier request when the holder is reused.
            Glide.with(image)
                    .load(photo.photo)
                    .into(image)
        }
    }


}

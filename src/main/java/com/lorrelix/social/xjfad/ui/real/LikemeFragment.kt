/*
 * Shows a two-column grid of users who liked the current user, loaded ten at a time, where each
 * card can be swiped right to like, swiped left to dislike, or tapped to open that user's profile.
 * Pages are fetched by requestPage, with offset as the cursor and loading as a guard against
 * overlapping requests; restart clears the list and fetches the first page again. Binding the last
 * card triggers the next page. A swipe and a profile result returned under request code 119 both
 * go through updateLike. That method drops the card and decrements the title count. Every uid
 * shown is collected and marked as watched when the fragment is destroyed.
 */
package com.lorrelix.social.xjfad.ui.real

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.bean.VoiceData
import com.lorrelix.social.xjfad.manager.CvUserManager
import com.lorrelix.social.xjfad.manager.VoiceManager
import com.lorrelix.social.xjfad.ui.personal.PersonalHomeActivity
import com.lorrelix.social.xjfad.widgets.RTLGridLayoutManager

import app.ui.lifecycle.LifecycleFragment
import app.ui.lifecycle.WeakConsumer
import app.ui.lifecycle.WeakBiConsumer
import app.net.model.IndexedToggle
import app.account.SensorsTracker
import app.voice.swipe.ContactMatchDialog
import app.device.CommonUtils
import app.downtime.ApiRequests

import kotlin.jvm.JvmStatic

class LikemeFragment : LifecycleFragment() {
    private lateinit var adapter: LikemeAdapter
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var title: TextView

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private lateinit var switcher: SwitchCompat
    private lateinit var errorLabel: TextView

    /**
     * Every uid bound into a card is added here; as a set, scrolling back over a card does not
     * count it twice in the exit tracking or the markWatched call.
     */
    private val userIds = mutableSetOf<Int>()

    /**
     * Paging cursor: it grows by the size of each non-empty page and is reset to 0 only by
     * restart.
     */
    private var offset = 0
    /**
     * Set before a page request and cleared in its callback; while it is true, both requestPage
     * and restart return without doing anything.
     */
    private var loading = false
    /**
     * Count shown in the title; it starts from the newInstance argument and each updateLike lowers
     * it by one.
     */
    private var likeCount: Int = 0

    companion object {
        /**
         * Stores the initial like count under "likeme_count", which onCreateView reads back,
         * defaulting to 0.
         */
        @JvmStatic
        fun newInstance(likeCount: Int): LikemeFragment {
            val fragment = LikemeFragment()
            val bundle = Bundle()
            bundle.putInt("likeme_count", likeCount)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The code 119 matches the startActivityForResult call in ItemHolder. A user id of 0, or an
     * action other than "like" or "dislike", is ignored. A result with a matching code and OK
     * status is never passed to super, even when it is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 119 && resultCode == Activity.RESULT_OK && data != null) {
            val action = data.getStringExtra("action")
            val userId = data.getIntExtra("user_id", 0)
            if (userId != 0) {
                when (action) {
                    "like" -> {
                        updateLike(userId, true)
                    }
                    "dislike" -> {
                        updateLike(userId, false)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SensorsTracker.getInstance().trackWhoLikesMeVersion2()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_likeme, container, false)
        title = view.findViewById(R.id.title)
        errorLabel = view.findViewById(R.id.error_label)

        // The initial count must be set before the first updateTitle call, or the title would show
        // 0.
        likeCount = arguments?.getInt("likeme_count") ?: 0
        updateTitle()

        view.findViewById<View>(R.id.back).setOnClickListener { activity?.finish() }

        refresh = view.findViewById(R.id.refresh)
        refresh.setOnRefreshListener {
            restart()
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        // Two columns per row, so each page of ten fills five rows.
        recyclerView.layoutManager = RTLGridLayoutManager(recyclerView.context, 2)
        adapter = LikemeAdapter(inflater)
        recyclerView.adapter = adapter

        // Loads the current switch state. A null reply makes updateSwitch flip the switch instead
        // of setting it.
        VoiceManager.requestLikeMeStatus(add(WeakConsumer { updateSwitch(it) }))
        switcher = view.findViewById(R.id.switch_real)
        // A SwitchCompat has already toggled by the time its click listener runs, so isChecked is
        // the state being requested. The request is only sent when the host is a BaseActivity.
        switcher.setOnClickListener {
            if (activity is BaseActivity) {
                VoiceManager.loadLikeMeStatus(activity as BaseActivity, switcher.isChecked, add(WeakConsumer {
                    updateSwitch(it)
                    // A non-null reply means the status changed, so the list is reloaded. A null
                    // reply only flips the switch back in updateSwitch.
                    if (it != null) {
                        restart()
                    }
                }))
            }
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports how many distinct cards were shown, then marks all of them as watched in one
        // call; nothing is sent when no card was bound.
        SensorsTracker.getInstance().trackExitWhoLikesMe(userIds.size)
        val ids = userIds.toList()
        if (ids.isNotEmpty()) {
            ApiRequests.ContactApi.markWatched(ids)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        restart()
    }

    /**
     * Shared by swipe and profile results. It lowers the count, sends the like or dislike through
     * CvUserManager, and removes the card at once. When the reply is non-null and the fragment is
     * still alive, a ContactMatchDialog is built from it.
     */
    fun updateLike(uid: Int, like: Boolean) {
        likeCount--
        updateTitle()
        SensorsTracker.getInstance().trackAnswerWhoLikesMe(uid, like)
        CvUserManager.fetchContact(uid, like, add(WeakConsumer {
            if (isAlive() && it != null) {
                ContactMatchDialog(requireActivity(), it)
            }
        }))
        adapter.removeUser(uid)
    }

    fun requestPage() {
        if (loading) return
        loading = true
        ApiRequests.ContactApi.fetchVoicePage(10, offset, add(WeakBiConsumer { result, data ->
            loading = false
            // loading is cleared before this check, so a reply that arrives after the view is gone
            // still frees the guard.
            if (!isAlive()) return@WeakBiConsumer
            refresh.isRefreshing = false
            // Success needs result code 0 and a non-empty page. Pull-to-refresh is then turned
            // off, so it is only available while the list is empty.
            if (result != null && result == 0 && data != null && data.isNotEmpty()) {
                adapter.appendItems(data)
                offset += data.size
                refresh.isEnabled = false
            } else {
                // A failure or an empty page only shows the error label when nothing is listed.
                // Past the first page, the end of the data is silent.
                if (adapter.itemCount == 0) {
                    refresh.isEnabled = true
                    errorLabel.visibility = View.VISIBLE
                    // Result 0 with no data reads as "no data"; any other result, including null,
                    // reads as a generic error. Tapping the label retries from the start.
                    errorLabel.setText(
                        if (result != null && result == 0) R.string.no_data else R.string.generic_label_error
                    )
                    errorLabel.setOnClickListener {
                        restart()
                    }
                }
            }
        }))
    }

    fun restart() {
        // Ignored while a page is loading, so a refresh gesture during a fetch does not clear the
        // list under it.
        if (loading) return
        refresh.isEnabled = true
        if (!refresh.isRefreshing) {
            refresh.isRefreshing = true
        }
        offset = 0
        adapter.clear()
        errorLabel.visibility = View.GONE
        requestPage()
    }

    /**
     * Counts above 99 use a fixed label. For example, 100 shows the 99-plus string, and 99 shows
     * the title formatted with 99.
     */
    fun updateTitle() {
        if (likeCount > 99) {
            title.text = getString(R.string.likeme_99plus)
        } else {
            title.text = getString(R.string.likeme_title, likeCount)
        }
    }

    fun updateSwitch(state: IndexedToggle?) {
        if (isAlive()) {
            // With a null state the switch flips its current value, which undoes the toggle a
            // click has already made.
            switcher.isChecked = state?.isOpen ?: !switcher.isChecked
        }
    }

    /**
     * Holds the loaded users in fetch order and asks for the next page when the last row is bound.
     */
    inner class LikemeAdapter(val inflater: LayoutInflater) :
        RecyclerView.Adapter<ItemHolder>() {
        val items = mutableListOf<VoiceData>()

        fun clear() {
            items.clear()
            notifyDataSetChanged()
        }

        fun appendItems(data: List<VoiceData>) {
            // Items are only added when the RecyclerView is not in a layout pass, since notifying
            // changes during layout is not allowed.
            if (data.isNotEmpty() && !recyclerView.isComputingLayout) {
                val oldLength = items.size
                items.addAll(data)
                notifyItemRangeInserted(oldLength, data.size)
            }
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bind(items[position])
            // Binding the last position starts the next page. Repeated binds of that row are
            // absorbed by the loading guard in requestPage.
            if (position == itemCount - 1 && itemCount > 0) {
                requestPage()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val itemView = inflater.inflate(R.layout.likeme_item_holder, parent, false)
            return ItemHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Removes only the first card with this uid; if no card has it, nothing happens.
         */
        fun removeUser(uid: Int) {
            val pos = items.indexOfFirst { it.uid == uid }
            if (pos >= 0 && items.size > pos) {
                items.removeAt(pos)
                notifyItemRemoved(pos)
            }
        }
    }

    /**
     * Each card owns its own swipe listener, and tapping a card opens the profile with the avatar
     * as a shared element.
     */
    inner class ItemHolder(item: View) : RecyclerView.ViewHolder(item) {

        private val nameView = item.findViewById<TextView>(R.id.name)
        private val avatarView = item.findViewById<ImageView>(R.id.image)
        private val newFlag = item.findViewById<TextView>(R.id.new_flag)
        private val vipFlag = item.findViewById<ImageView>(R.id.vip_flag)
        private val dislikeButton = item.findViewById<ImageView>(R.id.dislike)
        private val matchButton = item.findViewById<ImageView>(R.id.match)

        private val touchListener =
            SwipeDismissTouchListener(itemView, recyclerView, { offset ->
                dislikeButton.alpha = if (offset < 0) -offset / 0.3f else 0f
                // offset runs from -1 to 1, and each button reaches full alpha at magnitude 0.3.
                // For example, -0.15 gives the dislike button alpha 0.5. The remove callback
                // treats a positive direction as a like and passes uid 0 when no data is bound.
                matchButton.alpha = if (offset > 0) offset / 0.3f else 0f
            }, { direction ->
                updateLike(data?.uid ?: 0, direction > 0)
            })
        /**
         * Placeholder drawable picked in bind; it is also passed to the profile screen.
         */
        private var bgRes: Int = 0
        var data: VoiceData? = null

        init {
            itemView.setOnClickListener {
                // dragState is shared by all cards, so a tap is ignored while any card is being
                // dragged.
                if (SwipeDismissTouchListener.isDragging()) {
                    return@setOnClickListener
                }
                val data = this.data ?: return@setOnClickListener
                val intent = PersonalHomeActivity.createIntent(
                    context,
                    data.uid,
                    bgRes,
                    data
                )

                // Request code 119 routes the like or dislike choice back into onActivityResult.
                startActivityForResult(
                    intent, 119,
                    makeSceneOptions(requireActivity())
                )
                SensorsTracker.getInstance().trackClickPhotoWhoLikesMe(data.uid)
            }
            itemView.setOnTouchListener(touchListener)
            // The avatar's transition name must match the name in makeSceneOptions for the
            // shared-element animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                avatarView.transitionName = "share_background"
            }
        }

        /**
         * Returns null below Lollipop, which starts the profile without a transition.
         */
        private fun makeSceneOptions(activity: Activity): Bundle? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val pairs = mutableListOf<android.util.Pair<View, String>>()
                pairs.add(
                    android.util.Pair.create(avatarView, "share_background")
                )
                return CommonUtils.makeTransitionBundle(activity, pairs)
            }
            return null
        }

        fun bind(data: VoiceData) {
            this.data = data
            // The uid is recorded here, so only cards actually bound are marked watched on
            // destroy.
            userIds.add(data.uid)
            // A recycled card may still be disabled, rotated or shifted from an earlier swipe;
            // reset restores it.
            touchListener.reset()
            // The same placeholder is used for a missing photo and while Glide loads one.
            bgRes = CommonUtils.randomDrawableRes(data.sex)
            if (TextUtils.isEmpty(data.photo)) {
                avatarView.setImageResource(bgRes)
            } else {
                Glide.with(itemView).load(data.photo)
                    .placeholder(bgRes).into(avatarView)
            }

            nameView.text = BaseApp.instance.getString(
                R.string.generic_nick_age,
                CommonUtils.getAge(data.born),
                data.nickname.trim()
            )
            newFlag.visibility = if (data.isNew) View.VISIBLE else View.GONE
            vipFlag.visibility = if (data.isAuthenticated()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Drags one card sideways, tilting it. Releasing past 30% of half its width calls
     * removeCallback with the direction; releasing short of that snaps the card back.
     */
    class SwipeDismissTouchListener(
        private val target: View,
        private val parent: ViewGroup,
        private val progressCallback: (Float) -> Unit,
        private val removeCallback: (Int) -> Unit
    ) : View.OnTouchListener {

        /**
         * Raw x of the first move after the drag begins; 0 means not yet set.
         */
        var startX = 0f
        /**
         * Normalized drag from -1 to 1, relative to half the card width.
         */
        var offsetX = 0f

        private val startPoint = PointF()

        companion object {
            // Shared by every instance: it holds the hashCode of the card being dragged, or 0 when
            // none is, so only one card can drag at a time.
            var dragState = 0

            fun isDragging(): Boolean {
                return dragState != 0
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // release disables the card, so it ignores touches until reset or a new bind.
            if (!target.isEnabled) return false
            if (dragState == 0) {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Returning true on down keeps later events coming to this listener.
                        startPoint.set(event.rawX, event.rawY)
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // A drag begins only when horizontal movement exceeds vertical. Otherwise
                        // the RecyclerView can still take the gesture to scroll.
                        if (Math.abs(event.rawX - startPoint.x)
                            > Math.abs(event.rawY - startPoint.y)
                        ) {
                            // Claims the global drag, lifts the card above its neighbours, and
                            // stops the parent from intercepting.
                            dragState = identityHash()
                            target.translationZ = 100f
                            parent.requestDisallowInterceptTouchEvent(true)
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // The listener consumes every event, so a plain tap must call performClick
                        // itself to reach the click listener.
                        target.performClick()
                        return true
                    }
                }
            } else if (dragState == identityHash()) {
                // Only the card that claimed dragState handles events here; other cards return
                // false.
                when (event?.action) {
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        release()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The first move after the claim sets the baseline, so the offset is
                        // measured from there, not from the touch-down point.
                        if (startX == 0f) {
                            startX = event.rawX
                        } else {
                            drag(event.rawX - startX)
                        }
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Disables the card first so nothing else touches it, then removes it or snaps it back.
         * Afterwards it clears the drag state and hides the button hints.
         */
        fun release() {
            target.isEnabled = false
            val direction = if (offsetX > 0) 1 else -1
            // For example, with a card 400 px wide, half is 200. A drag of 80 px gives 0.4, which
            // is past 0.3, so the card is liked. A drag of 40 px gives 0.2, which snaps back.
            if (Math.abs(offsetX) > 0.3f) {
                removeCallback(direction)
            } else {
                reset()
            }

            startX = 0f
            offsetX = 0f
            dragState = 0
            parent.requestDisallowInterceptTouchEvent(false)
            progressCallback(0f)
        }

        /**
         * The card's hashCode is what dragState stores to mark this card as the one being dragged.
         */
        fun identityHash() = target.hashCode()

        fun drag(offset: Float) {
            val halfWidth = target.width / 2f
            // The raw offset is clamped to half the width, then scaled to -1 to 1. The card tilts
            // up to 15 degrees and moves by the clamped pixel distance.
            offsetX = offset.coerceIn(-halfWidth, halfWidth) / halfWidth
            target.rotation = offsetX * 15
            target.translationX = offsetX * halfWidth
            progressCallback(offsetX)
        }

        /**
         * Sets the card back to enabled and untransformed. It does not clear the drag fields;
         * release does that.
         */
        fun reset() {
            target.isEnabled = true
            target.rotation = 0f
            target.translationX = 0f
            target.translationZ = 0f
        }
    }
}

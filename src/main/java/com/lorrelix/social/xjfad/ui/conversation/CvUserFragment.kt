package com.lorrelix.social.xjfad.ui.conversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.bean.CvUser
import com.lorrelix.social.xjfad.manager.CvUserManager
import com.lorrelix.social.xjfad.manager.Mode
import com.lorrelix.social.xjfad.manager.State
import com.lorrelix.social.xjfad.ui.chat.ChatActivity
import com.lorrelix.social.xjfad.ui.main.MainActivity
import com.lorrelix.social.xjfad.ui.square.LikeMeActivity

import app.device.CommonUtils
import app.message.ui.MessageFragment
import app.ui.lifecycle.LifecycleFragment
import chat.message.RelativeTimeFormat

/**
 * One list of the messages tab. CONTACT shows the friend list kept by CvUserManager (paged, with a
 * search box and the "who likes me" entry, whose uid is -1); CONVERSATION shows the users that
 * have a conversation, with their last message and unread count. Tapping a user opens the chat.
 */
class CvUserFragment : LifecycleFragment() {

    enum class Type {
        CONTACT, CONVERSATION
    }

    private lateinit var type: Type
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyLabel: TextView
    private lateinit var adapter: CvUserAdapter

    /**
     * The first resume follows the load started in onViewCreated, so only later resumes refresh
     * the "who likes me" entry.
     */
    private var resumedOnce = false

    companion object {
        private const val ARG_TYPE = "cv_user_type"

        /**
         * uid of the "who likes me" entry that CvUserManager puts in the contact list.
         */
        private const val LIKE_ME_UID = -1

        @JvmStatic
        fun newInstance(type: Type): CvUserFragment {
            val fragment = CvUserFragment()
            val bundle = Bundle()
            // Stored by name and read back with Type.valueOf, so renaming a constant breaks
            // fragments restored from saved arguments.
            bundle.putString(ARG_TYPE, type.name)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Missing arguments fall back to CONVERSATION; an unknown name throws.
        type = arguments?.getString(ARG_TYPE)?.let { Type.valueOf(it) } ?: Type.CONVERSATION
        val view = inflater.inflate(R.layout.fragment_cv_user, container, false)
        refresh = view.findViewById(R.id.refresh)
        recyclerView = view.findViewById(R.id.recycler_view)
        emptyLabel = view.findViewById(R.id.empty_label)
        val searchInput = view.findViewById<EditText>(R.id.search_input)

        adapter = CvUserAdapter(inflater)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter

        if (type == Type.CONTACT) {
            searchInput.visibility = View.VISIBLE
            // An empty box leaves search mode and shows the friend list again.
            searchInput.doAfterTextChanged { CvUserManager.search(it?.toString()?.trim() ?: "") }
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // CvUserManager ignores the call while a page is loading, when no more pages
                    // exist, and in search mode.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        CvUserManager.loadMore()
                    }
                }
            })
            refresh.setOnRefreshListener { CvUserManager.reload() }
        } else {
            searchInput.visibility = View.GONE
            // Conversations have no scroll listener or search; a pull reloads the whole list.
            refresh.setOnRefreshListener { CvUserManager.loadCvUsers() }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (type == Type.CONTACT) {
            // Observed with the view's lifecycle, so a re-created view does not add a second
            // observer.
            CvUserManager.displayList.observe(viewLifecycleOwner) { list -> showContacts(list) }
            CvUserManager.modeState.observe(viewLifecycleOwner) { state -> showState(state) }
            // Each new view starts its own load, and the observers above receive its results.
            CvUserManager.reload()
        } else {
            CvUserManager.cvUserList.observe(viewLifecycleOwner) { list -> showConversations(list) }
            CvUserManager.stateLive.observe(viewLifecycleOwner) { state -> showState(state) }
            CvUserManager.loadCvUsers()
        }
    }

    override fun onResume() {
        super.onResume()
        if (resumedOnce && type == Type.CONTACT) {
            // Coming back from the "who likes me" screen clears its red dot on the server.
            CvUserManager.fetchLikeMeInfo()
        }
        // Set after the check, so the very first resume skips the fetch.
        resumedOnce = true
    }

    private fun showContacts(list: List<CvUser>?) {
        adapter.setItems(list)
        // Search results never hold the "who likes me" entry, so they leave the mark as it is.
        if (CvUserManager.modeState.value?.mode != Mode.SEARCH) {
            // A null list counts as no red dot.
            val hasRedDot = list?.any { isLikeMe(it) && hasRedDot(it) } ?: false
            (activity as? MainActivity)?.updateBadgeVisibility(hasRedDot)
        }
    }

    private fun showConversations(list: List<CvUser>?) {
        adapter.setItems(list)
        // The parent tab's badge is the sum of all unread counts; an empty or null list gives 0.
        val unread = list?.sumOf { it.unreadCount } ?: 0
        (parentFragment as? MessageFragment)?.setUnreadCount(unread)
    }

    private fun showState(state: State?) {
        if (state == null || !isAlive) {
            return
        }
        refresh.isRefreshing = state.loading
        // The empty label shows only once loading has ended with no rows; a ret other than 0 marks
        // a failed load.
        if (!state.loading && adapter.itemCount == 0) {
            emptyLabel.visibility = View.VISIBLE
            emptyLabel.setText(if (state.ret != 0) R.string.load_failed_click_retry else R.string.no_data)
            // Tapping the label repeats the same load as pull-to-refresh does for this list.
            emptyLabel.setOnClickListener {
                if (type == Type.CONTACT) CvUserManager.reload() else CvUserManager.loadCvUsers()
            }
        } else {
            emptyLabel.visibility = View.GONE
            // The hidden label loses its listener too.
            emptyLabel.setOnClickListener(null)
        }
    }

    private fun isLikeMe(user: CvUser): Boolean = user.user.uid == LIKE_ME_UID

    /**
     * CvUserManager sorts the "who likes me" entry first with Long.MAX_VALUE as its time when it
     * has a red dot, and one less when it has none.
     */
    private fun hasRedDot(user: CvUser): Boolean = user.lastMsgTs == Long.MAX_VALUE

    private fun openUser(user: CvUser) {
        // Does nothing once the fragment is detached.
        val activity = activity ?: return
        if (isLikeMe(user)) {
            // The entry's unread count is handed to the screen.
            LikeMeActivity.start(activity, user.unreadCount)
        } else {
            startActivity(ChatActivity.createChatIntent(activity, user.user.uid))
        }
    }

    inner class CvUserAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<CvUserHolder>() {
        private val items = mutableListOf<CvUser>()

        fun setItems(list: List<CvUser>?) {
            // The items are copied, so later changes to the given list show only after the next
            // setItems.
            items.clear()
            if (list != null) {
                items.addAll(list)
            }
            // A whole-list rebind, so any change redraws every row.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CvUserHolder {
            return CvUserHolder(inflater.inflate(R.layout.item_cv_user, parent, false))
        }

        override fun onBindViewHolder(holder: CvUserHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    inner class CvUserHolder(item: View) : RecyclerView.ViewHolder(item) {
        private val avatarView = item.findViewById<ImageView>(R.id.avatar)
        private val nameView = item.findViewById<TextView>(R.id.name)
        private val previewView = item.findViewById<TextView>(R.id.preview)
        private val timeView = item.findViewById<TextView>(R.id.time)
        private val unreadView = item.findViewById<TextView>(R.id.unread_badge)
        private val redDotView = item.findViewById<View>(R.id.red_dot)
        /**
         * Null until the first bind, so a tap before it does nothing.
         */
        private var data: CvUser? = null

        init {
            itemView.setOnClickListener {
                data?.let { openUser(it) }
            }
        }

        fun bind(user: CvUser) {
            data = user
            val contact = user.user
            // Until the icon loads, the placeholder follows the contact's sex.
            Glide.with(itemView)
                .load(contact.icon)
                .placeholder(CommonUtils.getIconForType(contact.sex))
                .into(avatarView)
            nameView.text = contact.name
            previewView.text = user.preview
            if (isLikeMe(user)) {
                // The entry's preview already holds the like count.
                timeView.visibility = View.GONE
                unreadView.visibility = View.GONE
                // Only this entry uses the red dot; every other row hides it.
                redDotView.visibility = if (hasRedDot(user)) View.VISIBLE else View.GONE
            } else if (type == Type.CONTACT) {
                // For contacts the preview is already the relative time of the last chat.
                timeView.visibility = View.GONE
                unreadView.visibility = View.GONE
                redDotView.visibility = View.GONE
            } else {
                timeView.visibility = View.VISIBLE
                // Conversation rows show the time of the last message relative to now.
                timeView.text = RelativeTimeFormat.formatElapsedTime(itemView.context, user.lastMsgTs)
                CommonUtils.setBadgeCount(unreadView, user.unreadCount)
                redDotView.visibility = View.GONE
            }
        }
    }
}

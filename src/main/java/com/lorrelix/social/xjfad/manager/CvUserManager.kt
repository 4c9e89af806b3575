/*
 * Keeps two contact views in memory and publishes them through LiveData. The first is a paged
 * contact list that can be swapped for keyword search results (displayList, modeState). The second
 * is a list of users who have conversations (cvUserList, stateLive). IM send/receive listeners,
 * conversation dispatcher events and API callbacks patch the backing ArrayLists by uid, then
 * republish them through publishList or publishCvUsers, which drop duplicate uids and sort newest
 * first. A synthetic "who likes me" entry with uid -1 is kept at the top of the origin list.
 * Incoming messages can play a notification sound, throttled to one per second and deferred until
 * the sender is listed.
 */
package com.lorrelix.social.xjfad.manager

import android.media.RingtoneManager
import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.im.api.Conversation2
import app.im.api.ImMessage
import app.ui.lifecycle.WeakBiConsumer
import app.ui.lifecycle.WeakConsumer
import app.ui.lifecycle.WeakTriConsumer
import app.account.MessageHub
import app.account.RouteAction
import app.account.SensorsTracker
import app.account.UserInfoManager
import chat.message.RelativeTimeFormat
import chat.message.MessageTypes
import chat.message.MessageDispatcher
import app.net.model.RedDotInfo
import app.downtime.ApiRequests
import app.device.Clock
import app.device.CommonUtils
import app.device.DeviceUtils
import com.lorrelix.fadfad.im.Direct
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.bean.Contact
import com.lorrelix.social.xjfad.bean.CvUser
import com.lorrelix.social.xjfad.im.ConversationDispatcher
import com.lorrelix.social.xjfad.im.IM
import org.json.JSONObject
import java.util.Locale

/**
 * A process-wide singleton whose lists are changed by listeners and callbacks without locking.
 * Every publish assigns MutableLiveData.value, which Android only allows on the main thread, so
 * any caller or callback that reaches a publish must run there.
 */
object CvUserManager : RouteAction(), MessageDispatcher.MessageCallback {
    /**
     * Number of origin contacts received so far, sent as the offset of the next page request. For
     * example, after pages of 10 and 7 contacts it is 17; reload and run reset it to 0.
     */
    private var pageOffset = 0
    /**
     * Set by PagedContactsCallback from each page response; once false, loadMore sends no further
     * page requests.
     */
    private var hasMore = true

    //  origin用户
    private val originUsers: ArrayList<CvUser> = arrayListOf()
    /**
     * This single instance is mutated in place by updateState and posted again, so it keeps the
     * origin list's loading, ret and size across switches to search mode and back.
     */
    private val originState: State = State(Mode.ORIGIN, false, 0, 0)

    //  search用户
    private var searchKeywords: String? = null
    private val searchUsers: ArrayList<CvUser> = arrayListOf()
    /**
     * The search list's own State object, which updateState posts to modeState while search mode
     * is active.
     */
    private val searchState: State = State(Mode.SEARCH, false, 0, 0)

    //  实时显示用户（缓存所有消息的用户信息）
    private val cvUsers: ArrayList<CvUser> = arrayListOf()
    /**
     * Observers receive a shallow copy of cvUsers, so later edits to the backing list do not
     * change a list they already hold.
     */
    val cvUserList: LiveData<MutableList<CvUser>> = MutableLiveData<MutableList<CvUser>>()
    /**
     * Seeded in init; updateLoadState returns early when this is null, so its State must exist
     * before any load runs.
     */
    val stateLive: LiveData<State> = MutableLiveData<State>()

    //  待提示用户（缓存会话列表中暂无用户信息的新消息用户ID）
    private val pendingUids: MutableSet<Int> = mutableSetOf<Int>()
    /**
     * Wall-clock milliseconds of the last ringtone that actually started; playRingtone compares
     * against it.
     */
    private var lastRingTime: Long = 0L

    //  显示列表
    val displayList: LiveData<MutableList<CvUser>> = MutableLiveData<MutableList<CvUser>>()
    /**
     * Holds either originState or searchState; its mode decides which backing list displayList
     * mirrors.
     */
    val modeState: LiveData<State> = MutableLiveData<State>()

    //  谁喜欢我
    private val whoLikeMeText: String = BaseApp.sApp.getString(R.string.who_like_me)
    /**
     * A format string that receives the like-me count through String.format with the default
     * locale; counts above 99 use the next fixed text instead.
     */
    private val likeMeCountFormat: String = BaseApp.sApp.getString(R.string.format_like_me)
    private val likeMeOver99Text: String = BaseApp.sApp.getString(R.string.format_like_me_100)

    /**
     * Runs on first access to the object, so calling any member, even initLog, registers the
     * listeners and seeds stateLive.
     */
    init {
        /* 设置消息监听 */
        IM.getInstance(BaseApp.sApp).run {
            messageStore.run {
                // The same object is both receive and send listener, so onMessage sees both
                // directions; ringForNewMessage filters out anything that is not RECEIVE.
                addReceiveListener(0, this@CvUserManager)
                addSendListener(0, this@CvUserManager)
            }
        }

        /* 会话列表监听 */
        IM.getInstance(BaseApp.sApp).run {
            dispatcher.addListener(object : ConversationDispatcher.ListenerAdapter() {
                override fun onItemUpdated(uid: Int, conversation: Conversation2?) {
                    // A single conversation changed, so only that uid is rebuilt in the origin,
                    // search and conversation lists.
                    refreshUserInLists(uid)
                }

                override fun onConversationChanged(
                    array: SparseArray<Conversation2>?,
                    conversation: Conversation2?,
                    type: ConversationDispatcher.ChangeType?
                ) {
                    // Any change to the conversation set rebuilds cvUsers from scratch and
                    // refetches its contacts.
                    loadCvUsers()
                }
            })
        }

        /* 谁喜欢我信息监听 */
        MessageHub.getInstance().addListener(LikeMeInfoCallback, 1039)

        /* 初始状态 */
        (stateLive as MutableLiveData<State>).value = State(Mode.ORIGIN, true, 0, 0)
    }

    fun initLog() {
        Log.d("cvUser", "init")
    }

    /**
     * In search mode this re-runs the current search. If searchKeywords is null, search("") takes
     * its empty branch, which returns to the origin list without fetching anything.
     */
    fun reload() {
        var state = modeState.value
        if (state != null && state.mode == Mode.SEARCH) {
            search(searchKeywords ?: "")
        } else {
            //  刷新原始列表
            pageOffset = 0
            hasMore = true
            originUsers.clear()
            // Loading is cleared before loadMore, because loadMore returns at once while the
            // origin state says loading.
            updateState(mode = Mode.ORIGIN, loading = false, ret = 0)
            // Publishes the now-empty list so observers clear before the first page arrives.
            publishList(originUsers)
            loadMore()

            // originUsers was cleared, so the like-me entry is restored only when
            // LikeMeStatsCallback answers.
            fetchLikeMeInfo()
        }
    }

    /**
     * Resets every list and both LiveData views to empty. stateLive keeps its existing State
     * object, marked as loading.
     */
    override fun run() {
        // 清空状态
        (displayList as MutableLiveData<MutableList<CvUser>>).value = arrayListOf<CvUser>()
        (modeState as MutableLiveData<State>).value = originState

        //  清空列表
        pageOffset = 0
        hasMore = true
        originUsers.clear()

        searchKeywords = null
        searchUsers.clear()

        cvUsers.clear()
        (cvUserList as MutableLiveData<MutableList<CvUser>>).value = arrayListOf<CvUser>()
        (stateLive as MutableLiveData<State>).value = stateLive.value?.apply {
            // apply changes the existing State in place. If stateLive holds null, it stays null
            // and later updateLoadState calls do nothing.
            loading = true
            ret = 0
            size = 0
        }
    }

    /**
     * 获取谁喜欢我信息
     */
    fun fetchLikeMeInfo() {
        // LikeMeStatsCallback turns the response into the pinned like-me entry at the top of the
        // origin list.
        ApiRequests.ContactApi.fetchProfile(LikeMeStatsCallback)
    }

    /**
     * 请求联系人
     */
    fun requestContact(uid: Int, uuid: String, callback: WeakConsumer<Int?>) {
        // Forwards the result to the caller first; on ret 0, StatusUpdateCallback sets the
        // contact's safeMode to 1 in every list.
        ApiRequests.NoteApi.updateVisibility(
            uid,
            true,
            uuid,
            StatusUpdateCallback(callback, uid)
        )
    }

    /**
     * 切换隐私聊天
     */
    fun toggleFollow(uid: Int, follow: Boolean, callback: WeakConsumer<Int?>) {
        // On success, FollowResultCallback sets safeMode to 2 when follow is true and to 0
        // otherwise.
        ApiRequests.NoteApi.updateSetting(uid, follow, FollowResultCallback(callback, follow, uid))
    }

    /**
     * 删除好友
     */
    fun deleteRemoteContact(uid: Int, callback: WeakConsumer<Int?>) {
        // On success, the contact is removed from all three lists and its IM conversation is
        // deleted; on failure a toast is shown.
        ApiRequests.AccountApi.cancelRequest(uid, DeleteResultCallback(callback, uid))
    }

    /**
     * 设置备注
     */
    fun removeRemark(uid: Int, name: String, callback: WeakConsumer<Int?>) {
        // On ret 0, RemarkResultCallback stores name as the contact's remark, both in the account
        // cache and in every list.
        ApiRequests.NoteApi.removeTag(uid, name, RemarkResultCallback(uid, name, callback))
    }

    /**
     * 获取单个联系人
     */
    fun fetchContact(uid: Int, follow: Boolean, callback: WeakConsumer<Contact?>) {
        // On success the contact is inserted into the origin list. The caller receives the
        // contact, or null, whatever the result.
        ApiRequests.ContactApi.fetchContactById(
            uid,
            follow,
            ContactResultCallback(callback)
        )
    }

    /**
     * Empties and publishes cvUsers and marks stateLive as loading before any request, so
     * observers see an empty, loading list.
     */
    fun loadCvUsers() {
        with(cvUsers) {
            clear()
            publishCvUsers()

            updateLoadState(loading = true, ret = 0)

            // Collects the uids of current conversations; the result may be null. One fixed uid is
            // removed before any request is made.
            with(CommonUtils.keysOf(IM.getInstance(BaseApp.sApp).dispatcher.conversations)) {
                //  移除指定uid
                this?.removeAll { it == 6387228 }

                // With no conversations left, loading ends at once with ret 0 and an empty list.
                if (this == null || this.isEmpty()) {
                    cvUsers.clear()

                    publishCvUsers()
                    updateLoadState(loading = false, ret = 0)
                } else {
                    // Drops uids already represented in cvUsers, so only contacts not yet listed
                    // are fetched.
                    this.removeAll { uid ->
                        cvUsers.any { cvUser -> cvUser.user.uid == uid }
                    }

                    if (this.size > 0) {
                        // FriendListCallback appends only contacts flagged as friends and always
                        // ends the loading state.
                        ApiRequests.AccountApi.fetchContactsByIds(this, FriendListCallback)
                    } else {
                        updateLoadState(loading = false, ret = 0)
                    }
                }
            }
        }
    }

    fun loadMore() {
        // Only the origin list pages; a call made in search mode does nothing.
        if (modeState.value?.mode == Mode.ORIGIN) {
            if (modeState.value?.loading == true) {
                return
            }
            //  加载更多
            updateState(loading = true)

            // When hasMore is false, loading has just been set to true, so this branch always
            // resets it: loadMore then ends with loading false and sends no request.
            if (hasMore) {
                // Requests 10 contacts starting at pageOffset; PagedContactsCallback advances the
                // offset by the number received.
                ApiRequests.AccountApi.fetchContactsPage(pageOffset, 10, PagedContactsCallback)
            } else if (modeState.value?.loading == true) {
                updateState(loading = false)
            }
        }
    }

    fun search(keywords: String) {
        // A new search is refused only while a search is in flight (mode SEARCH with loading
        // true). Otherwise the previous results are cleared and published before the request.
        if (keywords.length > 0) {
            var state = modeState.value
            if (state == null || state.mode != Mode.SEARCH || state.loading == false) {
                searchKeywords = keywords
                searchUsers.clear()
                publishList(searchUsers)

                updateState(mode = Mode.SEARCH, loading = true, ret = 0)

                // The callback keeps its keywords so it can discard a response once the user has
                // typed something else.
                ApiRequests.AccountApi.fetchContactsByKeyword(keywords, SearchResultCallback(keywords))
            } else {
                //  正在搜索
            }
        } else {
            // Clearing the keywords makes any in-flight SearchResultCallback ignore its response.
            searchKeywords = null

            var state = modeState.value
            if (state != null && state.mode == Mode.SEARCH) {
                updateState(mode = Mode.ORIGIN)
                publishList(originUsers)
            }
        }
    }

    /**
     * Duplicates are removed first. publishList then sorts by timestamp, so index 0 only holds
     * against entries with the same timestamp, because the list sort is stable.
     */
    fun addContact(contact: Contact) {
        //  移除相同用户
        originUsers.removeAll { it.user.uid == contact.uid }
        //  置顶插入
        originUsers.add(0, buildLastMsgCvUser(contact))

        // In search mode the origin list is still updated, but silently; it appears when the user
        // switches back.
        if (modeState.value?.mode == Mode.ORIGIN) {
            publishList(originUsers)
            updateState()
        }
    }

    fun deleteCvUser(uid: Int) {
        // The IM conversation is deleted even when the uid is not in cvUsers; a publish follows
        // only when something was removed.
        IM.getInstance(BaseApp.sApp).deleteConversation(uid)
        if (cvUsers.removeAll { it.user.uid == uid }) {
            updateLoadState()
            publishCvUsers()
        }
    }

    private fun deleteContactFromLocal(uid: Int) {
        deleteCvUser(uid)

        //  如果有则移除原始列表和搜索列表
        val removeOrigin = originUsers.removeAll { it.user.uid == uid }
        val removeSearch = searchUsers.removeAll { it.user.uid == uid }
        //  移除后刷新当前列表
        val mode = modeState.value?.mode
        // Only the list on screen is republished; the hidden list is updated silently and shown on
        // the next mode switch.
        if (mode == Mode.ORIGIN && removeOrigin) {
            updateState()
            publishList(originUsers)
        }
        if (mode == Mode.SEARCH && removeSearch) {
            updateState()
            publishList(searchUsers)
        }
    }

    fun refreshCurrentMode() {
        // Recomputes the current state's size before publishing; with no mode set, nothing is
        // published.
        updateState()
        val mode = modeState.value?.mode ?: return
        publishList(
            when (mode) {
                Mode.ORIGIN -> originUsers
                Mode.SEARCH -> searchUsers
                else -> return
            }
        )
    }

    //  更新用户备注
    private fun updateRemark(uid: Int, newRemark: String) {
        // Updates the cached account first, then each list entry that has this uid.
        UserInfoManager.getInstance().getAccountInfo(uid)?.run {
            remark = newRemark
            UserInfoManager.getInstance().updateExistingAccount(this)
        }

        var updateViews = false
        with(originUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                // Entries are replaced with copies that carry the new remark, not changed in
                // place.
                originUsers[this] = originUsers[this].copy(user = originUsers[this].user.copy(remark = newRemark))
                updateViews = true
            }
        }
        with(searchUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                searchUsers[this] = searchUsers[this].copy(user = searchUsers[this].user.copy(remark = newRemark))
                updateViews = true
            }
        }
        // Republishes once after both lists are patched, rather than once per list.
        if(updateViews){
            refreshCurrentMode()
        }
        with(cvUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                cvUsers[this] = cvUsers[this].copy(user = cvUsers[this].user.copy(remark = newRemark))
                updateLoadState()
                publishCvUsers()
            }
        }
    }

    /**
     * status is stored as safeMode. Callers pass 1 after a contact request, 2 or 0 after a follow
     * toggle, or a value from a type-28 message.
     */
    private fun updateContactStatus(uid: Int, status: Int) {
        var updateViews = false

        with(originUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                originUsers[this] = originUsers[this].copy(user = originUsers[this].user.copy(safeMode = status))
                updateViews = true
            }
        }
        with(searchUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                searchUsers[this] = searchUsers[this].copy(user = searchUsers[this].user.copy(safeMode = status))
                updateViews = true
            }
        }
        if(updateViews){
            refreshCurrentMode()
        }

        with(cvUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                cvUsers[this] = cvUsers[this].copy(user = cvUsers[this].user.copy(safeMode = status))
                updateLoadState()
                publishCvUsers()
            }
        }
    }

    fun handleContactEvent(msg: ImMessage) {
        // The message's id serves as the uid of the contact the event concerns.
        val type = MessageTypes.getNormalType(msg)

        if (MessageTypes.isType1000(type)) {
            // A type-1000 event removes the contact from every list and deletes its conversation.
            deleteContactFromLocal(msg.id)
        } else if (MessageTypes.isType20(type)) {
            val uid = msg.id
            // A type-20 event for a uid missing from originUsers fetches that contact;
            // FirstContactCallback adds the first result.
            if (originUsers.firstOrNull { it.user.uid == uid } == null) {
                //  原始列表没有的用户，需要走添加流程
                ApiRequests.AccountApi.fetchContactsByIds(mutableListOf<Int>(uid), FirstContactCallback)
            }
        }
    }


    //  当有未显示的新消息来临时
    fun ringForNewMessage(msg: ImMessage) {
        // Only received messages of a type shown in the list can ring.
        if (msg.direction == Direct.RECEIVE
            && MessageTypes.isShownInList(msg)
        ) {
            val uid: Int = msg.id

            //  如果本地已经有用户信息展示
            if (cvUsers.any { it.user.uid == uid }) {
                // A sender already listed rings at once, subject to the one-second throttle in
                // playRingtone.
                playRingtone()
            } else {
                //  先缓存这个用户id
                pendingUids.add(uid)
            }
        }
    }

    //  更新最终时间戳
    private fun buildLastMsgCvUser(contact: Contact): CvUser {
        // Chooses the timestamp in this order: latest message, then contact.lastTs, then
        // contact.matchTs. Contact times are seconds and ts is milliseconds. The content is a
        // relative-time text, and the unread count is always 0.
        var conv: Conversation2? = IM.getInstance(BaseApp.sApp).dispatcher.getConversation(contact.uid)

        val ts: Long
        val content: String
        val msg: ImMessage? = if (conv != null) {
            CommonUtils.getLatestMessage(conv)
        } else {
            null
        }

        if (msg != null) {
            // The message time is written back into lastTs: milliseconds are divided as a Float
            // and truncated, so for example 5500 ms becomes 5.
            ts = msg.timestamp
            content = RelativeTimeFormat.formatElapsedTime(BaseApp.sApp, ts)
            //  更新为ts
            contact.lastTs = (ts / 1000.0f).toInt()
        } else {
            //  没有消息时
            if (contact.lastTs == 0) {
                //  没有最后时间时，使用匹配时间
                ts = contact.matchTs * 1000L
                // With no message and no lastTs, the match time is shown, using
                // formatElapsedTimeAlt instead of formatElapsedTime.
                content = RelativeTimeFormat.formatElapsedTimeAlt(BaseApp.sApp, ts)
            } else {
                //  有最后时间时
                ts = contact.lastTs * 1000L
                content = RelativeTimeFormat.formatElapsedTime(BaseApp.sApp, ts)
            }
        }

        return CvUser(contact, ts, content, 0)
    }

    /**
     * Unlike buildLastMsgCvUser, the content is the latest message's display text and the unread
     * count comes from IM. With no message, the time is now and the content is empty.
     */
    private fun buildCvUser(contact: Contact): CvUser {
        //  原始时间/内容
        var ts: Long
        var content: String

        //  最新消息
        val conv = IM.getInstance(BaseApp.sApp).dispatcher.getConversation(contact.uid)
        val msg: ImMessage? = if (conv != null) {
            CommonUtils.getLatestMessage(conv)
        } else {
            null
        }

        if (msg != null) {
            ts = msg.timestamp
            content = MessageTypes.getDisplayText(BaseApp.sApp, msg)
        } else {
            //  时间默认为系统时间
            ts = Clock.currentTimeMillis()
            //  没有消息时，内容为空
            content = ""
        }

        //  更新为实时时间
        contact.lastTs = (ts / 1000.0f).toInt()

        //  未读消息数量
        val unread = if (conv != null) {
            // The unread count is looked up by the conversation's id.
            IM.getInstance(BaseApp.sApp).getUnreadCount(conv.id)
        } else {
            0
        }

        return CvUser(contact, ts, content, unread)
    }

    //  刷新更新列表
    private fun refreshUserInLists(uid: Int) {
        // Handles a dispatcher item update in the same way onMessage handles a message: the origin
        // and search lists are rebuilt with buildLastMsgCvUser, cvUsers with buildCvUser.
        var updateViews = false

        with(originUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                originUsers[this] = buildLastMsgCvUser(originUsers[this].user)
                updateViews = true
            }
        }
        with(searchUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                searchUsers[this] = buildLastMsgCvUser(searchUsers[this].user)
                updateViews = true
            }
        }
        if (updateViews) {
            refreshCurrentMode()
        }
        with(cvUsers.indexOfFirst { it.user.uid == uid }) {
            if (this != -1) {
                cvUsers[this] = buildCvUser(cvUsers[this].user)
                updateLoadState()
                publishCvUsers()
            }
        }
    }

    /**
     * The like-me entry uses uid -1. Its timestamp is Long.MAX_VALUE with a red dot and
     * Long.MAX_VALUE - 1 without, so it sorts above every real contact. For example, count 5 shows
     * the formatted text, count 100 the fixed over-99 text, and the count is also stored as
     * unread.
     */
    private fun updateLikeMe(icon: String, count: Int, reddot: Boolean) {
        Log.d("likeme_red", "hasRed:${reddot}")
        var needRefresh = false
        //  先移除本地数据
        with(originUsers.removeAll { it.user.uid == -1 }) {
            // Set when an old entry was removed, so a count of 0 still republishes the list and
            // drops the entry from the screen.
            needRefresh = this
        }

        //  当喜欢我的数量大于0时显示"谁喜欢我"
        if (count > 0) {
            originUsers.add(
                CvUser(
                    Contact(
                        -1,
                        whoLikeMeText,
                        icon
                    ),
                    Long.MAX_VALUE - (if (reddot) 0 else 1),
                    if (count > 99) likeMeOver99Text else String.format(
                        Locale.getDefault(),
                        likeMeCountFormat,
                        count
                    ),
                    count
                )
            )
            needRefresh = true
        }
        if (needRefresh) {
            if (modeState.value?.mode == Mode.ORIGIN) {
                publishList(originUsers)
                updateState()
            }
        }
    }

    //  显示列表的时间戳比较（时间戳大的在前）
    private object LastMsgTsComparator : Comparator<CvUser> {
        /**
         * Sorts in descending order by comparing instead of subtracting, so Long.MAX_VALUE cannot
         * overflow: against a timestamp of 1000 it returns -1, putting the like-me entry first.
         */
        override fun compare(u1: CvUser, u2: CvUser): Int {
            return if (u1.lastMsgTs == u2.lastMsgTs) 0
            else if (u1.lastMsgTs > u2.lastMsgTs) -1 else 1
        }
    }

    //  发布cv后移除重复项，按时间戳排序，刷新live
    private fun publishCvUsers() {
        // HashSet.add returns false for a uid already seen, so only the first entry for each uid
        // is kept.
        with(HashSet<Int>()) {
            cvUsers.removeAll { !add(it.user.uid) }
        }

        cvUsers.sortWith(LastMsgTsComparator)
        (cvUserList as MutableLiveData<MutableList<CvUser>>).value = ArrayList<CvUser>(cvUsers)

        // Runs after every publish, so a pending ring plays once its sender appears in cvUsers.
        flushPendingRings()
    }

    /**
     * Plays at most one ringtone however many pending senders are now listed. It clears every
     * pending uid, including those still missing, so they will not ring later.
     */
    fun flushPendingRings() {
        //  是否播放铃声标识位
        var useTag = false
        //  遍历入缓存的用户id
        for (uid in pendingUids) {
            //  如果列表中存在该用户id就播放铃声
            if (cvUsers.firstOrNull { it.user.uid == uid } != null) {
                useTag = true
                break
            }
        }
        if (useTag) {
            playRingtone()
        }
        pendingUids.clear()
    }

    //  刷新显示列表，移除重复项，按时间戳倒序排序，刷新live
    private fun publishList(list: MutableList<CvUser>) {
        with(HashSet<Int>()) {
            // Keeps the first entry per uid; callers remove or replace entries first, so the one
            // kept is the newest.
            list.removeAll { !add(it.user.uid) }
        }

        list.sortWith(LastMsgTsComparator)

        (displayList as MutableLiveData<MutableList<CvUser>>).value = ArrayList<CvUser>(list)
    }

    //  显示列表状态变化
    fun updateState(
        mode: Mode? = null,
        loading: Boolean? = null,
        ret: Int? = null
    ) {
        // Without a mode argument the current mode is used; if modeState has no value yet, nothing
        // happens.
        val current: Mode = if (mode != null) mode else modeState.value?.mode ?: return
        // Passing a mode swaps modeState to that mode's own State object, so each list keeps its
        // own loading and ret values.
        val state: State = when (current) {
            Mode.SEARCH -> searchState
            Mode.ORIGIN -> originState
        }
        // ret and loading change only when they are given, while size is always recomputed from
        // the matching list.
        ret?.run { state.ret = this }
        state.size = when (current) {
            Mode.SEARCH -> searchUsers.size
            Mode.ORIGIN -> originUsers.size
        }
        loading?.run { state.loading = this }
        (modeState as MutableLiveData<State>).value = state
    }

    //  加载状态变化
    private fun updateLoadState(
        loading: Boolean? = null,
        ret: Int? = null
    ) {
        // Changes stateLive's current object in place and posts it again; size always follows
        // cvUsers.
        val state = stateLive.value ?: return
        loading?.run { state.loading = this }
        ret?.run { state.ret = this }
        state.size = cvUsers.size
        (stateLive as MutableLiveData<State>).value = state
    }

    /**
     * 消息监听
     */
    override fun onMessage(message: ImMessage) {
        // Called for both sent and received messages. Each list holding the uid is rebuilt so that
        // its timestamp and text follow the new message.
        message.run {
            val uid = this.id
            var updateView = false
            //  更新原始列表时间戳
            with(originUsers.indexOfFirst { it.user.uid == uid }) {
                if (this != -1) {
                    originUsers[this] = buildLastMsgCvUser(originUsers[this].user)
                    updateView = true
                }
            }
            //  更新搜索列表时间戳
            with(searchUsers.indexOfFirst { it.user.uid == uid }) {
                if (this != -1) {
                    searchUsers[this] = buildLastMsgCvUser(searchUsers[this].user)
                    updateView = true
                }
            }
            //  更新展示列表
            if (updateView) {
                refreshCurrentMode()
            }

            with(cvUsers.indexOfFirst { it.user.uid == uid }) {
                if (this != -1) {
                    cvUsers[this] = buildCvUser(cvUsers[this].user)
                    updateLoadState()
                    publishCvUsers()
                }
            }
            // Checked after cvUsers is updated, so a listed sender rings at once and an unlisted
            // one becomes pending.
            ringForNewMessage(this)
            //  处理关系事件
            handleContactEvent(this)

            //  处理隐私模式
            val type = MessageTypes.getNormalType(this)
            // A type-28 message carries a safe_mode int. It is applied only when the uid is
            // non-zero and the field is present, since -1 marks it as missing.
            if (MessageTypes.isType28(type)) {
                val uid = id
                val mode = getInt("safe_mode", -1)
                if (uid != 0 && mode != -1) {
                    updateContactStatus(uid, mode)
                }
            }
        }
    }

    /* 好友备注更新监听回调 */
    class RemarkResultCallback(private val uid: Int, private val remark: String, private val callback: WeakConsumer<Int?>) : WeakConsumer<Int?> {

        /**
         * On success the remark is tracked and applied locally before the caller is told; the
         * caller receives every result.
         */
        override fun accept(ret: Int?) {
            if (ret == 0) {
                SensorsTracker.getInstance().trackCompleteNoteName( uid )
                updateRemark(uid, remark)
            }
            callback.accept(ret)
        }
    }

    /* 好友删除监听回调 */
    class DeleteResultCallback(private val callback: WeakConsumer<Int?>, private val uid: Int) : WeakConsumer<Int?> {

        override fun accept(ret: Int?) {
            // The caller is told first; null and any non-zero result count as failure.
            callback.accept(ret)

            if (ret == null || ret != 0) {
                DeviceUtils.showLongToast(BaseApp.sApp, R.string.delete_fail)
            } else {
                deleteContactFromLocal(uid)
            }
        }
    }

    /* 请求联系人回调 */
    class StatusUpdateCallback(private val callback: WeakConsumer<Int?>, private val uid: Int) : WeakConsumer<Int?> {

        override fun accept(ret: Int?) {
            // The caller is told first; only ret 0 updates safeMode locally.
            callback.accept(ret)
            if (ret == 0) {
                updateContactStatus(uid, 1)
            }
        }

    }

    /* 查询用户信息回调 */
    class ContactResultCallback(private val callback: WeakConsumer<Contact?>) : WeakBiConsumer<Int?, Contact?> {

        override fun accept(ret: Int?, contact: Contact?) {
            // The contact is added only when the request succeeded and returned one; the caller
            // still receives the contact, which may be null.
            if (ret == 0 && contact != null) {
                addContact(contact)
            }
            callback.accept(contact)
        }

    }

    /* 查询新联系人信息回调 */
    object FirstContactCallback : WeakBiConsumer<Int?, List<Contact>?> {

        override fun accept(ret: Int?, responses: List<Contact>?) {
            // Only the first contact of a non-empty response is added to the origin list.
            if (ret == 0 && responses != null && !responses.isEmpty()) {
                addContact(responses[0])
            }
        }

    }

    /* 是否隐私聊天切换监听回调 */
    class FollowResultCallback(private val callback: WeakConsumer<Int?>, private val follow: Boolean, val uid: Int) : WeakConsumer<Int?> {

        override fun accept(value: Int?) {
            // The caller always receives the raw value before any toast or tracking.
            callback.accept(value)
            if (value == null || value != 0) {
                // A failure is still reported and tracked for code 20129, but no toast is shown
                // for it. A null value is not tracked.
                if (value == null || value != 20129) {
                    DeviceUtils.showLongToast(BaseApp.sApp,
                            if (follow) R.string.private_mode_close_fail else R.string.private_mode_open_fail)
                }
                if (follow) {
                    value?.let { SensorsTracker.getInstance().trackPrivateModeOpenFail(uid, it) }
                } else {
                    value?.let { SensorsTracker.getInstance().trackPrivateModeCloseFail(uid, it) }
                }
            } else {
                if (follow) {
                    SensorsTracker.getInstance().trackPrivateModeOpen(uid)
                } else {
                    SensorsTracker.getInstance().trackPrivateModeClose(uid)
                }
                // On success, safeMode becomes 2 when follow is true and 0 otherwise.
                updateContactStatus(uid, if (follow) 2 else 0)
            }
        }

    }

    /* 谁喜欢我消息监听回调 */
    object LikeMeInfoCallback : MessageHub.MessageListener {

        override fun onMessage(msgCode: Int, content: String) {
            try {
                // The "data" field is itself a JSON string, parsed again for num and icon. Any
                // parse error is ignored and leaves the entry unchanged. Messages from this source
                // never set a red dot.
                val data = JSONObject(content).getString("data")
                val num = JSONObject(data).getInt("num")
                val icon = JSONObject(data).getString("icon")
                updateLikeMe(icon, num, false)
            } catch (err: Exception) {
            }
        }

    }

    /* 搜索结果回调 */
    class SearchResultCallback(private val keywords: String) : WeakBiConsumer<Int?, List<Contact>?> {

        override fun accept(ret: Int?, responses: List<Contact>?) {
            // A response is dropped if the keywords changed or search mode was left while it was
            // in flight.
            if (keywords == searchKeywords) {
                val state = modeState.value
                if (state != null && state.mode == Mode.SEARCH) {
                    if (ret == 0 && responses != null && !responses.isEmpty()) {
                        searchUsers.addAll(responses.map { buildLastMsgCvUser(it) })
                        publishList(searchUsers)
                    }
                    // Loading ends with the server's ret even when the search failed or found
                    // nothing.
                    updateState(loading = false, ret = ret)
                }
            }
        }

    }

    /**
     * 谁喜欢我回调
     */
    object LikeMeStatsCallback : WeakBiConsumer<Int?, RedDotInfo?> {

        override fun accept(ret: Int?, redDotInfo: RedDotInfo?) {
            if (ret == 0) {
                // On ret 0 the response object is asserted to be non-null.
                updateLikeMe(redDotInfo!!.icon, redDotInfo.number, redDotInfo.hasRed)
            }
        }

    }

    object PagedContactsCallback : WeakTriConsumer<Int?, Boolean?, List<Contact>?> {

        /**
         * On success hasMore is asserted to be non-null. The offset then advances by the number
         * received, for example from 10 to 17 for seven contacts.
         */
        override fun accept(ret: Int?, hasMore: Boolean?, users: List<Contact>?) {
            if (ret == 0) {
                CvUserManager.hasMore = hasMore!!
                if (users != null && users.isNotEmpty()) {
                    val us = users.map { buildLastMsgCvUser(it) }
                    pageOffset += us.size
                    originUsers.addAll(us)

                    if (modeState.value?.mode == Mode.ORIGIN) {
                        publishList(originUsers)
                    }
                }
            }
            // In search mode only the origin flag is cleared directly, so modeState stays on the
            // search state.
            if (modeState.value?.mode == Mode.ORIGIN) {
                updateState( loading = false,ret=ret)
            } else {
                originState.loading = false
            }
        }
	
    }

    /* 会话联系人回调 */
    object FriendListCallback : WeakBiConsumer<Int?, List<Contact>?> {

        /**
         * Contacts not flagged as friends are dropped. Loading always ends, and the server's ret
         * is recorded.
         */
        override fun accept(ret: Int?, contacts: List<Contact>?) {
            if (ret == 0 && contacts != null && !contacts.isEmpty()) {
                val list = contacts.filter { it.isFriends }
                val l = list.map { buildCvUser(it) }
                cvUsers.addAll(l)
                publishCvUsers()
            }

            updateLoadState(loading = false, ret = ret)
        }

    }

    /**
     * Plays only if more than 1000 ms have passed: after a ring at 10000, a call at 10800 is
     * skipped and one at 11001 plays. lastRingTime changes only when a ringtone was obtained, and
     * exceptions are swallowed.
     */
    fun playRingtone() {
        //  控制1s播放一次铃声
        val cur = System.currentTimeMillis()
        if (cur - lastRingTime > 1000) {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            uri ?: return
            try {
                val ringtone = RingtoneManager.getRingtone(BaseApp.sApp, uri)
                ringtone?.run {
                    this.play()
                    lastRingTime = cur
                }
            } catch (e: Exception) {
            }
        }
    }
	
}

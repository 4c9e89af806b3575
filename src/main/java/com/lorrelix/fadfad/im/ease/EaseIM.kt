/*
 * Adapts the Hyphenate chat SDK (EMClient and its chat manager) to the app's IM interfaces. It
 * logs a numeric user in and out, sends, receives, reads and deletes messages, keeps the
 * conversation list current and imports chat history from the Rong channel. init must run first,
 * because it creates the client, the chat manager and the "loader" background handler that
 * everything else uses. SDK callbacks are posted to the main handler, so the conversation cache,
 * the per-conversation message cache and the sent-message list are changed on the main thread,
 * while loading all conversations, logout and message import run on the loader thread. loginUserId
 * marks the session: 0 means logged out, and most public calls return early in that state.
 */
package com.lorrelix.fadfad.im.ease

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import androidx.core.util.keyIterator
import androidx.lifecycle.LiveData
import com.hyphenate.EMCallBack
import com.hyphenate.EMConnectionListener
import com.hyphenate.EMConversationListener
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMChatManager
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMOptions
import com.lorrelix.fadfad.im.Channel
import app.im.api.ConnectCallback
import app.im.api.ConversationListListener
import com.lorrelix.fadfad.im.Direct
import app.im.api.ImManager
import app.im.api.Conversation2
import app.im.api.ImMessage
import app.im.api.ImStatus
import app.im.api.LoginCallback
import app.im.api.MessageListCallback
import app.im.api.MessageStatus
import app.chat.message.ConversationWrapper
import app.chat.message.EaseCommandMessage
import app.chat.message.EaseMessage
import app.chat.message2.ConversationWrapper as RongConversation
import com.lorrelix.fadfad.im.rong.RongIM
import app.chat.message2.RongMessage
import app.util.HashUtils
import app.util.SparseArrayKt
import androidx.lifecycle.MutableLiveData
import java.util.LinkedList

/**
 * Singleton that registers itself with the chat manager as message and conversation listener after
 * a successful login.
 */
object EaseIM : EMMessageListener, EMConversationListener {

    private const val TAG = "EaseIM"

    /**
     * Every SDK callback result is posted here, so caches and listeners are only touched on the
     * main thread; logout clears all pending posts on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Handler on the "loader" HandlerThread created in init; used for SDK work that is kept off
     * the main thread.
     */
    private lateinit var loader: Handler

    private lateinit var client: EMClient
    private lateinit var chatManager: EMChatManager
    val isDebug: Boolean
        get() = debugEnabled
    /**
     * Id of the logged-in user, set only on the main thread after a successful login; 0 means no
     * session, which is what isLoggedIn checks.
     */
    private var loginUserId: Int = 0
    private var messageListener: MessageListCallback? = null
    private var pendingListener: MessageListCallback? = null
    private var conversationListener: ConversationListListener? = null
    private var debugEnabled: Boolean = false
    /**
     * Conversations keyed by the wrapper's numeric id; getAllConversation rebuilds it wholesale
     * and makeSureConversationExist adds single entries.
     */
    val conversationCache = SparseArray<ConversationWrapper>()
    /**
     * Newest messages of each conversation, oldest first; saveMessageCache keeps each list at
     * about ten entries.
     */
    private val messageCache = SparseArray<LinkedList<EaseMessage>>()
    private val conversationLiveData = MutableLiveData<ImStatus>()
    /**
     * Outgoing messages whose delivery and read state is being watched; entries are dropped once
     * nothing observes them or they reach Read.
     */
    private val sentMessageCache = mutableListOf<EaseMessage>()
    val isLoggedIn: Boolean
        get() = loginUserId != 0

    val statusLiveData: LiveData<ImStatus>
        get() = conversationLiveData

    fun getConversation(id: Int): ConversationWrapper? {
        return conversationCache.get(id)
    }

    fun getMessageCache(id: Int): List<ImMessage>? {
        return messageCache.get(id)
    }

    fun getUnreadCount(id: Int): Int {
        return getConversation(id)?.conversation?.unreadMsgCount ?: 0
    }


    /**
     * Must be called once before any other method, since it assigns the lateinit client,
     * chatManager and loader.
     */
    fun init(app: Context, debug: Boolean) {
        debugEnabled = debug
        val option = EMOptions().apply {
            setAutoDownloadThumbnail(true)
            allowChatroomOwnerLeave(true)
            // With auto-login off, a session only starts through login.
            autoLogin = false
            usingHttpsOnly = false
            isUseFCM = false
            isSortMessageByServerTime = true
            // Read and delivery acks are what trigger onMessageRead and onMessageDelivered, which
            // update sentMessageCache.
            requireAck = true
            requireDeliveryAck = true
            appKey = if (debug) "YOUR_DEBUG_APP_KEY" else "YOUR_RELEASE_APP_KEY"
        }
        EMClient.getInstance().let {
            client = it
            it.init(app, option)
            it.setDebugMode(debug)
        }
        chatManager = client.chatManager()
        HandlerThread("loader").apply {
            start()
            loader = Handler(looper)
        }

        if (debug) Log.d(TAG, "ease init sdk")

        // Status is only pushed while a user is logged in: a disconnect posts Failure with the SDK
        // error code and an empty message, and a reconnect posts Loading.
        client.addConnectionListener(object : EMConnectionListener {

            override fun onDisconnected(error: Int) {
                if (isDebug) Log.d(TAG, "ease disconnected: $error")
                if (isLoggedIn) conversationLiveData.postValue(ImStatus.Failure(error, ""))
            }

            override fun onConnected() {
                if (isDebug) Log.d(TAG, "ease connected")
                if (isLoggedIn) conversationLiveData.postValue(ImStatus.Loading.INSTANCE)
            }
        })
    }

    /**
     * A non-empty cache is handed to the new listener at once; otherwise the conversations are
     * read from the SDK, which does nothing while logged out.
     */
    fun setConversationListener(listener: ConversationListListener?) {
        conversationListener = listener
        if (conversationCache.size() > 0) {
            notifyConversationsChanged()
        } else {
            refreshConversations()
        }
    }

    fun setMessageListener(listener: MessageListCallback) {
        messageListener = listener
    }

    /**
     * Before a new message is added, entries that no longer have observers are pruned, so the list
     * only grows with messages something still watches. A message that is already present is
     * ignored.
     */
    fun listenReadStateChange(message: EaseMessage) {
        if (!sentMessageCache.contains(message)) {
            val iterator = sentMessageCache.iterator()
            while (iterator.hasNext()) {
                if (!iterator.next().status.hasObservers()) {
                    iterator.remove()
                }
            }
            sentMessageCache.add(message)
            if (debugEnabled) Log.d(TAG, "listen read state change cache size: ${sentMessageCache.size}")
        }
    }

    /**
     * Reads from the SDK's local store on the calling thread but delivers on the main thread. When
     * no conversation is cached, the callback gets an empty list synchronously; when logged out,
     * it is never called.
     */
    fun loadHistoryMessages(
        id: Int,
        lastId: String?,
        count: Int,
        callback: MessageListCallback
    ) {
        if (!isLoggedIn) {
            return
        }
        if (debugEnabled) Log.d(TAG, "ease load history message $id, $lastId")
        // Remembered so that a result arriving after logout, or after a switch to another user, is
        // dropped instead of reaching the new session.
        val cacheLogin = loginUserId
        val conversation = getConversation(id)?.conversation
        if (conversation == null) {
            callback.onMessagesLoaded(mutableListOf())
            return
        }
        val messages =
            conversation.loadMoreMsgFromDB(lastId, count)?.map { EaseMessage.wrap(it) } ?: listOf()
        if (debugEnabled) Log.d(TAG, "ease load history message result $messages")
        mainHandler.post {
            if (cacheLogin == loginUserId) {
                callback.onMessagesLoaded(messages)
            } else {
                if (isDebug) {
                    Log.d(TAG, "load history return but login user changed")
                }
            }
        }
    }

    /**
     * Logging in again as the current user succeeds at once without touching the SDK; any other id
     * first ends the current session.
     */
    fun login(id: Int, callback: LoginCallback) {
        if (debugEnabled) Log.d(TAG, "ease sdk start login $id")
        if (id != 0 && loginUserId == id) {
            return callback.onSuccess(Channel.EASE, id)
        }
        logout()
        val signStr = id.toString() + if (debugEnabled) "YOUR_DEBUG_LOGIN_SECRET" else "YOUR_RELEASE_LOGIN_SECRET"
        // The password is the MD5 of the user id followed by a build-dependent suffix.
        val token = HashUtils.md5(signStr)
        client.login(id.toString(), token, object : EMCallBack {
            override fun onProgress(progress: Int, status: String?) {

            }

            override fun onError(code: Int, error: String?) {
                mainHandler.post { callback.onFailure(Channel.EASE, code, error ?: "") }
            }

            override fun onSuccess() {
                if (debugEnabled) {
                    Log.d(TAG, "ease sdk login success")
                }
                // loginUserId is set on the main thread before the listeners are added, so
                // isLoggedIn is already true when the conversation load starts.
                mainHandler.post {
                    loginUserId = id
                    EaseIM.addListeners()
                    callback.onSuccess(Channel.EASE, id)
                }
            }
        })
    }

    private fun addListeners() {
        chatManager.addConversationListener(this)
        loader.post(LoadAllConversationsTask())
        chatManager.addMessageListener(this)
    }

    /**
     * Clears the session synchronously, then runs the SDK logout on the loader thread. Removing
     * all main-handler posts drops pending history results, send-status refreshes and
     * makeSureConversationExist retries.
     */
    fun logout() {
        if (!isLoggedIn) {
            return
        }
        if (debugEnabled) Log.d(TAG, "ease sdk logout")
        loginUserId = 0
        mainHandler.removeCallbacksAndMessages(null)
        messageListener = null
        conversationListener = null
        conversationCache.clear()
        messageCache.clear()
        loader.post(LogoutTask())
    }

    fun migrateFromRong(listener: ConnectCallback) {
        tryMigrateFromRong(listener)
    }

    /**
     * Only received messages are handled. The local unread flag and the conversation entry are
     * updated before the read ack goes to the sender.
     */
    fun markMessageRead(msg: EaseMessage) {
        if (!isLoggedIn || msg.direction != Direct.RECEIVE) {
            return
        }
        if (debugEnabled) Log.d(TAG, "ease mark message as read")
        msg.message2.isUnread = false
        getConversation(msg.id)?.conversation?.markMessageAsRead(msg.message2.msgId)
        // command messages are only marked read locally, without a read ack
        if (msg !is EaseCommandMessage) {
            chatManager.ackMessageRead(msg.id.toString(), msg.uuid)
        }
    }

    /**
     * The SDK may not have the conversation yet right after a send or receive, so this retries
     * every 300 ms until it appears. Retries stop once the id is cached or the user has logged
     * out, and logout also removes a pending retry.
     */
    private fun makeSureConversationExist(id: Int) {
        if (getConversation(id) != null || !isLoggedIn) {
            return
        }
        val conv = chatManager.getConversation(id.toString())
        if (conv != null) {
            val wrapper = ConversationWrapper(conv)
            conversationCache.put(id, wrapper)
            loadConversationMessages(wrapper) {}
            notifyConversationsChanged()

        } else {
            mainHandler.postDelayed({ makeSureConversationExist(id) }, 300L)
        }
    }

    fun loadAllConversations() {
        chatManager.loadAllConversations()
    }

    /**
     * With clear = true, newer messages are appended at the tail and the head is dropped only when
     * the list already holds more than ten, so it settles at eleven: at 10 an add gives 11, and
     * the next add pops one and adds one. With clear = false, older messages are prepended only
     * while the list has fewer than ten, walking the batch newest first: with 8 cached and a batch
     * a,b,c,d, d and c are added and the list starts c,d. Both paths skip uuids already cached.
     */
    private fun saveMessageCache(id: Int, messages: List<EaseMessage>, clear: Boolean) {
        if (debugEnabled) Log.d(TAG, "save message to cache $messages")
        var cache = messageCache.get(id)
        if (cache == null) {
            cache = LinkedList<EaseMessage>()
            messageCache.put(id, cache)
        }
        if (clear) {
            messages.forEach {
                if (!cache.any { m -> m.uuid == it.uuid }) {
                    if (cache.size > 10) {
                        cache.pop()
                    }
                    cache.addLast(it)
                }
            }
        } else {
            if (cache.size < 10) {
                messages.reversed().forEach {
                    if (cache.size < 10) {
                        if (!cache.any { m -> m.uuid == it.uuid }) {
                            cache.addFirst(it)
                        }
                    }
                }
            }
        }
    }

    private fun cacheMessage(message: EaseMessage) {
        saveMessageCache(message.id, listOf(message), true)
    }

    /**
     * The message is cached before sending so it shows at once, and the status callback is set
     * before chatManager.sendMessage so no progress, success or error is missed. The callback gets
     * 0 and null on success, or the SDK code and text on error.
     */
    fun sendMessage(msg: EaseMessage, callback: (Int, String?) -> Unit) {
        if (!isLoggedIn) {
            return
        }
        if (debugEnabled) Log.d(TAG, "ease send message $msg")

        cacheMessage(msg)

        msg.message2.setMessageStatusCallback(object : EMCallBack {
            override fun onProgress(progress: Int, status: String?) {
                if (debugEnabled) Log.d(TAG, "send message progress $progress, $status")
                mainHandler.post { msg.refreshStatus() }
            }

            override fun onSuccess() {
                mainHandler.post {
                    if (debugEnabled) Log.d(TAG, "ease send message success $msg")
                    msg.refreshStatus()
                    makeSureConversationExist(msg.id)
                    callback(0, null)
                }
            }

            override fun onError(code: Int, error: String?) {
                mainHandler.post {
                    msg.refreshStatus()
                    if (debugEnabled) Log.d(TAG, "ease send message error $code, $error")
                    callback(code, error)
                }
            }
        })
        chatManager.sendMessage(msg.message2)
        msg.refreshStatus()
        makeSureConversationExist(msg.id)
    }

    /**
     * Fills the message cache only for a conversation with no cached messages. It starts with the
     * conversation's in-memory messages; if fewer than ten result, it loads ten older ones from
     * the database before the oldest cached uuid, or from the newest when the cache is empty.
     * callback runs once in every branch except when loadHistoryMessages returns early while
     * logged out.
     */
    private fun loadConversationMessages(conversationWrapper: ConversationWrapper, callback: () -> Unit) {
        if (getMessageCache(conversationWrapper.id).isNullOrEmpty()) {
            val dbCache = conversationWrapper.conversation.allMessages
            if (dbCache != null) {
                val cachedMessages = dbCache.map { EaseMessage.wrap(it) }
                saveMessageCache(conversationWrapper.id, cachedMessages, clear = false)
            }
            val cache = getMessageCache(conversationWrapper.id)
            if ((cache?.size ?: 0) < 10) {
                val lastId = if (
                    cache.isNullOrEmpty()
                ) null else cache.firstOrNull()?.uuid
                loadHistoryMessages(
                    conversationWrapper.id,
                    lastId,
                    10,
                    callback = object : MessageListCallback {
                        override fun onMessagesLoaded(messages: List<ImMessage>) {
                            saveMessageCache(
                                conversationWrapper.id,
                                messages.map { it as EaseMessage },
                                clear = false
                            )
                            if (isDebug) {
                                Log.d(
                                    TAG,
                                    "load from ease db: $messages"
                                )
                            }
                            callback()
                        }
                    })
            } else {
                callback()
            }
        } else {
            callback()
        }
    }

    fun updateMessage(msg: EMMessage) {
        chatManager.updateMessage(msg)
    }

    /**
     * Starts the message load for every conversation and calls done once, when the number of
     * finished loads equals the list size: with 3 conversations, done runs on the third
     * completion. An empty or null list calls done at once.
     */
    private fun syncCvCacheMessage(cvs: List<ConversationWrapper>?, done: () -> Unit) {
        if (isDebug) Log.d(TAG, "ease sync cv cache message")
        if (cvs.isNullOrEmpty()) {
            done()
            return
        }
        var count = 0
        val callback: () -> Unit = {
            if (++count == cvs.size) {
                done()
            }
        }
        cvs.forEach {
            loadConversationMessages(it, callback)
        }
    }

    /**
     * Logs in to Rong with the current user id and the ImManager token, then passes all Rong
     * conversations to migrateConversations; a Rong login failure goes straight to the callback.
     * The token is force-unwrapped, so it must be set beforehand.
     */
    private fun tryMigrateFromRong(callback: ConnectCallback) {
        if (debugEnabled) Log.d(TAG, "ease try migrate from rong")
        RongIM.login(loginUserId, ImManager.token!!, object : LoginCallback {
            override fun onFailure(channel: Channel, code: Int, msg: String) {
                if (isDebug) Log.d(TAG, "rong im sdk login failed $code, $msg")
                callback.onFailure(channel, code, msg)
            }

            override fun onSuccess(channel: Channel, id: Int) {
                if (isDebug) Log.d(TAG, "rong im sdk login success $id")
                RongIM.getAllConversation(object : ConversationListListener {
                    override fun onConversationsLoaded(conversations: List<Conversation2>) {
                        if (isDebug) Log.d(TAG, "get rong cvs $conversations")
                        migrateConversations(conversations.map { it as RongConversation }, callback)
                    }
                })
            }
        })
    }

    /**
     * Walks the sent list. Unobserved entries are removed. An observed entry is refreshed only if
     * the list holds its SDK message (same object or same msgId), and it stays listed until its
     * state becomes Read. Observed entries not in the list are kept untouched.
     */
    private fun updateSendStatus(list: List<EMMessage>) {
        if (debugEnabled) Log.d(TAG, "on update send message status: " + list)
        val iterator = sentMessageCache.iterator()
        while (iterator.hasNext()) {
            val msg = iterator.next()
            if (msg.liveState.hasObservers()) {
                list.firstOrNull { m -> m == msg.message2 || m.msgId == msg.message2.msgId }
                    ?: continue
                msg.refreshStatus()
                if (msg.liveState.value != MessageStatus.Read.INSTANCE) {
                    continue
                }
            }
            iterator.remove()
        }
    }

    /**
     * Only while Ease is the active channel, each message is wrapped: command messages are marked
     * read instead of cached, and the conversation is ensured. Because the map is the argument of
     * a safe call, none of this runs when no message listener is set. On another channel, all Ease
     * conversations are deleted instead.
     */
    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        mainHandler.post {
            if (ImManager.channel == Channel.EASE) {
                messageListener?.onMessagesLoaded(messages?.map {
                    EaseMessage.wrap(it).also { wrapper ->
                        if (isDebug) Log.d(TAG, "ease receive msg: " + wrapper)
                        if (wrapper is EaseCommandMessage) {
                            markMessageRead(wrapper)
                        } else {
                            cacheMessage(wrapper)
                        }
                        makeSureConversationExist(wrapper.id)
                    }
                } ?: listOf())
            } else {
                removeAllConversations()
            }
        }
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {
        if (debugEnabled) Log.d(TAG, "ease on cmd message: " + messages)
    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
        if (messages != null) {
            mainHandler.post { updateSendStatus(messages) }
        }
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
        if (messages != null) {
            mainHandler.post { updateSendStatus(messages) }
        }
    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {
        if (messages != null) {
            mainHandler.post {
                pendingListener?.onMessagesLoaded(messages.map { EaseMessage.wrap(it) })
            }
        }
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {
        if (debugEnabled) Log.d(TAG, "ease on message changed: " + message)
    }

    /**
     * Posted so the list is rebuilt on the main thread from the SDK's current conversations.
     */
    override fun onCoversationUpdate() {
        mainHandler.post(RefreshConversationTask())
    }

    // the peer read the whole conversation: refresh the sent messages still waiting for a read ack
    override fun onConversationRead(from: String?, to: String?) {
        if (debugEnabled) Log.d(TAG, "ease on conversation read: $from, $to")
        // from is the reader, so watched messages addressed to it are checked again.
        mainHandler.post { updateSendStatus(sentMessageCache.map { it.message2 }.filter { it.to == from }) }
    }

    /**
     * Sends the current cached conversations to the registered listener, if there is one.
     */
    private fun notifyConversationsChanged() {
        conversationListener?.onConversationsLoaded(SparseArrayKt.toMutableList(conversationCache))
    }

    private fun refreshConversations() {
        conversationListener?.let { getAllConversation(it) }
    }

    /**
     * Migrates Rong conversations one at a time, skipping those already marked migrated. For each
     * remaining one, all Rong history is paged in, imported into the SDK on the loader thread and
     * marked read; the next conversation starts from the main thread once the import is done.
     * Returns without calling back if Rong is logged out.
     */
    private fun migrateConversations(list: List<RongConversation>?, callback: ConnectCallback) {
        if (!RongIM.isLoggedIn()) return
        if (debugEnabled) Log.d(TAG, "migrate from rong " + list)
        if (list.isNullOrEmpty()) {
            callback.onSuccess()
            return
        }
        val cvList = list.filter { !ImManager.INSTANCE.isMigrated(Channel.EASE, it.id) }.toMutableList()
        var successCv = 0
        var successMsgCount = 0
        var anyFailed = false
        val total = cvList.size
        val migrateOnce = object : Runnable {
            override fun run() {
                // All conversations are done. Rong data and the migration marks are cleared only
                // if every import succeeded. The message cache is emptied so it is rebuilt from
                // the imported history, and success is reported even after failures.
                if (cvList.size <= 0) {
                    if (!anyFailed) RongIM.deleteAllConversations()
                    messageCache.clear()
                    refreshConversations()
                    callback.onSuccess()
                    if (!anyFailed) ImManager.INSTANCE.clearMigrated(Channel.EASE, list)
                    return
                }
                val cv = cvList.removeAt(0)
                if (debugEnabled) Log.d(TAG, "start migrate cv " + cv)
                val messages = mutableListOf<RongMessage>()
                RongIM.loadHistoryMessages(cv.id, null, 50, object : MessageListCallback {
                    override fun onMessagesLoaded(message: List<ImMessage>) {
                        if (isDebug) Log.d(TAG, "load ${cv.id} one page message ${message.size}")
                        if (message.isEmpty()) {
                            loader.post {
                                var isSuccess = true
                                val result =
                                    messages.mapNotNull { m -> EaseMessage.convert(m) }.toMutableList()
                                try {
                                    chatManager.importMessages(result)
                                    // mark the imported conversation as read right away
                                    chatManager.getConversation(cv.id.toString(), EMConversation.EMConversationType.Chat, true)
                                        ?.apply {
                                            markAllMessagesAsRead()
                                        }
                                } catch (e: Exception) {
                                    isSuccess = false
                                }
                                if (isDebug) Log.d(TAG, "cv ${cv.id} import once message ${result.size}")
                                mainHandler.post {
                                    ++successCv
                                    successMsgCount += result.size
                                    // Percent of conversations done: the second of 4 gives 2 * 100
                                    // / 4 = 50.
                                    callback.onProgress(successMsgCount, (successCv * 100f / total).toInt())
                                    if (isDebug) Log.d(TAG, "migrate ${cv.id} success $successMsgCount, and start next cv")
                                    if (isSuccess) ImManager.INSTANCE.markMigrated(Channel.EASE, cv.id) else anyFailed = true
                                    // The next conversation starts before the failure is reported,
                                    // so a failed import does not stop the run.
                                    run()
                                    if (!isSuccess) {
                                        callback.onDisconnected(Channel.EASE, result.size, "insert msg failed")
                                    }
                                }
                            }
                        } else {
                            // Pages are fetched backwards from the newest. Each older page is
                            // prepended so messages stays oldest first, and the next request
                            // starts before this page's first uuid. An empty page means the
                            // history is complete.
                            messages.addAll(0, message.map { m -> (m as RongMessage) })
                            RongIM.loadHistoryMessages(cv.id, message[0].uuid, 50, this)
                        }
                    }
                })
            }
        }
        migrateOnce.run()
    }

    private class RefreshConversationTask : Runnable {
        override fun run() {
            refreshConversations()
        }
    }

    private class LoadAllConversationsTask : Runnable {
        override fun run() {
            EaseIM.chatManager.loadAllConversations()
        }
    }

    private class LogoutTask : Runnable {
        override fun run() {
            // Ends the SDK session, then ends the Rong session only if it is still logged in.
            EaseIM.client.logout(true)
            if (!RongIM.isLoggedIn()) return
            RongIM.logout()
        }
    }

    fun markAllRead(id: Int) {
        getConversation(id)?.conversation?.markAllMessagesAsRead()
    }

    fun removeAllConversations() {
        // keys are copied first because deleting shifts the indices of the live iterator
        conversationCache.keyIterator().asSequence().toList().forEach { key ->
            val conv = conversationCache[key]
            deleteConversation(conv)
        }
    }

    /**
     * Removes the conversation from the SDK and from both caches, then notifies the listener; does
     * nothing while logged out.
     */
    fun deleteConversation(conversation: ConversationWrapper) {
        if (!isLoggedIn) return
        if (debugEnabled) Log.d(TAG, "ease delete conversation " + conversation)
        chatManager.deleteConversation(conversation.conversation.conversationId(), true)
        conversationCache.remove(conversation.id)
        messageCache.remove(conversation.id)
        notifyConversationsChanged()
    }

    /**
     * The message is removed from the cache by identity or uuid, then from the SDK conversation by
     * uuid.
     */
    fun deleteMessage(msg: EaseMessage) {
        if (!isLoggedIn) return
        if (debugEnabled) Log.d(TAG, "ease delete message " + msg)
        deleteMessageFromCache(msg)
        getConversation(msg.id)?.conversation?.removeMessage(msg.uuid)
    }

    private fun deleteMessageFromCache(msg: EaseMessage) {
        messageCache[msg.id]?.let {
            val remove = it.removeAll { m -> m == msg || m.uuid == msg.uuid }
            if (remove) {
                if (debugEnabled) Log.d(TAG, "ease delete message from cache " + msg)
            }
        }
    }

    /**
     * Replaces the whole conversation cache with the SDK's current conversations, loads their
     * message caches, then calls back. When the callback is not the registered listener, the
     * registered listener is notified too, so both see the new list.
     */
    private fun getAllConversation(callback: ConversationListListener) {
        if (!isLoggedIn) return
        val cvs = chatManager.allConversations?.let { map ->
            map.entries.map {
                ConversationWrapper(it.value)
            }
        } ?: listOf()
        if (debugEnabled) Log.d(TAG, "ease get all conversations " + cvs)
        conversationCache.clear()
        cvs.forEach { conversationCache.put(it.id, it) }
        EaseIM.syncCvCacheMessage(cvs) {
            if (isDebug) Log.d(TAG, "sync cv cache message success")
            callback.onConversationsLoaded(cvs)
            if (callback != conversationListener) {
                notifyConversationsChanged()
            }
        }
    }

}

/*
 * Wraps the RongIMClient SDK in a process-wide singleton that connects a user, sends and receives
 * private messages, and keeps in-memory caches of conversations, the newest few messages per
 * conversation and unread counts, all keyed by an integer conversation id. init must run first,
 * because it creates loaderHandler and installs the connection status listener. login connects,
 * and only after success does registerListeners route incoming messages, message expansion updates
 * and recalls into the caches. Most SDK callback results are posted to mainHandler before they
 * touch the caches or notify the single conversation listener, and logout clears that queue along
 * with the caches. A migration path logs into EaseIM, reads the full history of each unmigrated
 * EaseIM conversation and batch-inserts it into the Rong store.
 */
package com.lorrelix.fadfad.im.rong

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import androidx.core.util.keyIterator
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.message.ConversationWrapper as EaseConversation
import app.chat.message.EaseMessage
import app.chat.message2.ConversationWrapper
import app.chat.message2.RongMessage
import app.im.api.Conversation2
import app.im.api.ConnectCallback
import app.im.api.ConversationListListener
import app.im.api.ImManager
import app.im.api.ImMessage
import app.im.api.ImStatus
import app.im.api.LoginCallback
import app.im.api.MessageListCallback
import app.im.api.MessageStatus
import app.util.SparseArrayKt
import com.lorrelix.fadfad.im.Channel
import com.lorrelix.fadfad.im.Direct
import com.lorrelix.fadfad.im.MsgType
import com.lorrelix.fadfad.im.ease.EaseIM
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.CommandMessage
import io.rong.message.RecallNotificationMessage
import java.util.LinkedList

object RongIM {

    /**
     * Gates every log call and selects which app key string is passed to RongIMClient.init.
     */
    private var debug = false
    /**
     * Id of the connected user, where 0 means logged out; isLoggedIn and the early returns of most
     * public methods depend on it, and it is set only after connect succeeds, inside a main-thread
     * post.
     */
    private var loginId = 0
    /**
     * Moves SDK callback results onto the main thread; logout removes everything still queued on
     * it, including delayed retries.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Receives the whole cached conversation list from notifyConversationsChanged; assigning it
     * through setConversationListener triggers a reload, and logout clears it.
     */
    private var conversationListener: ConversationListListener? = null
    /**
     * Gets each incoming message, command messages included, as a one-element list.
     */
    private var messageListener: MessageListCallback? = null
    /**
     * Conversations by ConversationWrapper.id, replaced wholesale by getAllConversation and
     * extended one at a time by makeSureConversationExist.
     */
    private val conversationCache = SparseArray<ConversationWrapper>()
    /**
     * Newest messages per conversation, oldest at the head; saveMessageCache decides how long each
     * list may grow.
     */
    private val messageCache = SparseArray<LinkedList<RongMessage>>()
    /**
     * Local unread counts: incremented for each non-command incoming message, overwritten with the
     * SDK count by syncUnreadCount and zeroed by clearUnreadCount; a missing key reads as 0.
     */
    private val unreadCounts = SparseIntArray()
    /**
     * Receives recalled messages after they have been removed from the message cache.
     */
    private var recallListener: MessageListCallback? = null
    /**
     * Written with postValue because the SDK calls the connection listener off the main thread;
     * exposed read-only through getConnectionStatus.
     */
    private val connectionStatus = MutableLiveData<ImStatus>()
    /**
     * Created by init on a background HandlerThread and used by migration for EaseIM loading and
     * message wrapping; using migration before init throws UninitializedPropertyAccessException.
     */
    private lateinit var loaderHandler: Handler
    /**
     * Messages whose status LiveData is still observed and waiting for a status change from the
     * message expansion listener.
     */
    private val readStatusCache = mutableListOf<RongMessage>()

    fun init(app: Context, debug: Boolean) {
        this.debug = debug
        RongIMClient.init(app, if (debug) "RONG_DEBUG_APP_KEY" else "RONG_APP_KEY")
        if (debug) {
            Log.d("RongIM", "rong im init")
        }

        // The thread is started and never quit; its looper backs loaderHandler for the whole
        // process lifetime.
        HandlerThread("Migrating").apply {
            start()
            loaderHandler = Handler(looper)
        }
        // Installed once, before any login; ConnectionStatusHandler drops every change that
        // arrives while loginId is 0.
        RongIMClient.setConnectionStatusListener(ConnectionStatusHandler)
    }

    fun setConversationListener(listener: ConversationListListener) {
        conversationListener = listener
        // Does nothing while logged out, because getAllConversation returns early.
        reloadAllConversations()
    }

    fun setMessageListener(listener: MessageListCallback) {
        messageListener = listener
    }

    /**
     * Connects with the given token and reports success or failure to callback on the main thread.
     */
    fun login(id: Int, token: String, callback: LoginCallback) {
        if (debug) {
            Log.d("RongIM", "start login rong im $id")
        }
        // A repeated login for the same non-zero id succeeds at once without reconnecting; for
        // example, with loginId 42, login(42) calls onSuccess immediately, while login(7) first
        // tears down the session with logout and then connects.
        if (id != 0 && loginId == id) {
            callback.onSuccess(Channel.RONG, id)
            return
        }
        logout()
        RongIMClient.connect(token, 10, object : RongIMClient.ConnectCallback() {
            override fun onDatabaseOpened(p0: RongIMClient.DatabaseOpenStatus?) {
                if (isDebug()) {
                    Log.d("RongIM", "rong im login db opened $p0")
                }
            }

            override fun onSuccess(p0: String?) {
                if (isDebug()) {
                    Log.d("RongIM", "rong im login success $p0")
                }
                // loginId and the SDK listeners are set on the main thread before the caller hears
                // of success, so methods guarded by isLoggedIn work as soon as onSuccess runs.
                mainHandler.post {
                    loginId = id
                    registerListeners()
                    callback.onSuccess(Channel.RONG, id)
                }
            }

            override fun onError(p0: RongIMClient.ConnectionErrorCode?) {
                if (isDebug()) {
                    Log.d("RongIM", "rong im login failed $p0")
                }
                // Reset directly on the SDK callback thread; a null error code falls back to -9999
                // before the ErrorCode lookup.
                loginId = 0
                mainHandler.post {
                    val err = RongIMClient.ErrorCode.valueOf(p0?.value ?: -9999)
                    callback.onFailure(Channel.RONG, err.value, err.message)
                }
            }
        })
    }

    /**
     * Installs three SDK listeners, for incoming messages, message expansion changes and recalls;
     * login calls it after every successful connect.
     */
    fun registerListeners() {
        RongIMClient.setOnReceiveMessageListener(object :
            RongIMClient.OnReceiveMessageWrapperListener() {
            override fun onReceived(
                message: Message?,
                left: Int,
                hasPackage: Boolean,
                offline: Boolean
            ): Boolean {
                if (isDebug()) {
                    Log.d("RongIM", "rong receive msg $message")
                }
                // The returned value is given right away, while caching and forwarding happen
                // later on the main thread.
                mainHandler.post {
                    // When the app's active channel is not RONG by the time the post runs, the
                    // message is neither cached nor forwarded, and the whole private conversation
                    // with its sender is removed from the Rong store instead.
                    if (ImManager.channel == Channel.RONG) {
                        message?.let {
                            val store = RongMessage.wrapMessage(message)
                            // Command messages skip unread counting and the message cache, but
                            // they still reach messageListener and still trigger a conversation
                            // lookup.
                            if (store.msgType != MsgType.COMMAND) {
                                unreadCounts.put(
                                    store.id,
                                    unreadCounts.get(store.id, 0) + 1
                                )
                                saveMessage(store)
                            }
                            // Fetches and caches the conversation if this is the first message
                            // seen for it.
                            makeSureConversationExist(store.id)
                            messageListener?.onMessagesLoaded(mutableListOf(store))
                        }
                    } else {
                        message?.let {
                            RongIMClient.getInstance().removeConversation(
                                Conversation.ConversationType.PRIVATE,
                                message.targetId,
                                object : RongIMClient.ResultCallback<Boolean>() {
                                    override fun onSuccess(p0: Boolean?) {
                                        if (isDebug()) {
                                            Log.d("RongIM", "remove cv ${message.targetId} $p0")
                                        }
                                    }

                                    override fun onError(p0: RongIMClient.ErrorCode?) {
                                        if (isDebug()) {
                                            Log.d("RongIM", "remove cv ${message.targetId} $p0")
                                        }
                                    }
                                })
                        }
                    }
                }
                // Runs for every received message, whatever the channel, outside the main-thread
                // post; it writes Pending into the message's expansion under the same key that
                // updateMessageExpansion2 reads back.
                message?.let {
                    updateMessageStatus(it, MessageStatus.Pending.INSTANCE)
                }
                return true
            }
        })
        RongIMClient.getInstance()
            .setMessageExpansionListener(object : RongIMClient.MessageExpansionListener {
                override fun onMessageExpansionRemove(p0: List<String>?, p1: Message?) {
                    if (isDebug()) {
                        Log.d("RongIM", "on message exp remove $p0")
                    }
                }

                override fun onMessageExpansionUpdate(p0: Map<String, String>?, p1: Message?) {
                    if (isDebug()) {
                        Log.d("RongIM", "on message exp update $p0")
                    }
                    // Applied on the main thread because updateMessageExpansion2 walks and edits
                    // readStatusCache.
                    p1?.let {
                        mainHandler.post {
                            p1.updateMessageExpansion2(p0)
                        }
                    }
                }
            })
        RongIMClient.setOnRecallMessageListener(RecallListener)
    }

    fun isLoggedIn(): Boolean {
        return loginId != 0
    }

    fun getLoginId(): Int {
        return loginId
    }

    fun logout() {
        // Calling it while logged out does nothing, so repeated calls are harmless.
        if (!isLoggedIn()) {
            return
        }
        loginId = 0
        // Drops queued and delayed posts, such as the page and conversation retries, so they
        // cannot refill caches that are cleared below.
        mainHandler.removeCallbacksAndMessages(null)
        conversationCache.clear()
        messageListener = null
        conversationListener = null
        messageCache.clear()
        unreadCounts.clear()
        // The SDK connection is disconnected before the SDK logout.
        RongIMClient.getInstance().run {
            disconnect()
            logout()
        }
        // Also ends any EaseIM session, which the migration path may have opened.
        if (EaseIM.isLoggedIn) {
            EaseIM.logout()
        }
        if (debug) {
            Log.d("RongIM", "rong logout")
        }
    }

    fun startMigration(listener: ConnectCallback) {
        migrateHistoryFromEase(listener)
    }

    /**
     * Logs into EaseIM with the current Rong loginId, loads all EaseIM conversations on the loader
     * thread, then on the main thread installs a listener that passes the conversations it
     * receives to migrateFromEase; EaseIM login failures go to callback unchanged.
     */
    fun migrateHistoryFromEase(callback: ConnectCallback) {
        if (debug) {
            Log.d("RongIM", "start migrate history from ease")
        }
        EaseIM.login(loginId, object : LoginCallback {
            override fun onSuccess(channel: Channel, uid: Int) {
                if (isDebug()) {
                    Log.d("RongIM", "ease login success: $uid")
                }
                loaderHandler.post {
                    EaseIM.loadAllConversations()
                    mainHandler.post {
                        EaseIM.setConversationListener(object :
                            ConversationListListener {
                            override fun onConversationsLoaded(conversations: List<Conversation2>) {
                                // The listener unregisters itself on the first delivery, so later
                                // EaseIM conversation updates do not start a second migration.
                                EaseIM.setConversationListener(null)
                                if (isDebug()) {
                                    Log.d("RongIM", "load all ease conversation $conversations")
                                }
                                // Each entry is cast to EaseIM's ConversationWrapper; any other
                                // Conversation2 implementation would throw ClassCastException
                                // here.
                                val list =
                                    conversations.map { it as EaseConversation }
                                migrateFromEase(list, callback)
                            }
                        })
                    }
                }
            }

            override fun onFailure(channel: Channel, code: Int, msg: String) {
                if (isDebug()) {
                    Log.d("RongIM", "ease login failed $code, $msg")
                }
                callback.onFailure(channel, code, msg)
            }
        })
    }

    /**
     * Migrates the given EaseIM conversations one at a time, reporting progress and success
     * through callback; it returns without calling callback when EaseIM is not logged in.
     */
    fun migrateFromEase(
        list: List<EaseConversation>?,
        callback: ConnectCallback
    ) {
        if (!EaseIM.isLoggedIn) {
            return
        }
        if (debug) {
            Log.d("RongIM", "migrate from ease")
        }
        // A null or empty list reports success at once, and EaseIM conversations are not removed.
        if (list == null || list.isEmpty()) {
            callback.onSuccess()
            return
        }
        // Conversations already marked migrated are skipped, so a rerun after an interruption
        // continues with the rest.
        val toMigrate = mutableListOf<EaseConversation>()
        list.forEach {
            if (!ImManager.INSTANCE.isMigrated(Channel.RONG, it.id)) {
                toMigrate.add(it)
            }
        }
        val migrateList = toMigrate.toMutableList()

        // Captured by the nested closures and changed only inside mainHandler posts.
        var current = 0
        var msgNum = 0

        // Counts only unmigrated conversations; progress is current * 100 / total truncated, so 3
        // of 8 done gives 37. When total is 0, startMigrate goes straight to the finishing branch
        // and never divides.
        val total = migrateList.size

        // Migrates one conversation at a time, then continues with the next one
        fun startMigrate() {
            if (migrateList.size > 0) {
                // Takes the head, so conversations are migrated in list order.
                val cv = migrateList.removeAt(0)
                if (debug) {
                    Log.d("RongIM", "start migrate cv: $cv")
                }
                // Collects this conversation's whole EaseIM history, oldest first.
                val allMessages = mutableListOf<EaseMessage>()
                // Pages backward through the history: each non-empty page is prepended and the
                // next page of 50 is requested before that page's first uuid, reusing this same
                // listener; an empty page ends the loop.
                val listener = object : MessageListCallback {
                    override fun onMessagesLoaded(messages: List<ImMessage>) {
                        if (isDebug()) {
                            Log.d("RongIM", "load migrate msg $cv, ${messages.size}")
                        }
                        if (messages.isEmpty()) {
                            loaderHandler.post {
                                // Wrapping runs on the loader thread, and messages for which
                                // RongMessage.wrap returns null are dropped, so msgNum counts only
                                // the wrapped ones.
                                val allMsg = allMessages.mapNotNull { RongMessage.wrap(it) }
                                migrateMessages(
                                    allMsg.map { it.message }, callback
                                ) {
                                    mainHandler.post {
                                        current++
                                        msgNum += allMsg.size
                                        callback.onProgress(msgNum, (current * 100F / total).toInt())
                                        if (isDebug()) {
                                            Log.d(
                                                "RongIM",
                                                "migrate ${cv.id} success $msgNum, and start next cv"
                                            )
                                        }
                                        // Marked before the next one starts, so the flags cleared
                                        // after the last one include it.
                                        ImManager.INSTANCE.markMigrated(Channel.RONG, cv.id)
                                        startMigrate()
                                    }
                                }
                            }
                        } else {
                            // Prepending keeps chronological order when each page starts with its
                            // oldest message; for example, pages [7,8,9] then [4,5,6] leave
                            // [4,5,6,7,8,9].
                            allMessages.addAll(0, messages.map { it as EaseMessage })
                            EaseIM.loadHistoryMessages(cv.id, messages[0].uuid, 50, this)
                        }
                    }
                }
                EaseIM.loadHistoryMessages(cv.id, null, 50, listener)
            } else {
                // After the last conversation, the EaseIM conversations are removed and the Rong
                // caches cleared, so the reload rebuilds them from the Rong store that now holds
                // the migrated messages; flags are then cleared for every conversation in the
                // original list, including those skipped as already migrated.
                EaseIM.removeAllConversations()
                messageCache.clear()
                unreadCounts.clear()
                reloadAllConversations()
                callback.onSuccess()
                ImManager.INSTANCE.clearMigrated(Channel.RONG, list)
            }
        }
        startMigrate()
    }

    /**
     * Inserts messages in chunks of 500, recursing on the remainder; for example, 1200 messages
     * are inserted as 500, 500 and 200, then done runs once.
     */
    fun migrateMessages(messages: List<Message>, callback: ConnectCallback, done: () -> Unit) {
        val msgLimit = if (messages.size > 500) messages.subList(0, 500) else messages
        if (debug) {
            Log.d("RongIM", "migrate ease msg to rong ${msgLimit.size}")
        }
        RongIMClient.getInstance().batchInsertMessage(msgLimit,
            object : RongIMClient.ResultCallback<Boolean>() {
                override fun onSuccess(p0: Boolean?) {
                    if (isDebug()) {
                        Log.d("RongIM", "migrate ease msg to rong success ${msgLimit.size}")
                    }
                    // The recursion takes a subList of this call's list, so later chunks are views
                    // of the original list.
                    if (messages.size > 500) {
                        migrateMessages(messages.subList(500, messages.size), callback, done)
                    } else {
                        done()
                    }
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    if (isDebug()) {
                        Log.d("RongIM", "migrate ease msg to rong failed ${msgLimit.size}")
                    }
                    // A failed chunk goes on exactly as a successful one, so later chunks and done
                    // still run; onDisconnected is then posted with that chunk's size.
                    onSuccess(true)
                    mainHandler.post {
                        callback.onDisconnected(Channel.RONG, msgLimit.size, "insert msg failed")
                    }
                }
            })
    }

    fun getConnectionStatus(): LiveData<ImStatus> {
        return connectionStatus
    }

    fun getUnreadCount2(conversationId: Int): Int {
        // Returns 0 for a conversation with no recorded count.
        return unreadCounts.get(conversationId, 0)
    }

    /**
     * Removes the message from the cache first, then either marks it or deletes its database row.
     */
    fun deleteMessage(msg: RongMessage) {
        if (!isLoggedIn()) {
            return
        }
        if (debug) {
            Log.d("RongIM", "rong delete message $msg")
        }
        deleteMessageFromCache(msg)
        // A messageId of 0 gives no row to delete, so the message only gets markPending.
        if (msg.message.messageId == 0) {
            if (debug) {
                Log.d("RongIM", "rong set message delete flag $msg")
            }
            msg.markPending()
        } else {
            if (debug) {
                Log.d("RongIM", "rong delete message from db $msg")
            }
            RongIMClient.getInstance().deleteMessages(intArrayOf(msg.message.messageId),
                object : RongIMClient.ResultCallback<Boolean>() {
                    override fun onSuccess(p0: Boolean?) {
                        if (isDebug()) {
                            Log.d("RongIM", "rong delete message success $p0, ${msg.toString()}")
                        }
                    }

                    override fun onError(p0: RongIMClient.ErrorCode?) {
                        if (isDebug()) {
                            Log.d("RongIM", "delete message failed $p0, ${msg.toString()}")
                        }
                    }
                })
        }
    }

    /**
     * Removes the message from its conversation's cache when it is equal to a cached entry or
     * shares a uuid with one.
     */
    fun deleteMessageFromCache(msg: RongMessage) {
        val cache = messageCache.get(msg.id)
        if (cache?.removeAll {
                // A uuid of "0" never matches by uuid, so two unsent messages that both carry "0"
                // are not removed together; only the equal one goes.
                it == msg || (it.uuid != "0" && it.uuid == msg.uuid)
            } == true) {
            if (debug) {
                Log.d("RongIM", "rong delete msg $msg")
            }
        }
    }

    /**
     * Deletes every stored message of the private conversation whose target id is the number as a
     * string; the caches are left unchanged.
     */
    fun deleteConversationHistory(conversationId: Int) {
        if (debug) {
            Log.d("RongIM", "delete conversation history message $conversationId")
        }
        RongIMClient.getInstance().deleteMessages(
            Conversation.ConversationType.PRIVATE, "$conversationId",
            object : RongIMClient.ResultCallback<Boolean>() {
                override fun onSuccess(p0: Boolean?) {
                    if (isDebug()) {
                        Log.d("RongIM", "rong delete conversation message success $p0")
                    }
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    if (isDebug()) {
                        Log.d("RongIM", "delete conversation message failed $p0")
                    }
                }

            })
    }

    /**
     * Before adding, it drops every entry whose status no longer hasObservers(), so the list cannot grow
     * without bound.
     */
    fun addReadStatusCache(msg: RongMessage) {
        if (readStatusCache.contains(msg)) {
            return
        }
        val iterator = readStatusCache.iterator()
        while (iterator.hasNext()) {
            if (!iterator.next().status.hasObservers()) {
                iterator.remove()
            }
        }
        readStatusCache.add(msg)
        if (debug) {
            Log.d("RongIM", "listen read status cache size: ${readStatusCache.size}")
        }
    }

    /**
     * Removes the private conversation in the SDK; the caches and stored history are changed only
     * when the SDK reports true.
     */
    fun deleteConversation(conversation: ConversationWrapper) {
        if (!isLoggedIn()) {
            return
        }
        if (debug) {
            Log.d("RongIM", "rong delete conversation $conversation")
        }
        RongIMClient.getInstance().removeConversation(
            Conversation.ConversationType.PRIVATE, conversation.conversation.targetId,
            object : RongIMClient.ResultCallback<Boolean>() {
                override fun onSuccess(p0: Boolean?) {
                    if (isDebug()) {
                        Log.d("RongIM", "rong delete conversation result $p0")
                    }
                    if (p0 == true) {
                        mainHandler.post {
                            // Runs on the main thread: it drops the cached messages, deletes the
                            // stored history, drops the conversation and pushes the shrunken list
                            // to the listener.
                            messageCache.remove(conversation.id)
                            deleteConversationHistory(conversation.id)
                            conversationCache.remove(conversation.id)
                            notifyConversationsChanged()
                        }
                    }
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    if (isDebug()) {
                        Log.d("RongIM", "rong delete conversation failed $p0")
                    }
                }
            })
    }

    fun deleteAllConversations() {
        // Each deletion is asynchronous, so cache entries disappear only later, in each call's
        // posted success handler.
        conversationCache.keyIterator().forEach {
            deleteConversation(conversationCache.get(it))
        }
        if (debug) {
            Log.d("RongIM", "rong delete all conversation")
        }
    }

    fun clearUnreadCount(conversationId: Int) {
        if (!isLoggedIn()) {
            return
        }
        if (debug) {
            Log.d("RongIM", "rong clean unread count $conversationId")
        }
        // The local count is zeroed right away, before the SDK confirms and whether or not it
        // succeeds.
        unreadCounts.put(conversationId, 0)
        RongIMClient.getInstance().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE,
            "$conversationId", 7258093261000L,
            object : RongIMClient.OperationCallback() {
                override fun onSuccess() {
                    if (isDebug()) {
                        Log.d("RongIM", "rong clean unread count success $conversationId")
                    }
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    if (isDebug()) {
                        Log.d("RongIM", "rong clean unread count failed $conversationId")
                    }
                }

            })
    }

    /**
     * Loads up to count older messages for a private conversation and delivers them wrapped as
     * RongMessage on the main thread; it returns without ever calling callback while logged out.
     */
    fun loadHistoryMessages(
        conversationId: Int,
        uuid: String?,
        count: Int,
        callback: MessageListCallback
    ) {
        if (!isLoggedIn()) {
            return
        }
        if (debug) {
            Log.d("RongIM", "rong load history message $conversationId, $uuid")
        }
        RongIMClient.getInstance().getHistoryMessages(
            Conversation.ConversationType.PRIVATE, "$conversationId", uuid?.toIntOrNull() ?: -1,
            count, object : RongIMClient.ResultCallback<List<Message>>() {

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    if (isDebug()) {
                        Log.d("RongIM", "rong load history message error $conversationId, $p0")
                    }
                    // Errors deliver an empty list, the same result the caller gets when there are
                    // no more messages.
                    mainHandler.post {
                        callback.onMessagesLoaded(ArrayList())
                    }
                }

                override fun onSuccess(p0: List<Message>?) {
                    if (isDebug()) {
                        Log.d("RongIM", "rong load history message success $conversationId, $p0")
                    }
                    mainHandler.post {
                        val messages = p0?.map { RongMessage.wrapMessage(it) } ?: ArrayList()
                        callback.onMessagesLoaded(messages)
                    }
                }
            }
        )
    }

    /**
     * Fetches every conversation page by page, then on the main thread replaces the conversation
     * cache with the result and hands it to callback; it returns without calling back while logged
     * out.
     */
    fun getAllConversation(callback: ConversationListListener) {
        if (!isLoggedIn()) {
            return
        }
        if (debug) {
            Log.d("RongIM", "rong start get all conversations")
        }
        val all = mutableListOf<ConversationWrapper>()
        getConversationByPage(all) {
            conversationCache.clear()
            all.forEach {
                conversationCache.put(it.id, it)
            }
            if (isDebug()) {
                Log.d("RongIM", "rong clean and reset all conversations: ${all}")
            }
            callback.onConversationsLoaded(all)
            // The registered listener is notified separately only when it is not the callback, so
            // a reload through reloadAllConversations delivers the list once.
            if (callback != conversationListener) {
                notifyConversationsChanged()
            }
        }
    }

    fun reloadAllConversations() {
        conversationListener?.let { getAllConversation(it) }
    }

    /**
     * Fetches pages of 10 private conversations, using the sentTime of the last collected entry as
     * the cursor (0 on the first call), until a page comes back null or empty, then posts
     * callback; for example, 25 conversations arrive as 10, 10 and 5, and the fourth, empty page
     * ends it.
     */
    fun getConversationByPage(list: MutableList<ConversationWrapper>, callback: () -> Unit) {
        val start = if (list.isEmpty()) {
            0L
        } else {
            list[list.size - 1].conversation.sentTime
        }
        RongIMClient.getInstance().getConversationListByPage(
            object : RongIMClient.ResultCallback<List<Conversation>?>() {
                override fun onSuccess(p0: List<Conversation>?) {
                    if (p0.isNullOrEmpty()) {
                        mainHandler.post(callback)
                    } else {
                        val r = p0.map { ConversationWrapper(it) }
                        mainHandler.post {
                            // Message caches and unread counts for the whole page are filled
                            // before the page is added and the next page is requested.
                            syncCvCacheMessage(r) {
                                list.addAll(r)
                                getConversationByPage(list, callback)
                            }
                        }
                    }
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    // Errors retry the same cursor after 300 ms with no limit; only logout's
                    // removal of queued posts stops a pending retry.
                    mainHandler.postDelayed({
                        getConversationByPage(list, callback)
                    }, 300)
                }
            },
            start, 10, Conversation.ConversationType.PRIVATE
        )
    }

    fun notifyConversationsChanged() {
        // Sends a fresh list built from the cache, so the listener receives every conversation,
        // not a delta.
        conversationListener?.onConversationsLoaded(SparseArrayKt.toMutableList(conversationCache))
    }

    fun getConversation2(conversationId: Int): Conversation2? {
        return conversationCache.get(conversationId)
    }

    /**
     * If the conversation is not cached and the user is logged in, fetches it, caches it, fills
     * its messages and unread count, and notifies the listener; a null result counts as an error.
     */
    fun makeSureConversationExist(conversationId: Int) {
        val cv = conversationCache.get(conversationId)
        if (cv == null && isLoggedIn()) {
            if (debug) {
                Log.d("RongIM", "rong make sure conversation exist $conversationId")
            }
            RongIMClient.getInstance().getConversation(
                Conversation.ConversationType.PRIVATE,
                "$conversationId",
                object : RongIMClient.ResultCallback<Conversation>() {
                    override fun onSuccess(p0: Conversation?) {
                        if (isDebug()) {
                            Log.d("RongIM", "rong get $conversationId cv success $p0")
                        }
                        if (p0 != null) {
                            mainHandler.post {
                                val cv = ConversationWrapper(p0)
                                conversationCache.put(conversationId, cv)
                                syncConversationMessages(cv) {}
                                notifyConversationsChanged()
                            }
                        } else {
                            onError(null)
                        }
                    }

                    override fun onError(p0: RongIMClient.ErrorCode?) {
                        if (isDebug()) {
                            Log.d("RongIM", "rong get $conversationId cv failed $p0")
                        }
                        // Retries every 300 ms until the conversation is found; repeated calls
                        // before a result comes back each start their own fetch.
                        mainHandler.postDelayed({
                            makeSureConversationExist(conversationId)
                        }, 300)
                    }
                })
        }
    }

    fun saveMessage(msg: RongMessage) {
        saveMessageCache(msg.id, listOf(msg), true)
    }

    /**
     * In append mode each new message goes to the tail unless its uuid is already cached, and the
     * head is popped once the list holds more than 10, so it peaks at 11: with 11 cached, a new
     * message pops one and adds one. In prepend mode nothing is added once 10 are cached.
     */
    fun saveMessageCache(conversationId: Int, list: List<RongMessage>, append: Boolean) {
        if (debug) {
            Log.d("RongIM", "rong save message $list")
        }
        var cache = messageCache.get(conversationId)
        if (cache == null) {
            cache = LinkedList()
            messageCache.put(conversationId, cache)
        }
        if (append) {
            list.forEach {
                if (!cache.any { tmp -> tmp.uuid == it.uuid }) {
                    if (cache.size > 10) {
                        cache.pop()
                    }
                    cache.addLast(it)
                }
            }
        } else if (cache.size < 10) {
            // The reversed walk adds the newest message first and older ones in front of it; for
            // example, [a,b,c] into an empty list becomes [a,b,c], and with 8 already cached only
            // b and c fit.
            list.reversed().forEach {
                if (cache.size < 10 && !cache.any { tmp -> tmp.uuid == it.uuid }) {
                    cache.addFirst(it)
                }
            }
        }
    }

    /**
     * Syncs every conversation of a page in parallel and calls callback once the last one reports;
     * an empty list would never reach callback, and getConversationByPage only passes non-empty
     * pages.
     */
    fun syncCvCacheMessage(list: List<ConversationWrapper>, callback: () -> Unit) {
        if (debug) {
            Log.d("RongIM", "start sync cv cache message")
        }
        var current = 0
        list.forEach {
            syncConversationMessages(it) {
                current++
                if (current == list.size) {
                    callback()
                }
            }
        }
    }

    /**
     * Loads the 10 newest messages into an empty cache, then syncs the unread count; a
     * conversation that already has cached messages goes straight to the unread count.
     */
    fun syncConversationMessages(conversation: ConversationWrapper, callback: () -> Unit) {
        val allCache = getCachedMessages(conversation.id)
        if (allCache.isNullOrEmpty()) {
            if (debug) {
                Log.d("RongIM", "start sync ${conversation.id} message cache")
            }
            loadHistoryMessages(conversation.id, null, 10, object : MessageListCallback {
                override fun onMessagesLoaded(messages: List<ImMessage>) {
                    if (isDebug()) {
                        Log.d("RongIM", "start sync ${conversation.id} message result $messages")
                    }
                    // The cast holds because loadHistoryMessages wraps every result with
                    // RongMessage.wrapMessage.
                    val store = messages.map { it as RongMessage }
                    saveMessageCache(conversation.id, store, false)
                    syncUnreadCount(conversation, callback)
                }
            })
        } else {
            syncUnreadCount(conversation, callback)
        }
    }

    /**
     * Replaces the local unread count with the SDK's count on the main thread, treating null as 0,
     * then calls callback.
     */
    fun syncUnreadCount(conversation: ConversationWrapper, callback: () -> Unit) {
        if (debug) {
            Log.d("RongIM", "sync unread count: ${conversation.id}")
        }
        RongIMClient.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE,
            "${conversation.id}", object : RongIMClient.ResultCallback<Int?>() {
                override fun onSuccess(p0: Int?) {
                    if (isDebug()) {
                        Log.d("RongIM", "get ${conversation.id} unread count is: $p0")
                    }
                    mainHandler.post {
                        unreadCounts.put(conversation.id, p0 ?: 0)
                        callback()
                    }
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    if (isDebug()) {
                        Log.d("RongIM", "get unread count failed $p0")
                    }
                    // On error the local count is unchanged, and callback runs directly on the SDK
                    // callback thread.
                    callback()
                }
            })
    }

    fun getCachedMessages(conversationId: Int): List<ImMessage>? {
        return messageCache[conversationId]
    }

    fun isDebug(): Boolean {
        return debug
    }

    /**
     * Caches the message and marks it Progress(0) before sending, then posts the result; callback
     * gets code 0 on success and runs before the final Sent or Failed status is set.
     */
    fun sendMessage(msg: RongMessage, callback: (Int, String?) -> Unit) {
        if (!isLoggedIn()) {
            return
        }
        if (debug) {
            Log.d("RongIM", "Rong send message: $msg")
        }
        saveMessage(msg)
        msg.refreshStatus(MessageStatus.Progress(0))
        sendMessageByType(msg) { code, msg1 ->
            if (isDebug()) {
                Log.d("RongIM", "rong send msg result $code, $msg1")
            }
            mainHandler.post {
                if (code == 0) {
                    // The lookup runs again after success, so a conversation that did not yet
                    // exist in the store when the first lookup below ran is picked up.
                    makeSureConversationExist(msg.id)
                }
                callback(code, msg1)
                msg.refreshStatus(if (code == 0) MessageStatus.Sent.INSTANCE else MessageStatus.Failed.INSTANCE)
            }
        }
        makeSureConversationExist(msg.id)
    }

    /**
     * Chooses the SDK send call by message type: text and command messages use a plain send,
     * images use the image send, and voice uses the media send, the last two also pushing upload
     * progress into the message status.
     */
    fun sendMessageByType(rongMessage: RongMessage, callback: (Int, String?) -> Unit) {
        if (debug) {
            Log.d("RongIM", "rong send message $rongMessage")
        }
        when (rongMessage.msgType) {
            MsgType.COMMAND, MsgType.TEXT -> {
                RongIMClient.getInstance().sendMessage(rongMessage.message, null, null,
                    object : IRongCallback.ISendMessageCallback {
                        override fun onAttached(message: Message?) {
                        }

                        override fun onSuccess(message: Message?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send text msg success $message")
                            }
                            message?.let {
                                // The SDK's returned Message replaces the wrapped one, so later
                                // lookups by messageId or uId use the stored values.
                                rongMessage.message = message
                            }
                            callback(0, null)
                        }

                        override fun onError(message: Message?, code: RongIMClient.ErrorCode?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send text msg failed $code")
                            }
                            callback(code?.value ?: -1, code?.message ?: "")
                        }
                    })
            }
            MsgType.IMAGE -> {
                RongIMClient.getInstance().sendImageMessage(rongMessage.message, null, null,
                    object : RongIMClient.SendImageMessageCallback() {
                        override fun onAttached(message: Message?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send image message attached")
                            }
                        }

                        override fun onError(message: Message?, code: RongIMClient.ErrorCode?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send image msg failed $code")
                            }
                            callback(code?.value ?: -1, code?.message ?: "")
                        }

                        override fun onSuccess(message: Message?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send image msg success $message")
                            }
                            message?.let {
                                rongMessage.message = message
                            }
                            callback(0, null)
                        }

                        override fun onProgress(message: Message?, progress: Int) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send image message progress $progress")
                            }
                            rongMessage.refreshStatus(MessageStatus.Progress(progress))
                        }
                    })
            }
            MsgType.VOICE -> {
                RongIMClient.getInstance().sendMediaMessage(rongMessage.message, null, null,
                    object : IRongCallback.ISendMediaMessageCallback {
                        override fun onAttached(message: Message?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong send voice message attached")
                            }
                        }

                        override fun onSuccess(message: Message?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send voice msg success $message")
                            }
                            message?.let {
                                rongMessage.message = message
                            }
                            callback(0, null)
                        }

                        override fun onError(message: Message?, code: RongIMClient.ErrorCode?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send voice msg error $code")
                            }
                            callback(code?.value ?: -1, code?.message ?: "")
                        }

                        override fun onCanceled(message: Message?) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send voice message canceled")
                            }
                        }

                        override fun onProgress(message: Message?, progress: Int) {
                            if (isDebug()) {
                                Log.d("RongIM", "rong im send voice message progress $progress")
                            }
                            rongMessage.refreshStatus(MessageStatus.Progress(progress))
                        }
                    })
            }
            else -> {
            }
        }
    }

    fun markReceivedMessage(msg: RongMessage) {
        if (msg is CommandMessage) {
            return
        }
        // Only received messages get Read written into their expansion.
        if (msg.direction == Direct.RECEIVE) {
            updateMessageStatus(msg.message, MessageStatus.Read.INSTANCE)
        }
    }

    /**
     * Stores the status id as a string under the rong_im_sdk_status expansion key of the message
     * identified by its uId; updateMessageExpansion2 parses it back.
     */
    fun updateMessageStatus(message: Message, status: MessageStatus) {
        val map = hashMapOf<String, String>()
        map["rong_im_sdk_status"] = status.id.toString()
        RongIMClient.getInstance().updateMessageExpansion(map, message.uId,
            object : RongIMClient.OperationCallback() {
                override fun onSuccess() {
                    if (isDebug()) {
                        Log.d("RongIM", "send deliver ack success")
                    }
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                    if (isDebug()) {
                        Log.d("RongIM", "send deliver ack error $p0")
                    }
                }

            })
    }

    /**
     * Reads the status id from an expansion map and applies it to every observed readStatusCache
     * entry with the same uId or messageId; a missing or non-numeric value is ignored.
     */
    fun Message.updateMessageExpansion2(map: Map<String, String>?) {
        map?.get("rong_im_sdk_status")?.toIntOrNull()?.let {
            val status = MessageStatus.FACTORY.fromId(it)
            // A cached message whose status no longer hasObservers() is dropped here, so the cache only
            // holds messages still waiting on a status change.
            if (isDebug()) {
                Log.d("RongIM", "update send message status: $status")
            }
            val iterator = readStatusCache.iterator()
            while (iterator.hasNext()) {
                val tmp = iterator.next()
                val data = tmp.statusData
                if (data.hasObservers()) {
                    if (tmp.message.uId == this.uId || tmp.message.messageId == this.messageId) {
                        tmp.refreshStatus(status)
                        // Entries whose status has reached Read are removed.
                        if (data.value == MessageStatus.Read.INSTANCE) {
                            iterator.remove()
                        }
                    }
                } else {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Wraps each recalled message, removes it from the message cache and forwards it to
     * recallListener, all on the main thread.
     */
    private object RecallListener : RongIMClient.OnRecallMessageListener {
        override fun onMessageRecalled(p0: Message?, p1: RecallNotificationMessage?): Boolean {
            p0?.let {
                mainHandler.post {
                    val store = RongMessage.wrapMessage(it)
                    deleteMessageFromCache(store)
                    recallListener?.onMessagesLoaded(listOf(store))
                }
            }
            return true
        }

    }

    /**
     * Turns SDK connection states into ImStatus values: CONNECTED becomes Loading, CONNECTING
     * becomes Idle, the listed failure states become Failure with the SDK code and message, and
     * every other state is ignored, as is any change while logged out.
     */
    private object ConnectionStatusHandler : RongIMClient.ConnectionStatusListener {
        override fun onChanged(p0: RongIMClient.ConnectionStatusListener.ConnectionStatus?) {
            if (!isLoggedIn() || p0 == null) {
                return
            }
            when (p0) {
                RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED -> {
                    connectionStatus.postValue(ImStatus.Loading.INSTANCE)
                }
                RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE,
                RongIMClient.ConnectionStatusListener.ConnectionStatus.SUSPEND,
                RongIMClient.ConnectionStatusListener.ConnectionStatus.SIGN_OUT,
                RongIMClient.ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT,
                RongIMClient.ConnectionStatusListener.ConnectionStatus.UNCONNECTED,
                RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT,
                RongIMClient.ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED,
                RongIMClient.ConnectionStatusListener.ConnectionStatus.TIMEOUT -> {
                    connectionStatus.postValue(ImStatus.Failure(p0.value, p0.message))
                }
                RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING -> {
                    connectionStatus.postValue(ImStatus.Idle.INSTANCE)
                }
                else -> {
                }
            }
        }
    }
}

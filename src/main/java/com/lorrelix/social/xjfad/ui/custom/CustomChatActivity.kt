/*
 * Shows a one-to-one chat with the user whose id comes in the launching Intent, listing text and
 * image messages and sending typed text or one picked gallery image. initView wires the views and
 * then calls loadAccount, which waits on UserInfoManager when the account is not cached before
 * calling loadMessages. loadMessages fills the list from IM, registers this activity for send and
 * receive callbacks that arrive in onMessage, and adds a scroll listener. Scrolling to the top
 * calls loadMoreMessages, which pages older messages guarded by loading and oldestMessageId.
 * MessageAdapter maps each message's direction and type to view types 1–4, which MessageViewHolder
 * uses to pick layout, content and avatar.
 */
package com.lorrelix.social.xjfad.ui.custom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.lorrelix.social.xjfad.R
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.lorrelix.fadfad.im.Direct
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.base.BaseApp
import com.lorrelix.social.xjfad.bean.AccountInfo
import com.lorrelix.social.xjfad.im.IM
import com.lorrelix.social.xjfad.utils.StatusBarUtils
import app.im.api.ImMessage
import app.im.api.ImageMessage2
import app.im.api.MessageListCallback
import app.ui.lifecycle.WeakBiConsumer
import app.ui.LoadingDialog
import app.listener.ImageEngineFactory
import app.account.AccountManager
import app.account.UserInfoManager
import app.account.SensorsTracker
import app.device.CommonUtils
import app.device.DeviceUtils
import chat.message.MessageDispatcher
import chat.message.MessageTypes
import chat.message.RelativeTimeFormat
import java.io.File

/**
 * Implementing MessageDispatcher.MessageCallback lets the message store hand sent and received
 * messages of this conversation to onMessage once loadMessages registers the activity.
 */
class CustomChatActivity : BaseActivity(), MessageDispatcher.MessageCallback {
    /**
     * Id of the other party, read from the "uid" extra; initView throws when it is 0.
     */
    private var uid = 0
    /**
     * Other party's account, set by loadAccount; sending text and opening the picker do nothing
     * while it is null, and received-message avatars come from it.
     */
    private var accountInfo: AccountInfo? = null
    private var messageList: RecyclerView? = null
    private var sendIcon: ImageView? = null
    private var inputText: TextView? = null
    private var adapter: MessageAdapter? = null
    private var imageIcon: ImageView? = null
    /**
     * True while a page request from loadMoreMessages is outstanding; it is set back to false on
     * the UI thread only when a non-empty page arrives.
     */
    private var loading: Boolean = false
    /**
     * uuid of the first adapter item when the last page was requested, used to skip a repeat
     * request anchored on the same message.
     */
    private var oldestMessageId: String? = null

    companion object {
        @JvmStatic
        fun start(activity: Activity,uid:Int) {
            activity.startActivity(Intent(activity,CustomChatActivity::class.java).apply {
                putExtra("uid",uid)
            })
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setTransparent(this,true)
        StatusBarUtils.setLightMode(this,true)
        // A missing extra yields the default 0 and so fails the same check as an explicit 0.
        uid = intent.getIntExtra("uid", 0)
        if (uid == 0) {
            throw IllegalArgumentException("uid can't be 0")
        }
        setContentView(R.layout.activity_custom_chat)
        findViewById<View>(R.id.back).setOnClickListener {
            finish()
            // Click tracking is reported by hand inside each listener, after the action has run.
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        messageList = this.findViewById<RecyclerView>(R.id.message_list)
        sendIcon = this.findViewById<ImageView>(R.id.send)
        inputText = this.findViewById<TextView>(R.id.input_text)
        imageIcon = this.findViewById<ImageView>(R.id.image)
        sendIcon?.setOnClickListener {
            sendTextMessage()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        imageIcon?.setOnClickListener {
            openImagePicker()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        messageList?.layoutManager = LinearLayoutManager(this)
        adapter = MessageAdapter()
        messageList?.adapter = adapter

        // Opening or closing the soft keyboard changes the list height; comparing with listHeight
        // scrolls to the last message only on a real height change, not on every layout pass.
        messageList?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val newHeight = messageList!!.height
            if (listHeight != newHeight) {
                listHeight = newHeight
                scrollToBottom()
            }
        }

        // The conversation is marked read both on entry and again in finish.
        IM.getInstance(this).markConversationRead(uid)
        SensorsTracker.getInstance().trackEnterVipCustomerService()
        // Called last because it may finish the activity or go on to loadMessages, which needs
        // adapter and messageList set above.
        loadAccount()
    }

    /**
     * Last seen list height, starting at 0 so the first layout with a non-zero height scrolls to
     * the bottom.
     */
    private var listHeight = 0

    /**
     * Uses the cached account when present; otherwise shows a loading dialog, requests it, and
     * continues from the callback.
     */
    private fun loadAccount() {
        accountInfo = UserInfoManager.getInstance().getAccountInfo(uid)
        if (accountInfo == null) {
            LoadingDialog.showForActivity(this)
            UserInfoManager.getInstance().requestLiveData(uid, add(object: WeakBiConsumer<Int,LiveData<AccountInfo>>{
                override fun accept(integer: Int?, data: LiveData<AccountInfo>?) {
                    // The reply can come after the activity is gone, so nothing is touched unless
                    // isAlive holds.
                    if (!isAlive) {
                        return
                    }
                    LoadingDialog.dismissForActivity(this@CustomChatActivity)
                    accountInfo = data?.value
                    // A request that yields no value closes the screen with a no-account toast
                    // instead of loading messages.
                    if (accountInfo == null) {
                        finish()
                        DeviceUtils.helper.showLongToast(BaseApp.sApp,R.string.no_account)
                    } else {
                        loadMessages()
                    }
                }
            }))
        } else {
            loadMessages()
        }
    }

    /**
     * Requests up to 10 messages older than the current first item. With an empty adapter the
     * anchor is null; with items, a request whose oldest uuid equals the previous one is dropped,
     * so repeated scrolls to the top without new items do nothing.
     */
    fun loadMoreMessages() {
        if (loading) {
            return
        }
        val adapter = adapter
        val im = IM.getInstance(BaseApp.sApp)
        // Without a conversation for uid nothing is requested and loading stays false.
        val config = im.getDispatcher().getConversation(uid) ?: return
        if (adapter != null) {
            val count = adapter.itemCount
            val oldest = if(count > 0) adapter.getMessage(0) else null
            val newOldestId = if(oldest != null) oldest.uuid else null
            if (count > 0 && newOldestId == oldestMessageId) {
                return
            }
            loading = true
            oldestMessageId = newOldestId
            IM.getInstance(BaseApp.sApp).loadMessages(uid,oldestMessageId,10,object: MessageListCallback {
                override fun onMessagesLoaded(message: List<ImMessage>) {
                    if (message.isNotEmpty()) {
                        // Posting to the list runs the adapter change on the UI thread.
                        messageList!!.post {
                            loading = false
                            // Count is taken before prepending so only the first page scrolls,
                            // e.g. 0 items before and 10 loaded scrolls to position 9; later pages
                            // do not scroll.
                            val itemCount = adapter.itemCount
                            adapter.prependMessages(message)
                            if (itemCount == 0) {
                                scrollToBottom()
                            }
                        }
                    }
                }

            })
        }
    }

    /**
     * Opens a single-image gallery picker that compresses to quality 50 and saves under the path
     * of the file IM allocates for this uid; the result returns to onActivityResult with request
     * code 188.
     */
    private fun openImagePicker() {
        this.accountInfo ?: return
        val allocateNewFile = IM.getInstance(this).getPhotoFile(this.uid)
        val path = allocateNewFile.absolutePath
        PictureSelector.create(this@CustomChatActivity)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineFactory.createEngine())
                .selectionMode(PictureConfig.SINGLE)
                .compressSavePath(path)
                .isCompress(true)
                .compressFocusAlpha(false)
                .compressQuality(50)
                .synOrAsy(true)
                .forResult(188)
    }

    /**
     * Shows messages IM already holds for the conversation, sorted oldest first, or starts paging
     * when it holds none, then registers listeners and the top-of-list paging trigger.
     */
    private fun loadMessages() {
        val im = IM.getInstance(BaseApp.sApp)
        val config = im.getDispatcher().getConversation(uid)
        if (config != null) {
            val messages = im.getMessages(config)
            if (messages != null) {
                // sortWith orders the returned list in place by timestamp before the adapter
                // copies it.
                messages.sortWith(MessageTimeComparator<ImMessage>())
                adapter?.appendMessages(messages)
                scrollToBottom()
            } else {
                //load more
                loadMoreMessages()
            }
        }
        // Both registrations deliver to onMessage, so the user's own sent messages are appended
        // the same way as received ones.
        IM.getInstance(this).messageStore.addSendListener(uid,this)
        IM.getInstance(this).messageStore.addReceiveListener(uid,this)
        messageList!!.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Paging runs only when scrolling settles with position 0 as the first visible
                // item, so one fling to the top issues one request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layout = messageList!!.layoutManager as LinearLayoutManager
                    val firstVisibleItemPosition = layout.findFirstVisibleItemPosition()
                    if (firstVisibleItemPosition == 0) {
                        loadMoreMessages()
                    }
                }
            }
        })
    }

    /**
     * Turns each picked item into an image message and sends it; an item without a usable path
     * gives a toast and a tracking event instead.
     */
    private fun handlePickedMedia(data: Intent?) {
        val selectionList = PictureSelector.obtainMultipleResult(data)
        selectionList.forEach {
            val path = CommonUtils.getMediaPath(it)
            if (path.isNullOrEmpty()) {
                DeviceUtils.helper.showLongToast(BaseApp.sApp,R.string.cant_get_photo)
                SensorsTracker.getInstance().trackUploadPhotoFailed("CustomChat","path empty",CommonUtils.mediaToString(it))
            } else {
                CommonUtils.doNothing(path)
                val im = IM.getInstance(this)
                val uri = Uri.fromFile(File(path))
                // The message is built from a file Uri of the picked path plus the picker's
                // reported width and height.
                val message = im.createImageMessage(uri, it.width, it.height, false, uid)
                im.sendMessage(message)
            }
        }
    }

    /**
     * Input is trimmed first, so whitespace-only text is neither sent nor cleared from the field.
     */
    private fun sendTextMessage() {
        accountInfo ?: return
        var text = inputText!!.text.toString()
        text = text.trim()
        if (text.isNotEmpty()) {
            val im = IM.getInstance(this)
            val message = im.createTextMessage(text, false, uid)
            IM.getInstance(BaseApp.sApp).sendMessage(message)
            inputText!!.text = ""
        }
    }

    /**
     * Scrolls to the last adapter position; with an empty adapter the target is -1.
     */
    private fun scrollToBottom() {
        adapter?.let {
            messageList!!.scrollToPosition(it.itemCount - 1)
        }
    }

    /**
     * Casts both elements to ImMessage, so it only works on lists of ImMessage; orders ascending
     * by timestamp, oldest first.
     */
    private class MessageTimeComparator<T:Any> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o1 as ImMessage).timestamp,(o2 as ImMessage).timestamp)
        }
    }

    /**
     * addMessage drops anything that is not text or image, but the list still scrolls to the
     * bottom.
     */
    override fun onMessage(message: ImMessage) {
        if (!isAlive) {
            return
        }
        val adapter = adapter ?: return
        adapter.addMessage(message)
        scrollToBottom()
    }

    /**
     * Runs for the back button and for the no-account case, marking the conversation read,
     * unregistering and tracking the exit.
     */
    override fun finish() {
        super.finish()
        IM.getInstance(this).markConversationRead(uid)
        IM.getInstance(this).messageStore.removeListener(this)
        SensorsTracker.getInstance().trackExitVipCustomerService()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 188 is the request code passed to forResult in openImagePicker; other results go to the
        // base class.
        if (requestCode == 188 && resultCode == Activity.RESULT_OK) {
            handlePickedMedia(data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Also removes the listener here, covering destruction where finish was not called.
     */
    override fun onDestroy() {
        super.onDestroy()
        IM.getInstance(this).messageStore.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        scrollToBottom()
    }

    /**
     * Holds messages oldest first; all three add methods keep only text and image types, so
     * getItemViewType only sees those.
     */
    private inner class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val messages: MutableList<ImMessage> = mutableListOf()

        fun getMessage(position: Int): ImMessage {
            return messages[position]
        }

        fun addMessage(message: ImMessage) {
            val type = MessageTypes.getNormalType(message)
            if (MessageTypes.isTextMessage(type) || MessageTypes.isImageType(type)) {
                val position = messages.size
                messages.add(message)
                notifyItemInserted(position)
            }
        }

        /**
         * Adds after existing items with one range notification; empty input after filtering
         * notifies nothing.
         */
        fun appendMessages(newMessages: List<ImMessage>) {
            val list = newMessages.filter {
                val type = MessageTypes.getNormalType(it)
                (MessageTypes.isTextMessage(type) || MessageTypes.isImageType(type))
            }
            if (list.isNotEmpty()) {
                val position = messages.size
                messages.addAll(list)
                notifyItemRangeInserted(position, list.size)
            }
        }

        fun prependMessages(newMessages: List<ImMessage>) {
            val list = newMessages.filter {
                val type = MessageTypes.getNormalType(it)
                (MessageTypes.isTextMessage(type) || MessageTypes.isImageType(type))
            }
            if (list.isNotEmpty()) {
                // Pages are older than what is shown, so inserting at 0 keeps the list in time
                // order.
                messages.addAll(0,list)
                notifyItemRangeInserted(0, list.size)
            }
        }

        override fun getItemCount(): Int {
            return messages.size
        }

        /**
         * Sent text is 1, sent image 2, received text 3, received image 4; any other direction or
         * type throws.
         */
        override fun getItemViewType(position: Int): Int {
            val message = messages[position]
            val direction = message.direction
            val type = MessageTypes.getNormalType(message)
            return when {
                direction == Direct.SEND -> when {
                    MessageTypes.isTextMessage(type) -> 1
                    MessageTypes.isImageType(type) -> 2
                    else -> throw IllegalStateException("error state")
                }
                direction == Direct.RECEIVE -> when {
                    MessageTypes.isTextMessage(type) -> 3
                    MessageTypes.isImageType(type) -> 4
                    else -> throw IllegalStateException("error state")
                }
                else -> throw IllegalStateException("error state")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The previous message is passed so bind can decide whether the gap warrants a date
            // header.
            val previous = if (position > 0) messages[position-1] else null
            if (holder is MessageViewHolder) {
                holder.bind(messages[position],previous)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent!!.context)
            val view = when(viewType) {
                // Types 1 and 2 share the self layout, 3 and 4 the other-party layout; the holder
                // keeps viewType to tell text from image.
                1, 2 -> inflater.inflate(R.layout.list_item_custom_chat_self,parent,false)
                3, 4 -> inflater.inflate(R.layout.list_item_custom_chat_other,parent,false)
                else -> throw IllegalStateException("can't support type:$viewType")
            }
            return MessageViewHolder(viewType, view)
        }
    }

    /**
     * Since viewType is fixed when the holder is created, init sets text or image visibility and
     * the preview click listener once; bind fills content per message.
     */
    private inner class MessageViewHolder(private val viewType: Int, view: View) : RecyclerView.ViewHolder(view) {
        private val avatarView: ImageView = view.findViewById(R.id.icon)
        private val messageView: TextView = view.findViewById(R.id.message)
        private val imageView: ImageView = view.findViewById(R.id.image)
        /**
         * Preview Uri of the bound image message, read by the click listener to open the preview.
         */
        private var imageUri: Uri? = null
        private val dateView: TextView = view.findViewById(R.id.date)

        init {
            when(viewType) {
                2,4 -> {
                    messageView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    imageView.setOnClickListener {
                        val path = imageUri?.path
                        val scheme = imageUri?.scheme
                        // The preview opens only for a file Uri whose file exists; any other Uri
                        // shows a toast.
                        if ("file" == scheme && path != null && File(path).exists()) {
                            val selector = PictureSelector.create(this@CustomChatActivity)
                                .themeStyle(R.style.picture_default_style)
                                .imageEngine(ImageEngineFactory.createEngine())
                                .synOrAsy(true)
                            val media = LocalMedia().apply {
                                this.path = imageUri.toString()
                            }
                            selector.openExternalPreview(0, arrayOf(media).toList())
                        } else {
                            DeviceUtils.helper.showLongToast(BaseApp.sApp,R.string.cant_preview_image)
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(it)
                    }
                }
                1,3 -> {
                    messageView.visibility = View.VISIBLE
                    imageView.visibility = View.GONE
                }
            }
        }

        fun bind(message: ImMessage,previous: ImMessage?) {
            // With no previous message the base is 0, so the first item always shows its date; the
            // threshold is 600,000 ms, so a 540,000 ms gap hides the date and 660,000 ms shows it.
            val timestamp = message.timestamp
            // The date is shown only when more than ten minutes passed since the previous message
            if (timestamp - (previous?.timestamp ?: 0L) > 10 * 60 * 1000) {
                CommonUtils.showViews(dateView)
                dateView.text = RelativeTimeFormat.formatElapsedTimeClamped(BaseApp.sApp,timestamp)
            } else {
                CommonUtils.hideViews(dateView)
            }
            val type = MessageTypes.getNormalType(message)
            when {
                MessageTypes.isTextMessage(type) -> {
                    this.messageView.text = message.text
                }
                MessageTypes.isImageType(type) -> {
                    // Image types are cast to ImageMessage2; the bubble loads originalUri while a
                    // tap previews previewUri.
                    message as ImageMessage2
                    val originalUri = message.originalUri
                    imageUri = message.previewUri
                    Glide.with(imageView)
                            .load(originalUri)
                            .placeholder(R.drawable.picture_image_placeholder)
                            .into(imageView)
                }
                else -> throw IllegalStateException("can't support type: $type")
            }
            // Types 1 and 2 take the avatar from the signed-in account, 3 and 4 from accountInfo;
            // when neither gives an icon, avatarView is left as it is.
            var iconUri: String? = null
            when(this.viewType) {
                1,2 -> {
                    val info = AccountManager.getInstance().accountLiveData.value
                    if (null != info) {
                        iconUri = info.icon
                    }
                }
                3,4 -> {
                    val info = accountInfo
                    if (null != info) {
                        iconUri = info.icon
                    }
                }
            }
            if (null != iconUri) {
                Glide.with(avatarView)
                        .load(iconUri)
                        .into(avatarView)
            }
        }
    }
}

/*
 * Adapts Rong IM SDK `Message` objects to the app's `ImMessage` interface. The `Factory` companion
 * either wraps an existing SDK message by its content class or builds a new private-conversation
 * message from raw values or from an `EaseMessage`. Key/value data lives in two JSON layers: the
 * message's own `extra` (local) and the content's `extra` or `data` (content). Reads check local
 * first, then content. Writes go to content while `messageId` is 0 and to local extra afterwards.
 * Send status is kept in `statusData` and persisted under the "rong_im_sdk_status" key.
 */
package app.chat.message2

import android.net.Uri
import androidx.lifecycle.LiveData
import app.chat.message.EaseMessage
import app.im.api.AudioMessage
import app.im.api.ImMessage
import app.im.api.ImageMessage2
import app.im.api.MessageStatus
import com.lorrelix.fadfad.im.Channel
import com.lorrelix.fadfad.im.Direct
import com.lorrelix.fadfad.im.MsgType
import com.lorrelix.fadfad.im.rong.RongIM
import androidx.lifecycle.MutableLiveData
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.CommandMessage
import io.rong.message.HQVoiceMessage
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import org.json.JSONObject

/**
 * 融云消息基类
 */
abstract class RongMessage(
    message: Message
) : ImMessage {

    /**
     * Factory methods; every message they build is placed in a PRIVATE conversation whose target
     * id is the given numeric id as a string.
     */
    companion object Factory {

        /**
         * Picks the wrapper subclass by the runtime class of the content; any content other than
         * the four listed types gets `UnknownMessageWrapper`.
         */
        fun wrapMessage(message: Message): RongMessage {
            val content = message.content
            return when {
                content is TextMessage -> TextMessageWrapper(message)
                content is ImageMessage -> ImageMessageWrapper(message)
                content is HQVoiceMessage -> VoiceMessageWrapper(message)
                content is CommandMessage -> GenericMessageWrapper(message)
                else -> UnknownMessageWrapper(message)
            }
        }

        /**
         * The id is both the conversation target and, through `getId`, the value read back as an
         * `Int`.
         */
        fun obtainText(id: Int, text: String): RongMessage {
            val content = TextMessage.obtain(text)
            return TextMessageWrapper(
                Message.obtain(
                    id.toString(), Conversation.ConversationType.PRIVATE, content
                )
            )
        }

        /**
         * The same uri is passed as both uri arguments of `ImageMessage.obtain`.
         */
        fun obtainImage(id: Int, uri: Uri): RongMessage {
            val content = ImageMessage.obtain(uri, uri, true)
            return ImageMessageWrapper(
                Message.obtain(
                    id.toString(), Conversation.ConversationType.PRIVATE, content
                )
            )
        }

        fun obtainVoice(id: Int, uri: Uri, duration: Int): RongMessage {
            val content = HQVoiceMessage.obtain(uri, duration)
            return VoiceMessageWrapper(
                Message.obtain(
                    id.toString(), Conversation.ConversationType.PRIVATE, content
                )
            )
        }

        /**
         * The command text becomes the content's data, which the get and put methods also use as
         * their content JSON store.
         */
        fun obtainCommand(id: Int, text: String): RongMessage {
            val content = CommandMessage.obtain(text, null)
            return GenericMessageWrapper(
                Message.obtain(
                    id.toString(), Conversation.ConversationType.PRIVATE, content
                )
            )
        }

        /**
         * Rebuilds an SDK message from an app `EaseMessage` and returns null for any type other
         * than TEXT, IMAGE or VOICE. Afterwards it copies direction, sender, times and ext values
         * onto the SDK message.
         */
        fun wrap(msg: EaseMessage): RongMessage? {
            val wrapper = when (msg.msgType) {
                MsgType.TEXT -> {
                    TextMessageWrapper(
                        Message.obtain(
                            msg.id.toString(),
                            Conversation.ConversationType.PRIVATE,
                            TextMessage.obtain(msg.text)
                        )
                    )
                }

                MsgType.IMAGE -> {
                    // Smart-casts so that preview and original uris can be read; this throws
                    // `ClassCastException` if an IMAGE message is not an `ImageMessage2`.
                    msg as ImageMessage2
                    val previewUri = msg.previewUri
                    val originalUri = msg.originalUri
                    ImageMessageWrapper(
                        Message.obtain(
                            msg.id.toString(),
                            Conversation.ConversationType.PRIVATE,
                            ImageMessage.obtain(
                                previewUri, previewUri, true
                            ).apply {
                                // The preview uri fills the local, remote and thumbnail slots, so
                                // the SDK content only ever points at the preview.
                                setLocalUri(previewUri)
                                setRemoteUri(previewUri)
                                setThumUri(previewUri)
                            }
                        )
                    ).apply {
                        // The original uri is kept only as the "thumb_uri" string entry, flagged
                        // by "thumb_by_extra"; where it lands (content or local extra) follows the
                        // `messageId` rule in `putString`.
                        putString("thumb_uri", originalUri.toString())
                        putBoolean("thumb_by_extra", true)
                    }
                }

                MsgType.VOICE -> {
                    // Smart-cast to read the audio uri and duration; the same uri also serves as
                    // the file url and the local path.
                    msg as AudioMessage
                    val uri = msg.uri
                    val duration = msg.duration
                    VoiceMessageWrapper(
                        Message.obtain(
                            msg.id.toString(),
                            Conversation.ConversationType.PRIVATE,
                            HQVoiceMessage.obtain(
                                uri, duration
                            ).apply {
                                setFileUrl(uri)
                                localPath = uri
                            }
                        )
                    )
                }

                else -> null
            }
            // Runs only for the three supported types; the conversation type and target are set
            // again here, after construction.
            wrapper?.let {
                it.message.conversationType = Conversation.ConversationType.PRIVATE
                it.message.targetId = msg.id.toString()
                // SEND marks the logged-in user as sender with status SENT; RECEIVE marks the peer
                // id as sender. Any other direction leaves these fields untouched.
                if (msg.direction == Direct.SEND) {
                    it.message.messageDirection = Message.MessageDirection.SEND
                    it.message.senderUserId = RongIM.getLoginId().toString()
                    it.message.sentStatus = Message.SentStatus.SENT
                } else if (msg.direction == Direct.RECEIVE) {
                    it.message.messageDirection = Message.MessageDirection.RECEIVE
                    it.message.senderUserId = msg.id.toString()
                    it.message.receivedStatus = Message.ReceivedStatus(4294967295L.toInt())
                }
                // The read time is the wrap time, while the sent and received times both take the
                // app message's timestamp.
                it.message.readTime = System.currentTimeMillis()
                it.message.sentTime = msg.timestamp
                it.message.receivedTime = msg.timestamp
                // Only Boolean, Int, Long and String ext values are copied; values of any other
                // type are skipped without error.
                val map = msg.message2.ext()
                map.forEach { entry ->
                    when (val value = entry.value) {
                        is Boolean -> it.putBoolean(entry.key, value)
                        is Int -> it.putInt(entry.key, value)
                        is Long -> it.putLong(entry.key, value)
                        is String -> it.putString(entry.key, value)
                    }
                }
            }
            return wrapper
        }

    }

    /**
     * Holds the latest status computed by `refreshStatus`; `getStatus` hands it out to observers.
     */
    val statusData = MutableLiveData<MessageStatus>()

    /**
     * Parsed content JSON (the content's `extra`, or `data` for commands). It is parsed lazily on
     * first use and then reused, and every content-side put writes it back as a string.
     */
    private var contentJson: JSONObject? = null

    /**
     * Parsed `message.extra`, cached the same way; every local-side put re-serialises it into
     * `message.extra`.
     */
    private var localJson: JSONObject? = null

    /**
     * Set only by `markPending`; read by the `message` setter.
     */
    private var pending: Boolean = false

    /**
     * Replacing the SDK message calls `RongIM.deleteMessage` with this wrapper, but only when all
     * three hold: direction is SEND, the new message's id is non-zero, and `markPending` was
     * called. The cached JSON objects are not reset here.
     */
    var message: Message = message
        set(value) {
            field = value
            if (direction == Direct.SEND && value.messageId != 0 && pending) {
                RongIM.deleteMessage(this@RongMessage)
            }
        }

    /**
     * Enables expansion on the SDK message; `refreshStatus` reads the stored status from the
     * expansion map first.
     */
    init {
        message.setCanIncludeExpansion(true)
    }

    /**
     * Parses `targetId` as an `Int`, so a non-numeric target throws `NumberFormatException`.
     */
    override fun getId(): Int = message.targetId.toInt()

    /**
     * Only valid for sent messages. It reloads the stored status before returning the LiveData.
     */
    override fun getStatus(): LiveData<MessageStatus> {
        if (direction == Direct.RECEIVE) {
            throw IllegalStateException("receive can't get send status")
        }
        refreshStatus(null)
        // Any status other than Read registers this wrapper with `RongIM.addReadStatusCache`.
        if (statusData.value != MessageStatus.Read.INSTANCE) {
            RongIM.addReadStatusCache(this)
        }
        return statusData
    }

    /**
     * With a status given, it publishes that status and may persist it. With null, it rebuilds the
     * status from storage.
     */
    fun refreshStatus(status: MessageStatus?) {
        val value = when {
            status != null -> {
                // A Progress status is persisted only when its progress is 0. For example,
                // progress 50 updates `statusData` but leaves the stored id as it was, while Sent
                // or Failed is always stored via `putInt`.
                val rep = if (status is MessageStatus.Progress) {
                    status.progress == 0
                } else true
                if (rep) {
                    putInt("rong_im_sdk_status", status.id)
                }
                status
            }

            else -> message.expansion?.get("rong_im_sdk_status")?.toIntOrNull()?.let {
                // An integer in the expansion map wins and is used as is, even if it is a Progress
                // id. Otherwise the stored int is used, defaulting to Sent's id, and only in this
                // fallback is a stored Progress turned into Failed.
                MessageStatus.FACTORY.fromId(it)
            } ?: MessageStatus.FACTORY.fromId(
                getInt(
                    "rong_im_sdk_status", MessageStatus.Sent.INSTANCE.id
                )
            ).let {
                // a stored in-progress state is stale, so it counts as failed
                if (it is MessageStatus.Progress) {
                    MessageStatus.Failed.INSTANCE
                } else it
            }
        }
        // Assigning `value` requires the main thread, as LiveData setValue does.
        statusData.value = value
    }

    /**
     * Mirrors the class checks in `wrapMessage`, so each wrapper reports the type it was chosen
     * for.
     */
    override fun getMsgType(): MsgType {
        val content = message.content
        return when {
            content is TextMessage -> MsgType.TEXT
            content is ImageMessage -> MsgType.IMAGE
            content is HQVoiceMessage -> MsgType.VOICE
            content is CommandMessage -> MsgType.COMMAND
            else -> MsgType.UNKNOWN
        }
    }

    override fun getChannel(): Channel {
        return Channel.RONG
    }

    /**
     * Any SDK direction other than SEND or RECEIVE is reported as SEND.
     */
    override fun getDirection(): Direct {
        val direction = message.messageDirection
        return when {
            direction == Message.MessageDirection.SEND -> Direct.SEND
            direction == Message.MessageDirection.RECEIVE -> Direct.RECEIVE
            else -> Direct.SEND
        }
    }

    /**
     * Returns "0" while the SDK has not assigned a message id.
     */
    override fun getUuid(): String = message.messageId.toString()

    /**
     * When `sentTime` is 0, the current time is written into the message. Later calls then return
     * that same value rather than a new clock reading.
     */
    override fun getTimestamp(): Long {
        var time = message.sentTime
        if (time == 0L) {
            time = System.currentTimeMillis()
            message.sentTime = time
        }
        return time
    }

    /**
     * Lookup order is local `extra` first, then content JSON, then `defaultValue`. Text that does
     * not parse as JSON is treated as an empty object.
     */
    override fun getString(key: String, defaultValue: String?): String? {
        if (localJson == null) {
            localJson = try {
                JSONObject(message.extra)
            } catch (e: Exception) {
                JSONObject()
            }
        }
        // `getString` on the JSON object may convert a non-string value to text; a JSON null entry
        // behaves as whatever `org.json` yields for it.
        return if (localJson!!.has(key)) {
            localJson!!.getString(key)
        } else {
            val content = message.content
            if (contentJson == null) {
                // Content of any class other than these four throws `IllegalStateException`, but
                // only when the key is not already in local extra and no content JSON has been
                // cached yet.
                val data = when (content) {
                    is CommandMessage -> content.data
                    is TextMessage -> content.extra
                    is ImageMessage -> content.extra
                    is HQVoiceMessage -> content.extra
                    else -> throw IllegalStateException()
                }
                contentJson = try {
                    JSONObject(data)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            if (contentJson!!.has(key)) {
                contentJson!!.getString(key)
            } else {
                defaultValue
            }
        }
    }

    /**
     * Same two-layer lookup as `getString`. A present key whose value cannot be read as an int
     * makes `org.json` throw `JSONException`.
     */
    override fun getInt(key: String, defaultValue: Int): Int {
        if (localJson == null) {
            localJson = try {
                JSONObject(message.extra)
            } catch (e: Exception) {
                JSONObject()
            }
        }
        return if (localJson!!.has(key)) {
            localJson!!.getInt(key)
        } else {
            val content = message.content
            if (contentJson == null) {
                val data = when (content) {
                    is CommandMessage -> content.data
                    is TextMessage -> content.extra
                    is ImageMessage -> content.extra
                    is HQVoiceMessage -> content.extra
                    else -> throw IllegalStateException()
                }
                contentJson = try {
                    JSONObject(data)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            if (contentJson!!.has(key)) {
                contentJson!!.getInt(key)
            } else {
                defaultValue
            }
        }
    }

    /**
     * Same lookup again; the `org.json` boolean rules decide how a string value such as "true" is
     * read.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        if (localJson == null) {
            localJson = try {
                JSONObject(message.extra)
            } catch (e: Exception) {
                JSONObject()
            }
        }
        return if (localJson!!.has(key)) {
            localJson!!.getBoolean(key)
        } else {
            val content = message.content
            if (contentJson == null) {
                val data = when (content) {
                    is CommandMessage -> content.data
                    is TextMessage -> content.extra
                    is ImageMessage -> content.extra
                    is HQVoiceMessage -> content.extra
                    else -> throw IllegalStateException()
                }
                contentJson = try {
                    JSONObject(data)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            if (contentJson!!.has(key)) {
                contentJson!!.getBoolean(key)
            } else {
                defaultValue
            }
        }
    }

    /**
     * Messages with `messageId` 0 store the key in the content's JSON. Messages with any other id
     * store it in `message.extra` and sync it to the SDK only when the id is positive.
     */
    override fun putString(key: String, value: String?) {
        if (message.messageId == 0) {
            val content = message.content
            if (contentJson == null) {
                val data = when (content) {
                    is CommandMessage -> content.data
                    is TextMessage -> content.extra
                    is ImageMessage -> content.extra
                    is HQVoiceMessage -> content.extra
                    else -> throw IllegalStateException()
                }
                contentJson = try {
                    JSONObject(data)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            // `put` with a null value removes the key from an `org.json` `JSONObject`.
            contentJson!!.put(key, value)
            // Writes the whole JSON back into the field it was read from; unknown content already
            // threw above, so no branch is left out.
            when (content) {
                is CommandMessage -> content.data = contentJson!!.toString()
                is TextMessage -> content.extra = contentJson!!.toString()
                is ImageMessage -> content.extra = contentJson!!.toString()
                is HQVoiceMessage -> content.extra = contentJson!!.toString()
            }
        } else {
            // Local writes build on the cached parse of `message.extra`, so each call adds one key
            // and keeps earlier ones.
            if (localJson == null) {
                localJson = try {
                    JSONObject(message.extra)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            localJson!!.put(key, value)
            val json = localJson!!.toString()
            message.extra = json
            // A negative id updates only the in-memory extra. A positive id also asks the SDK to
            // persist it, with `UploadExtraCallback` receiving the result.
            if (message.messageId > 0) {
                RongIMClient.getInstance()
                    .setMessageExtra(message.messageId, json, UploadExtraCallback())
            }
        }
    }

    /**
     * Same routing as `putString`; `refreshStatus` persists status ids through this method.
     */
    override fun putInt(key: String, value: Int) {
        if (message.messageId == 0) {
            val content = message.content
            if (contentJson == null) {
                val data = when (content) {
                    is CommandMessage -> content.data
                    is TextMessage -> content.extra
                    is ImageMessage -> content.extra
                    is HQVoiceMessage -> content.extra
                    else -> throw IllegalStateException()
                }
                contentJson = try {
                    JSONObject(data)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            contentJson!!.put(key, value)
            when (content) {
                is CommandMessage -> content.data = contentJson!!.toString()
                is TextMessage -> content.extra = contentJson!!.toString()
                is ImageMessage -> content.extra = contentJson!!.toString()
                is HQVoiceMessage -> content.extra = contentJson!!.toString()
            }
        } else {
            if (localJson == null) {
                localJson = try {
                    JSONObject(message.extra)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            localJson!!.put(key, value)
            val json = localJson!!.toString()
            message.extra = json
            if (message.messageId > 0) {
                RongIMClient.getInstance()
                    .setMessageExtra(message.messageId, json, UploadExtraCallback())
            }
        }
    }

    /**
     * Same routing as `putString`, used by `wrap` for the "thumb_by_extra" flag and boolean ext
     * values.
     */
    override fun putBoolean(key: String, value: Boolean) {
        if (message.messageId == 0) {
            val content = message.content
            if (contentJson == null) {
                val data = when (content) {
                    is CommandMessage -> content.data
                    is TextMessage -> content.extra
                    is ImageMessage -> content.extra
                    is HQVoiceMessage -> content.extra
                    else -> throw IllegalStateException()
                }
                contentJson = try {
                    JSONObject(data)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            contentJson!!.put(key, value)
            when (content) {
                is CommandMessage -> content.data = contentJson!!.toString()
                is TextMessage -> content.extra = contentJson!!.toString()
                is ImageMessage -> content.extra = contentJson!!.toString()
                is HQVoiceMessage -> content.extra = contentJson!!.toString()
            }
        } else {
            if (localJson == null) {
                localJson = try {
                    JSONObject(message.extra)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            localJson!!.put(key, value)
            val json = localJson!!.toString()
            message.extra = json
            if (message.messageId > 0) {
                RongIMClient.getInstance()
                    .setMessageExtra(message.messageId, json, UploadExtraCallback())
            }
        }
    }

    /**
     * Produces text such as "Rong-SEND-42-TEXT-0" plus a newline. `getId` inside it throws for a
     * non-numeric target.
     */
    override fun toString(): String {
        return "" +
                "Rong" + "-${direction}-${id}-${msgType}-${uuid}" + "\n"
    }


    /**
     * Same routing as `putString` for long values. Unlike the other puts it is declared `open`
     * here rather than overriding an interface method.
     */
    open fun putLong(key: String, value: Long) {
        if (message.messageId == 0) {
            val content = message.content
            if (contentJson == null) {
                val data = when (content) {
                    is CommandMessage -> content.data
                    is TextMessage -> content.extra
                    is ImageMessage -> content.extra
                    is HQVoiceMessage -> content.extra
                    else -> throw IllegalStateException()
                }
                contentJson = try {
                    JSONObject(data)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            contentJson!!.put(key, value)
            when (content) {
                is CommandMessage -> content.data = contentJson!!.toString()
                is TextMessage -> content.extra = contentJson!!.toString()
                is ImageMessage -> content.extra = contentJson!!.toString()
                is HQVoiceMessage -> content.extra = contentJson!!.toString()
            }
        } else {
            if (localJson == null) {
                localJson = try {
                    JSONObject(message.extra)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            localJson!!.put(key, value)
            val json = localJson!!.toString()
            message.extra = json
            if (message.messageId > 0) {
                RongIMClient.getInstance()
                    .setMessageExtra(message.messageId, json, UploadExtraCallback())
            }
        }
    }

    /**
     * Arms the deletion check in the `message` setter; nothing in the code shown here clears the
     * flag again.
     */
    fun markPending() {
        pending = true
    }

}

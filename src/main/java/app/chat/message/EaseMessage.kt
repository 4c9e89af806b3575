/*
 * Adapts Hyphenate EMMessage objects to the app's ImMessage interface and converts Rong messages
 * into EMMessages. Attribute writes set the value on the message and then pass the message to
 * EaseIM.updateMessage. Send status is exposed as LiveData. refreshStatus recomputes it from the
 * ack, delivery and send state, and getStatus also registers with EaseIM for read-state changes
 * until the message reads as Read. The Factory companion builds outgoing messages with chat type
 * Chat, picks the wrapper subclass for an existing message, and copies JSON extras into
 * attributes. A text message with the boolean attribute ease_im_sdk_command set to true is treated
 * as a command everywhere.
 */
package app.chat.message

import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.message2.ImageMessageWrapper
import app.chat.message2.RongMessage
import app.chat.message2.VoiceMessageWrapper
import app.im.api.ImMessage
import app.im.api.MessageStatus
import com.hyphenate.chat.EMImageMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMMessageBody
import com.hyphenate.chat.EMTextMessageBody
import com.hyphenate.chat.EMVoiceMessageBody
import com.lorrelix.fadfad.im.Channel
import com.lorrelix.fadfad.im.Direct
import com.lorrelix.fadfad.im.MsgType
import com.lorrelix.fadfad.im.ease.EaseIM
import io.rong.message.HQVoiceMessage
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import java.util.UUID
import org.json.JSONObject

abstract class EaseMessage(val message: EMMessage) : ImMessage {

    /**
     * Returns the same object as message; EaseCommandMessage reads its body through this name.
     */
    val message2: EMMessage
        get() = message

    /**
     * userName must be a decimal integer string, such as "42"; otherwise toInt throws
     * NumberFormatException, which also affects toString.
     */
    override fun getId(): Int = message.userName.toInt()

    override fun getChannel(): Channel = Channel.EASE

    /**
     * Only RECEIVE maps to Direct.RECEIVE; any other value falls through to SEND.
     */
    override fun getDirection(): Direct = when (message.direct()) {
            EMMessage.Direct.RECEIVE -> Direct.RECEIVE
            EMMessage.Direct.SEND -> Direct.SEND
            else -> Direct.SEND
        }

    override fun getUuid(): String = message.msgId

    override fun getBoolean(key: String, default: Boolean): Boolean {
        return message.getBooleanAttribute(key, default)
    }

    override fun getInt(key: String, default: Int): Int {
        return message.getIntAttribute(key, default)
    }

    override fun getString(key: String, default: String?): String? {
        return message.getStringAttribute(key, default)
    }

    /**
     * Each put sets one attribute and then calls EaseIM.updateMessage, so writing three keys makes
     * three update calls.
     */
    override fun putInt(key: String, value: Int) {
        message.setAttribute(key, value)
        EaseIM.updateMessage(message)
    }

    override fun putString(key: String, value: String?) {
        message.setAttribute(key, value)
        EaseIM.updateMessage(message)
    }

    override fun putBoolean(key: String, value: Boolean) {
        message.setAttribute(key, value)
        EaseIM.updateMessage(message)
    }

    /**
     * Holds the last status that refreshStatus computed. It stays empty until refreshStatus finds
     * a matching state, and because it is assigned through value it must be updated on the main
     * thread.
     */
    val liveState = MutableLiveData<MessageStatus>()

    override fun getStatus(): LiveData<MessageStatus> {
        // Only sent messages have a send status, so calling this on a received message throws.
        if (direction == Direct.RECEIVE) {
            throw IllegalStateException("Receive msg can't get send status")
        }
        // Refreshes first so the returned LiveData already holds the current state and the Read
        // check below sees it.
        refreshStatus()
        // Read is the first case refreshStatus checks, so once a message is Read no further
        // listening is needed.
        if (liveState.value != MessageStatus.Read.INSTANCE) {
            EaseIM.listenReadStateChange(this)
        }
        return liveState
    }

    fun refreshStatus() {
        val newValue = when {
            // The order of the cases decides the result: a message that is both acked and
            // delivered reports Read, and a delivered message reports Pending regardless of its
            // send status. The send status is only consulted when neither flag is set.
            message.isAcked -> MessageStatus.Read.INSTANCE
            message.isDelivered -> MessageStatus.Pending.INSTANCE
            message.status() == EMMessage.Status.INPROGRESS -> MessageStatus.Progress(message.progress())
            message.status() == EMMessage.Status.SUCCESS -> MessageStatus.Sent.INSTANCE
            message.status() == EMMessage.Status.FAIL -> MessageStatus.Failed.INSTANCE
            else -> return
        }
        liveState.value = newValue
    }

    override fun toString(): String {
        // Produces, for example, "EaseIm-SEND-42-TEXT-<msgId>" for a sent text to user 42.
        return "EaseIm-$direction-$id-${getMsgType()}-$uuid"
    }

    override fun getTimestamp(): Long {
        return message.msgTime
    }

    override fun getMsgType(): MsgType {
        return when (message.type) {
            EMMessage.Type.IMAGE -> MsgType.IMAGE
            // A TXT message becomes COMMAND only when the flag is true, which matches the choice
            // that wrap makes.
            EMMessage.Type.TXT -> if (message.getBooleanAttribute("ease_im_sdk_command", false)) {
                MsgType.COMMAND
            } else {
                MsgType.TEXT
            }
            EMMessage.Type.VOICE -> MsgType.VOICE
            else -> MsgType.UNKNOWN
        }
    }

    companion object Factory {
        /**
         * Builds an EMMessage only for image, voice and text Rong messages and returns null for
         * any other type. The Rong content must be ImageMessage, HQVoiceMessage or TextMessage to
         * match the type, and image or voice messages must be ImageMessageWrapper or
         * VoiceMessageWrapper; otherwise the casts throw ClassCastException.
         */
        fun convert(message: RongMessage): EMMessage? {
            val message1: EMMessage
            val body: EMMessageBody
            val extra: String?
            when (message.getMsgType()) {
                MsgType.IMAGE -> {
                    val img = message.message.content as ImageMessage
                    extra = img.extra
                    val message2 = message as ImageMessageWrapper
                    val preview = message2.previewUri
                    val origin = message2.originalUri
                    // A received image gets an empty local Uri with the original as its remote
                    // URL, while a sent image uses the original as its local file. In both cases
                    // the preview becomes the thumbnail URL.
                    if (message.direction == Direct.RECEIVE) {
                        message1 = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE)
                        body = EMImageMessageBody(Uri.EMPTY).apply {
                            setRemoteUrl(origin.toString())
                        }
                    } else {
                        message1 = EMMessage.createSendMessage(EMMessage.Type.IMAGE)
                        body = EMImageMessageBody(origin)
                    }
                    (body as EMImageMessageBody).setThumbnailUrl(preview.toString())
                }
                MsgType.VOICE -> {
                    val voice = message.message.content as HQVoiceMessage
                    extra = voice.extra
                    val message2 = message as VoiceMessageWrapper
                    val uri = message2.uri
                    val duration = message2.duration
                    // Voice follows the same split as images; the duration is passed through
                    // unchanged.
                    if (message.direction == Direct.RECEIVE) {
                        message1 = EMMessage.createReceiveMessage(EMMessage.Type.VOICE)
                        body = EMVoiceMessageBody(Uri.EMPTY, duration).apply {
                            setRemoteUrl(uri.toString())
                        }
                    } else {
                        message1 = EMMessage.createSendMessage(EMMessage.Type.VOICE)
                        body = EMVoiceMessageBody(uri, duration)
                    }
                }
                MsgType.TEXT -> {
                    val text = message.message.content as TextMessage
                    extra = text.extra
                    val text1 = message.getText()
                    // Both branches build the same body; only the send or receive factory differs.
                    if (message.direction == Direct.RECEIVE) {
                        message1 = EMMessage.createReceiveMessage(EMMessage.Type.TXT)
                        body = EMTextMessageBody(text1)
                    } else {
                        message1 = EMMessage.createSendMessage(EMMessage.Type.TXT)
                        body = EMTextMessageBody(text1)
                    }
                }
                else -> return null
            }
            message1.addBody(body)
            message1.chatType = EMMessage.ChatType.Chat
            // A new random id is generated on every call, so converting the same Rong message
            // twice gives two different msgIds.
            message1.msgId = UUID.randomUUID().toString()
            // Marked SUCCESS so that, unless it is acked or delivered, refreshStatus reports it as
            // Sent.
            message1.setStatus(EMMessage.Status.SUCCESS)
            // A sent message takes the Rong send time and addresses the peer id as its recipient.
            // A received message takes the receive time and uses the peer id as its sender.
            if (message.direction == Direct.SEND) {
                message1.msgTime = message.message.sentTime
                message1.to = message.id.toString()
            } else if (message.direction == Direct.RECEIVE) {
                message1.msgTime = message.message.receivedTime
                message1.from = message.id.toString()
            }
            // The content-level extra is applied first and the message-level extra second, so for
            // a key present in both, the later setAttribute call carries the message-level value.
            applyExtra(message1, extra)
            applyExtra(message1, message.message.extra)
            // Logs the converted message only when EaseIM.isDebug is set.
            if (EaseIM.isDebug) {
                Log.d("EaseIM", "convert get $message1")
            }
            return message1
        }

        /**
         * Sets the command flag so that getMsgType and wrap classify the message as COMMAND. The
         * id, as a decimal string, is the recipient.
         */
        fun createTextCommand(id: Int, content: String): EaseMessage {
            return EMMessage.createTxtSendMessage(content, id.toString()).apply {
                chatType = EMMessage.ChatType.Chat
                setAttribute("ease_im_sdk_command", true)
            }.let {
                EaseCommandMessage(it)
            }
        }

        /**
         * The id, as a decimal string, is the recipient; the same applies to createText and
         * createVoice.
         */
        fun createImage(id: Int, uri: Uri): EaseMessage {
            return EMMessage.createImageSendMessage(uri, true, id.toString())
                    .apply { chatType = EMMessage.ChatType.Chat }
                    .let { ImageMessage2(it) }
        }

        fun createText(id: Int, content: String): EaseMessage {
            return EMMessage.createTxtSendMessage(content, id.toString())
                    .apply { chatType = EMMessage.ChatType.Chat }
                    .let { TextMessage2(it) }
        }

        fun createVoice(id: Int, uri: Uri, duration: Int): EaseMessage {
            return EMMessage.createVoiceSendMessage(uri, duration, id.toString())
                    .apply { chatType = EMMessage.ChatType.Chat }
                    .let { VoiceMessage(it) }
        }

        // Copies the JSON extra's typed values onto the message as attributes; malformed JSON is ignored.
        fun applyExtra(message: EMMessage, extra: String?) {
            if (extra != null) {
                try {
                    val obj = JSONObject(extra)
                    obj.keys().forEach {
                        // Only Int, String, Long and Boolean values are copied. For example,
                        // {"a":1,"b":"x","c":1.5,"d":{}} sets a and b and skips c and d.
                        when (val value = obj[it]) {
                            is Int -> message.setAttribute(it, value)
                            is String -> message.setAttribute(it, value)
                            is Long -> message.setAttribute(it, value)
                            is Boolean -> message.setAttribute(it, value)
                            else -> {
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Chooses the wrapper by message type using the same command-flag rule as getMsgType. Any
         * type other than TXT, IMAGE or VOICE is wrapped as UnknownMessage.
         */
        fun wrap(message: EMMessage): EaseMessage {
            return when (message.type) {
                EMMessage.Type.TXT -> {
                    if (message.getBooleanAttribute("ease_im_sdk_command", false)) {
                        EaseCommandMessage(message)
                    } else {
                        TextMessage2(message)
                    }
                }
                EMMessage.Type.IMAGE -> {
                    ImageMessage2(message)
                }
                EMMessage.Type.VOICE -> {
                    VoiceMessage(message)
                }
                else -> {
                    UnknownMessage(message)
                }
            }
        }
    }

}

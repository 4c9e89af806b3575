/*
 * Wraps a command text message and returns its text body, or an empty string when that text is
 * null.
 */
package app.chat.message

import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody

class EaseCommandMessage(message: EMMessage) : EaseMessage(message), app.im.api.TextMessage2 {

    override fun getText(): String {
        return (message2.body as EMTextMessageBody).message ?: ""
    }

}

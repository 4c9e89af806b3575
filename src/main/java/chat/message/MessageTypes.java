/*
 * Classifies chat messages by a signed type value and decides how each one is labelled and whether
 * it is shown. getNormalType derives that value, and the many isTypeN predicates compare its
 * absolute value, so one predicate covers both directions. The display decision runs
 * needsAttention, then isDisplayable, then the flag, filter and staleness checks. Along the way it
 * may delete a flagged message through IM and read the call state from PhoneCallManager.
 * getDisplayText maps the same value to a list preview string.
 */
package chat.message;

import android.content.Context;
import android.text.TextUtils;

import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.fadfad.im.MsgType;
import com.lorrelix.social.xjfad.Constants;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;

import app.device.Clock;
import app.im.api.ImMessage;
import app.im.api.TextMessage2;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 消息类型语义判定 utility,全部为无状态的 static 方法。
 * <p>类型值由 {@link #getNormalType} 计算:收到的消息为正,发出的消息为负。
 */
public class MessageTypes {

    // ----- Predicate 谓词(纯判,无 IO) -----
    /** type 28。 */
    public static boolean isType28(int normalType) {
        // Predicates take the signed value from getNormalType and compare its absolute value, so
        // sent and received messages of one kind both match.
        return Math.abs(normalType) == 28;
    }

    /** 文本消息(201)。 */
    public static boolean isTextMessage(int normalType) {
        return Math.abs(normalType) == 201;
    }

    /** type 30。 */
    public static boolean isType30(int normalType) {
        return Math.abs(normalType) == 30;
    }

    /** 201 / 29 / 202 / 30 / 13 / 31 / 33 / 21 类型。 */
    public static boolean isMediaType(int normalType) {
        // Unlike isSupportedType, this set includes call type 21 and leaves out 23, 22, 19, 100,
        // 27, 28 and 1001.
        return isTextMessage(normalType)
                || isType29(normalType)
                || isImageType(normalType)
                || isType30(normalType)
                || isType13(normalType)
                || isType31(normalType)
                || isType33(normalType)
                || isCallType(normalType);
    }

    /** type 31。 */
    public static boolean isType31(int normalType) {
        return Math.abs(normalType) == 31;
    }

    /** type 23。 */
    public static boolean isType23(int normalType) {
        return Math.abs(normalType) == 23;
    }

    /** 同 needsAttention。 */
    public static boolean isShownInList(ImMessage msg) {
        // Delegates entirely, so calling it has the same side effect as isDisplayable: flagged
        // messages are deleted.
        return needsAttention(msg);
    }

    /** type 27。 */
    public static boolean isType27(int normalType) {
        return Math.abs(normalType) == 27;
    }

    /** type 20。 */
    public static boolean isType20(int normalType) {
        return Math.abs(normalType) == 20;
    }

    /** type 22。 */
    public static boolean isType22(int normalType) {
        return Math.abs(normalType) == 22;
    }

    /** emoji 图片 URL:13 / 31 类型且 message 含 game_name 时拼 URL,否则空。 */
    public static String getEmojiUrl(ImMessage msg) {
        // A 13 or 31 message without game_name returns an empty string, as every other type does.
        if (isType13(getNormalType(msg)) || isType31(getNormalType(msg))) {
            String emoji = msg.getString("game_name", "");
            if (!TextUtils.isEmpty(emoji)) {
                // The base comes from the app.media.url system property when it is set, otherwise
                // from the default given here, and the path ends in /emoji/<game_name>.gif.
                return System.getProperty("app.media.url", "http://media.example") + "/emoji/" + emoji + ".gif";
            }
        }
        return "";
    }

    /**
     * 带方向的类型值:收到为正,发出为负。优先取 type 属性;
     * 其次 link + link_title 都有时为 100;再按 MsgType 取 TEXT=201 / IMAGE=202;否则 Integer.MAX_VALUE。
     */
    public static int getNormalType(@NotNull ImMessage msg) {
        int sign;
        // Any direction other than RECEIVE, including SEND, gets the negative sign.
        if (msg.getDirection() == Direct.RECEIVE) {
            sign = 1;
        } else {
            sign = -1;
        }
        // A non-zero type attribute wins over link and MsgType. A received type 33 gives 33, and a
        // sent one gives -33.
        int type = msg.getInt("type", 0);
        if (type != 0) {
            return sign * type;
        }
        String link = msg.getString("link", null);
        String linkTitle = msg.getString("link_title", null);
        // Both link and link_title must be non-empty. A link without a title falls through to the
        // MsgType check.
        if (!TextUtils.isEmpty(link) && !TextUtils.isEmpty(linkTitle)) {
            return sign * 100;
        }
        MsgType msgType = msg.getMsgType();
        if (msgType == MsgType.TEXT) {
            return sign * 201;
        }
        if (msgType == MsgType.IMAGE) {
            return sign * 202;
        }
        // The fallback carries no sign, so every predicate here treats it as positive and larger
        // than 1002.
        return Integer.MAX_VALUE;
    }

    /** type 1002。 */
    public static boolean isType1002(int normalType) {
        return Math.abs(normalType) == 1002;
    }

    /** 按类型返回消息的展示文本。 */
    public static String getDisplayText(Context context, ImMessage msg) {
        if (msg == null) return "";
        int normalType = getNormalType(msg);
        // The checks run in order and the first match wins; types 29 and 201 both show the message
        // text.
        if (isTextMessage(normalType) || isType29(normalType)) {
            return msg.getText();
        }
        if (isImageType(normalType) || isType30(normalType)) {
            // Some strings come from the passed context and others from BaseApp.instance.
            return context.getString(R.string.chat_pic);
        }
        if (isType13(normalType) || isType31(normalType)) {
            return context.getString(R.string.m_chat_list_emoji);
        }
        if (isType33(normalType)) {
            return context.getString(R.string.chat_list_gift);
        }
        if (isLinkMessage(normalType)) {
            return context.getString(R.string.multi_emotion_text);
        }
        if (isType19(normalType)) {
            return BaseApp.instance.getString(R.string.waiting_invitation);
        }
        if (isCallType(normalType)) {
            return context.getString(R.string.m_sth_audio_vedio_chat);
        }
        if (isType22(normalType)) {
            // The direction picks the text: a sent 22 shows m_the_other_login, a received one
            // shows your_account_has_been_expired.
            int resId = isSent(normalType) ? R.string.m_the_other_login : R.string.your_account_has_been_expired;
            return BaseApp.instance.getString(resId);
        }
        if (isType23(normalType)) {
            return BaseApp.instance.getString(R.string.chat_list_first_validate);
        }
        if (isType27(normalType)) {
            return msg.getString("url_title", "");
        }
        if (isType28(normalType)) {
            return BaseApp.instance.getString(R.string.chat_list_call_invited);
        }
        if (isType1001(normalType)) {
            return BaseApp.instance.getString(R.string.m_recall_a_call_tips);
        }
        // Only reached after every known type has failed, so a received message with an unlisted
        // type above 1002 gets the generic new-message text; otherwise the result is empty.
        if (isInboundExtended(msg)) {
            return BaseApp.instance.getString(R.string.chat_list_new_message);
        }
        return "";
    }

    /** type 1001。 */
    public static boolean isType1001(int normalType) {
        return Math.abs(normalType) == 1001;
    }

    /** 可展示的消息,或 21 类型的消息。 */
    public static boolean needsAttention(@NotNull ImMessage msg) {
        int normalType = getNormalType(msg);
        // The call-type test comes after isDisplayable, so a type 21 message counts even when the
        // call-state filter hid it. The flag deletion still runs first.
        return isDisplayable(msg) || isCallType(normalType);
    }

    /** 未带删除标记、未被过滤,且为入站扩展类型或受支持类型时可展示。 */
    public static boolean isDisplayable(@NotNull ImMessage msg) {
        int normalType = getNormalType(msg);
        // 带删除标记的消息
        if (deleteIfFlagged(msg)) return false;
        // 被过滤的消息
        if (isVisible(msg)) return false;
        return isInboundExtended(msg)
                || isSupportedType(normalType);
    }

    /** 201 / 29 / 202 / 30 / 33 / 23 / 22 / 13 / 31 / 19 / 100 / 27 / 28 / 1001 类型。 */
    public static boolean isSupportedType(int normalType) {
        return isTextMessage(normalType)
                || isType29(normalType)
                || isImageType(normalType)
                || isType30(normalType)
                || isType33(normalType)
                || isType23(normalType)
                || isType22(normalType)
                || isType13(normalType)
                || isType31(normalType)
                || isType19(normalType)
                || isLinkMessage(normalType)
                || isType27(normalType)
                || isType28(normalType)
                || isType1001(normalType);
    }

    /** TextMessage2 实例,或 1000 / 20 / 32 / 1002 类型的消息。 */
    public static boolean isSystemMessage(@NotNull ImMessage msg) {
        int normalType = getNormalType(msg);
        // A TextMessage2 instance counts as a system message whatever its type value.
        return (msg instanceof TextMessage2)
                || isType1000(normalType)
                || isType20(normalType)
                || isType32(normalType)
                || isType1002(normalType);
    }

    /** type 1000。 */
    public static boolean isType1000(int normalType) {
        return Math.abs(normalType) == 1000;
    }

    /** type 32。 */
    public static boolean isType32(int normalType) {
        return Math.abs(normalType) == 32;
    }

    /**
     * 删除标记: 按方向读取 send_delete_message_flag / receive_delete_message_flag,
     * 为 true 时从 IM 删除该消息,并返回 true 使调用方不展示。
     */
    public static boolean deleteIfFlagged(ImMessage msg) {
        // Each direction has its own flag key, and a message with any other direction is never
        // deleted here.
        Direct direct = msg.getDirection();
        boolean flag = false;
        if (direct == Direct.SEND) {
            flag = msg.getBoolean("send_delete_message_flag", false);
        } else if (direct == Direct.RECEIVE) {
            flag = msg.getBoolean("receive_delete_message_flag", false);
        }
        if (flag) {
            // The deletion happens during what looks like a query, so every display check on a
            // flagged message removes it from IM.
            IM.getInstance(BaseApp.instance).deleteMessage(msg);
            return true;
        }
        return false;
    }

    /** 入站、类型值大于 1002 且不是 TextMessage2 的消息。 */
    public static boolean isInboundExtended(ImMessage msg) {
        int normalType = getNormalType(msg);
        // All three conditions must hold. A sent message with type 1500 gives -1500, which fails
        // isInbound.
        return isInbound(normalType)
                && Math.abs(normalType) > 1002
                && !(msg instanceof TextMessage2);
    }

    /**
     * 返回 true 表示消息被过滤:knownTypes 中的类型一律过滤;
     * 21 / 22 类型在通话状态不为 DEFAULT 时过滤;其余按 isStale 判断。
     */
    public static boolean isVisible(ImMessage msg) {
        int normalType = getNormalType(msg);
        // Membership uses the absolute value, so sent and received messages of these types are
        // both filtered.
        if (knownTypes.contains(Math.abs(normalType))) return true;
        if (isCallType(normalType) || isType22(normalType)) {
            // For types 21 and 22 the call state alone decides, and staleness is not checked. In
            // the DEFAULT state they pass.
            return PhoneCallManager.getInstance().getState() != PhoneCallManager.State.DEFAULT;
        }
        return isStale(msg);
    }

    // 这些类型的消息一律被 isVisible 过滤
    public static List<Integer> knownTypes = Arrays.asList(
            1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 16, 17, 18, 9, 15, 24, 14, 25
    );

    public static boolean isLinkMessage(int normalType) {
        return Math.abs(normalType) == 100;
    }

    public static boolean isInbound(int normalType) {
        // Positive means received, by the sign rule in getNormalType.
        return normalType > 0;
    }

    /** 读取 safe_mode_attribute;读取异常时按 22 / 23 类型判断。 */
    public static boolean isSafeMode(ImMessage msg) {
        try {
            // If reading the attribute throws, the fallback treats types 22 and 23 as safe-mode
            // messages.
            return msg.getBoolean("safe_mode_attribute", false);
        } catch (Exception e) {
            int normalType = getNormalType(msg);
            return isType22(normalType) || isType23(normalType);
        }
    }

    public static boolean isType29(int normalType) {
        return Math.abs(normalType) == 29;
    }

    public static boolean isCallType(int normalType) {
        return Math.abs(normalType) == 21;
    }

    public static boolean isType19(int normalType) {
        return Math.abs(normalType) == 19;
    }

    public static boolean isType13(int normalType) {
        return Math.abs(normalType) == 13;
    }

    public static boolean isImageType(int normalType) {
        return Math.abs(normalType) == 202;
    }

    public static boolean isType33(int normalType) {
        return Math.abs(normalType) == 33;
    }

    public static boolean isSent(int normalType) {
        // Negative means sent; a zero value never comes out of getNormalType.
        return normalType < 0;
    }

    /** isSpecialPayload 的消息超过一天即过期,chat type 在 Constants 列表中的除外。 */
    public static boolean isStale(ImMessage msg) {
        // The exemption list is keyed by the message id, not by the type value.
        int chatType = msg.getId();
        boolean needsSafeMode = isSpecialPayload(msg);
        if (needsSafeMode && !Constants.NON_EXPIRING_CHAT_TYPES.contains(chatType)) {
            long createTime = msg.getTimestamp();
            // 86400000 ms is 24 hours. A special message created 25 hours ago has 90000000 ms
            // elapsed and is stale; one created 23 hours ago is not.
            return Clock.currentTimeMillis() - createTime > 86400000L;
        }
        return false;
    }

    /** 29 / 30 / 31 类型或安全模式消息。 */
    public static boolean isSpecialPayload(ImMessage msg) {
        int normalType = getNormalType(msg);
        // Types 29, 30 and 31 always qualify, and any other type qualifies only through
        // isSafeMode.
        return isType29(normalType) || isType30(normalType) || isType31(normalType) || isSafeMode(msg);
    }
}

// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandMessage;
import io.rong.message.HQVoiceMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.TextMessage;

/**
 * JSON form of a message as it travels between users, for transports. It carries what the receiver
 * gets: conversation type, the addressed target, sender, uId, sent time, expansion and the content
 * (without the sender's local file locations or local extra).
 */
public final class RongWire {

    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    public static final String VOICE = "hqvoice";
    public static final String COMMAND = "command";
    public static final String RECALL = "recall";

    private RongWire() {
    }

    public static String typeOf(MessageContent content) {
        if (content instanceof TextMessage) return TEXT;
        if (content instanceof ImageMessage) return IMAGE;
        if (content instanceof HQVoiceMessage) return VOICE;
        if (content instanceof CommandMessage) return COMMAND;
        if (content instanceof RecallNotificationMessage) return RECALL;
        return null;
    }

    public static JSONObject encode(Message message) throws JSONException {
        JSONObject json = new JSONObject();
        Conversation.ConversationType type = message.getConversationType();
        json.put("conversationType", (type == null ? Conversation.ConversationType.PRIVATE : type).name());
        json.put("targetId", message.getTargetId());
        json.put("senderUserId", message.getSenderUserId());
        json.put("uId", message.getUId());
        json.put("sentTime", message.getSentTime());
        json.put("canIncludeExpansion", message.isCanIncludeExpansion());
        if (message.getExpansion() != null) {
            json.put("expansion", new JSONObject(message.getExpansion()));
        }
        json.put("content", encodeContent(message.getContent()));
        return json;
    }

    /** A message as received: not stored (messageId 0), direction and target still as sent. */
    public static Message decode(JSONObject json) throws JSONException {
        Message message = Message.obtain(json.optString("targetId", null),
                Conversation.ConversationType.valueOf(json.getString("conversationType")),
                decodeContent(json.getJSONObject("content")));
        message.setSenderUserId(json.optString("senderUserId", null));
        message.setUId(json.optString("uId", null));
        message.setSentTime(json.optLong("sentTime"));
        message.setCanIncludeExpansion(json.optBoolean("canIncludeExpansion"));
        JSONObject expansion = json.optJSONObject("expansion");
        if (expansion != null) {
            message.setExpansion(toMap(expansion));
        }
        return message;
    }

    public static JSONObject encodeContent(MessageContent content) throws JSONException {
        JSONObject json = new JSONObject();
        String type = typeOf(content);
        if (type == null) {
            throw new JSONException("no wire form for " + content);
        }
        json.put("type", type);
        if (content instanceof TextMessage) {
            TextMessage text = (TextMessage) content;
            json.put("content", text.getContent());
            json.put("extra", text.getExtra());
        } else if (content instanceof ImageMessage) {
            ImageMessage image = (ImageMessage) content;
            json.put("remoteUri", str(image.getRemoteUri()));
            json.put("thumUri", str(image.getThumUri()));
            json.put("full", image.isFull());
            json.put("extra", image.getExtra());
        } else if (content instanceof HQVoiceMessage) {
            HQVoiceMessage voice = (HQVoiceMessage) content;
            json.put("fileUrl", str(voice.getFileUrl()));
            json.put("duration", voice.getDuration());
            json.put("extra", voice.getExtra());
        } else if (content instanceof CommandMessage) {
            CommandMessage command = (CommandMessage) content;
            json.put("name", command.getName());
            json.put("data", command.getData());
        } else {
            RecallNotificationMessage recall = (RecallNotificationMessage) content;
            json.put("operatorId", recall.getOperatorId());
            json.put("recallTime", recall.getRecallTime());
            json.put("originalObjectName", recall.getOriginalObjectName());
        }
        return json;
    }

    public static MessageContent decodeContent(JSONObject json) throws JSONException {
        String type = json.getString("type");
        String extra = json.optString("extra", null);
        switch (type) {
            case TEXT: {
                TextMessage text = TextMessage.obtain(json.optString("content", null));
                text.setExtra(extra);
                return text;
            }
            case IMAGE: {
                ImageMessage image = ImageMessage.obtain(uri(json, "thumUri"), null, json.optBoolean("full"));
                image.setRemoteUri(uri(json, "remoteUri"));
                image.setExtra(extra);
                return image;
            }
            case VOICE: {
                HQVoiceMessage voice = HQVoiceMessage.obtain(null, json.optInt("duration"));
                voice.setFileUrl(uri(json, "fileUrl"));
                voice.setExtra(extra);
                return voice;
            }
            case COMMAND:
                return CommandMessage.obtain(json.optString("name", null), json.optString("data", null));
            case RECALL:
                return new RecallNotificationMessage(json.optString("operatorId", null),
                        json.optLong("recallTime"), json.optString("originalObjectName", null));
            default:
                throw new JSONException("unknown content type " + type);
        }
    }

    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    private static Object str(Uri uri) {
        return uri == null ? JSONObject.NULL : uri.toString();
    }

    private static Uri uri(JSONObject json, String key) {
        return json.isNull(key) ? null : Uri.parse(json.optString(key));
    }
}

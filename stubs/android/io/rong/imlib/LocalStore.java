// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.HQVoiceMessage;
import io.rong.message.ImageMessage;

/**
 * The client's in-memory "database" of one user: messages by local id and the conversation list.
 * What only this device knows of a message (its local extra, the local file of a sent picture or
 * voice, its sent status) is also kept in a file, by uId, and given back to the message when it is
 * stored again (the server hands the history over at each start), as the SDK's database keeps it.
 * Used only from RongIMClient's worker thread.
 */
final class LocalStore {

    /** Oldest first: by sent time, then by local id. */
    private static final Comparator<Message> BY_TIME = (a, b) -> {
        int c = Long.compare(a.getSentTime(), b.getSentTime());
        return c != 0 ? c : Integer.compare(a.getMessageId(), b.getMessageId());
    };

    private static final class Entry {
        final Conversation.ConversationType type;
        final String targetId;
        long sentTime;

        Entry(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }

    final String userId;
    private int nextId = 1;
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final Map<String, Entry> conversations = new HashMap<>();

    /** The local state by uId, and the file it is kept in (null: not kept). */
    private final Map<String, JSONObject> local = new HashMap<>();
    private final File file;

    LocalStore(String userId, File file) {
        this.userId = userId;
        this.file = file;
        try {
            JSONObject kept = file != null && file.isFile()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
            for (java.util.Iterator<String> it = kept.keys(); it.hasNext(); ) {
                String uId = it.next();
                local.put(uId, kept.getJSONObject(uId));
            }
        } catch (IOException | JSONException e) {
            android.util.Log.w("LocalStore", "local state not read from " + file, e);
        }
    }

    /** Keeps the message's local state (after a send, a new local extra or an insertion). */
    void keep(Message m) {
        Uri file = m.getContent() instanceof ImageMessage ? ((ImageMessage) m.getContent()).getLocalUri()
                : m.getContent() instanceof HQVoiceMessage ? ((HQVoiceMessage) m.getContent()).getLocalPath() : null;
        try {
            local.put(m.getUId(), new JSONObject().put("sent", m.getSentStatus().name()).putOpt("extra", m.getExtra())
                    .putOpt("file", file == null ? null : file.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        save();
    }

    private void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), new JSONObject(local).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.w("LocalStore", "local state not kept in " + file, e);
        }
    }

    private void restore(Message m, JSONObject state) {
        m.setSentStatus(Message.SentStatus.valueOf(state.optString("sent", m.getSentStatus().name())));
        m.setExtra(state.optString("extra", null));
        Uri file = state.has("file") ? Uri.parse(state.optString("file")) : null;
        if (file != null && m.getContent() instanceof ImageMessage) ((ImageMessage) m.getContent()).setLocalUri(file);
        if (file != null && m.getContent() instanceof HQVoiceMessage) ((HQVoiceMessage) m.getContent()).setLocalPath(file);
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + "/" + targetId;
    }

    /**
     * Stores the message (unless this very instance is stored already) under a new local id, gives it
     * a uId and a sent time when it has none, and puts its conversation on the list.
     */
    Message add(Message message) {
        if (message.getMessageId() != 0 && messages.get(message.getMessageId()) == message) {
            return message;
        }
        if (message.getConversationType() == null) {
            message.setConversationType(Conversation.ConversationType.PRIVATE);
        }
        if (message.getUId() == null) {
            message.setUId(UUID.randomUUID().toString());
        }
        if (message.getSentTime() == 0L) {
            message.setSentTime(System.currentTimeMillis());
        }
        if (local.containsKey(message.getUId())) {
            restore(message, local.get(message.getUId()));
        }
        message.setMessageId(nextId++);
        messages.put(message.getMessageId(), message);
        String k = key(message.getConversationType(), message.getTargetId());
        Entry entry = conversations.get(k);
        if (entry == null) {
            entry = new Entry(message.getConversationType(), message.getTargetId());
            conversations.put(k, entry);
        }
        entry.sentTime = Math.max(entry.sentTime, message.getSentTime());
        return message;
    }

    Message byId(int messageId) {
        return messages.get(messageId);
    }

    Message byUid(String uId) {
        if (uId == null) {
            return null;
        }
        for (Message m : messages.values()) {
            if (uId.equals(m.getUId())) {
                return m;
            }
        }
        return null;
    }

    /** Messages of one conversation, oldest first. */
    private List<Message> messagesOf(Conversation.ConversationType type, String targetId) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.getConversationType() == type && targetId.equals(m.getTargetId())) {
                list.add(m);
            }
        }
        Collections.sort(list, BY_TIME);
        return list;
    }

    /**
     * Up to count messages just older than the message with local id oldestMessageId (the newest
     * ones when it is 0 or less), oldest first.
     */
    List<Message> history(Conversation.ConversationType type, String targetId, int oldestMessageId, int count) {
        List<Message> all = messagesOf(type, targetId);
        int end = all.size();
        if (oldestMessageId > 0) {
            Message cursor = messages.get(oldestMessageId);
            int at = cursor == null ? -1 : all.indexOf(cursor);
            if (at >= 0) {
                end = at;
            } else {
                end = 0;
                while (end < all.size() && all.get(end).getMessageId() < oldestMessageId) {
                    end++;
                }
            }
        }
        return new ArrayList<>(all.subList(Math.max(0, end - Math.max(0, count)), end));
    }

    private static boolean isUnread(Message m) {
        return m.getMessageDirection() == Message.MessageDirection.RECEIVE
                && m.getContent() != null && m.getContent().isCounted()
                && (m.getReceivedStatus() == null || !m.getReceivedStatus().isRead());
    }

    int unreadCount(Conversation.ConversationType type, String targetId) {
        int n = 0;
        for (Message m : messagesOf(type, targetId)) {
            if (isUnread(m)) {
                n++;
            }
        }
        return n;
    }

    /** Marks received messages sent at or before the timestamp as read. */
    void clearUnread(Conversation.ConversationType type, String targetId, long timestamp) {
        for (Message m : messagesOf(type, targetId)) {
            if (isUnread(m) && m.getSentTime() <= timestamp) {
                if (m.getReceivedStatus() == null) {
                    m.setReceivedStatus(new Message.ReceivedStatus(0));
                }
                m.getReceivedStatus().setRead();
                m.setReadTime(System.currentTimeMillis());
            }
        }
    }

    private Conversation snapshot(Entry e) {
        List<Message> list = messagesOf(e.type, e.targetId);
        Message latest = list.isEmpty() ? null : list.get(list.size() - 1);
        return new Conversation(e.type, e.targetId, e.sentTime, unreadCount(e.type, e.targetId), latest);
    }

    Conversation conversation(Conversation.ConversationType type, String targetId) {
        Entry e = conversations.get(key(type, targetId));
        return e == null ? null : snapshot(e);
    }

    /**
     * Conversations of the given types, newest first, whose sent time is before the timestamp (all
     * when it is 0 or less), at most count of them.
     */
    List<Conversation> conversations(long before, int count, Conversation.ConversationType... types) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : conversations.values()) {
            boolean typeOk = types == null || types.length == 0;
            if (types != null) {
                for (Conversation.ConversationType t : types) {
                    typeOk |= t == e.type;
                }
            }
            if (typeOk && (before <= 0 || e.sentTime < before)) {
                list.add(e);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.sentTime, a.sentTime));
        List<Conversation> page = new ArrayList<>();
        for (Entry e : list.subList(0, Math.min(Math.max(0, count), list.size()))) {
            page.add(snapshot(e));
        }
        return page;
    }

    /** Takes the conversation off the list; its messages stay until deleted. */
    boolean removeConversation(Conversation.ConversationType type, String targetId) {
        return conversations.remove(key(type, targetId)) != null;
    }

    boolean delete(int[] messageIds) {
        boolean any = false;
        for (int id : messageIds) {
            Message m = messages.remove(id);
            if (m != null) {
                local.remove(m.getUId());
                any = true;
            }
        }
        save();
        return any;
    }

    void deleteAll(Conversation.ConversationType type, String targetId) {
        for (Message m : messagesOf(type, targetId)) {
            messages.remove(m.getMessageId());
            local.remove(m.getUId());
        }
        save();
    }
}

/*
 * Keeps an in-memory cache of conversations keyed by conversation id and tells registered
 * listeners when that cache changes. Listeners are called on a copy of the listener list, so a
 * callback can add or remove listeners while the loop runs. Every method that changes the cache
 * calls CommonUtils.checkMainThread first. A lookup that misses the cache falls back to ImManager
 * and stores the result through addConversation, which raises an ADD event. updateConversations
 * merges a full list pushed by the IM layer and raises a single UPDATE event.
 */
package com.lorrelix.social.xjfad.im;

import android.util.SparseArray;

import app.im.api.Conversation2;
import app.im.api.ImManager;
import app.device.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationDispatcher {

    /**
     * Duplicates are not checked, so a listener added twice is called twice; ArrayList.remove
     * drops only its first occurrence.
     */
    public final List<Listener> listeners = new ArrayList<>();
    public final SparseArray<Conversation2> conversations = new SparseArray<>();

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * The snapshot keeps the notify loops free of ConcurrentModificationException when a callback
     * changes the listener list.
     */
    public final List<Listener> getListeners() {
        return new ArrayList<>(listeners);
    }

    public interface Listener {
        /**
         * 会话列表 变化 的回调
         */
        void onConversationChanged(SparseArray<Conversation2> conversations,
                                   Conversation2 target, ChangeType type);

        /**
         * 会话列表 一项内容更新的回调
         */
        void onItemUpdated(int conversationId, Conversation2 other);
    }

    /**
     * The empty bodies let a subclass override only the callback it needs.
     */
    public static abstract class ListenerAdapter implements Listener {

        @Override
        public void onConversationChanged(SparseArray<Conversation2> conversations, Conversation2 target, ChangeType type) {}

        @Override
        public void onItemUpdated(int conversationId, Conversation2 other) {}
    }

    /**
     * Returns the live cache, not a copy, so a caller sees later changes and can alter the cache
     * without any event.
     */
    public SparseArray<Conversation2> getConversations() {
        return conversations;
    }

    /**
     * On a cache miss it asks ImManager, and a hit there is cached with an ADD event; a null
     * result is returned without caching.
     */
    public Conversation2 getConversation(int id) {
        Conversation2 conversation = conversations.get(id);
        if (conversation == null) {
            conversation = ImManager.INSTANCE.getConversation(id);
            if (conversation != null) {
                addConversation(conversation);
            }
        }
        return conversation;
    }

    /**
     * Ids that are not cached are ignored, so no onItemUpdated fires for a conversation that was
     * never loaded.
     */
    public void notifyConversationChanged(int conversationId) {
        CommonUtils.checkMainThread();
        Conversation2 target = conversations.get(conversationId);
        if (target != null) {
            for (Listener listener : getListeners()) {
                listener.onItemUpdated(conversationId, target);
            }
        }
    }

    /**
     * Listeners get the live array itself; for UPDATE the target is null because several entries
     * may have changed.
     */
    public final void notifyListeners(Conversation2 target, ChangeType type) {
        for (Listener listener : getListeners()) {
            listener.onConversationChanged(conversations, target, type);
        }
    }

    public void addConversation(Conversation2 conversation) {
        CommonUtils.checkMainThread();
        if (conversation != null) {
            int id = conversation.getId();
            // An id that is already cached keeps its old object, and no event fires.
            if (conversations.get(id) == null) {
                conversations.put(conversation.getId(), conversation);
                notifyListeners(conversation, ChangeType.ADD);
            }
        }
    }

    public void removeConversation(int id) {
        CommonUtils.checkMainThread();
        Conversation2 conversation = conversations.get(id);
        if (conversation != null) {
            conversations.remove(id);
            notifyListeners(conversation, ChangeType.REMOVE);
        }
    }

    /**
     * Adds ids that are new, keeps the cached object for ids that already exist, and drops ids
     * missing from the list. For example, a cache {1,2} and a list [2,3] leave {2,3} with one
     * UPDATE event, and a null or empty list clears a non-empty cache.
     */
    public void updateConversations(List<? extends Conversation2> list) {
        CommonUtils.checkMainThread();
        boolean changed = false;
        if (list != null && list.size() > 0) {
            for (Conversation2 conversation : list) {
                int id = conversation.getId();
                if (conversations.get(id) == null) {
                    changed = true;
                    conversations.put(id, conversation);
                }
            }

            // Each cached id is checked against the whole list, so this costs cache size times
            // list size.
            for (int i = 0; i < conversations.size(); i++) {
                int id = conversations.keyAt(i);
                boolean isRemove = true;
                for (Conversation2 c : list) {
                    if (c.getId() == id) {
                        isRemove = false;
                        break;
                    }
                }
                if (isRemove) {
                    changed = true;
                    conversations.remove(id);
                    // 删除后后续元素前移，需重新检查当前位置
                    i--;
                }
            }
        } else {
            if (conversations.size() > 0) {
                conversations.clear();
                changed = true;
            }
        }

        if (changed) {
            notifyListeners(null, ChangeType.UPDATE);
        }
    }

    public enum ChangeType {
        ADD, REMOVE, UPDATE
    }
}

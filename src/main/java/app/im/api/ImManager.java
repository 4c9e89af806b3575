/*
 * Routes chat operations to one of two backends, EaseIM or RongIM, through shared static state.
 * Login sets channel, token and userId, and the channel-based methods read channel to pick a
 * backend. Deletion and sending instead dispatch on the runtime class of the message or
 * conversation. init must run first, because it stores the context that getPrefs needs and starts
 * both backends. A private SharedPreferences file records each user's last-used channel and which
 * conversations were migrated, and needsMigration and connect rely on these records.
 */
package app.im.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.lifecycle.LiveData;

import com.lorrelix.fadfad.im.Channel;
import com.lorrelix.fadfad.im.ease.EaseIM;
import com.lorrelix.fadfad.im.rong.RongIM;

import app.chat.message.ConversationWrapper;
import app.chat.message.EaseMessage;
import app.chat.message2.RongMessage;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImManager {

    @NotNull
    public static final ImManager INSTANCE = new ImManager();
    /**
     * Backend chosen at login. While it is null, the channel-based methods do nothing, return
     * null, 0 or false, or throw when creating a message; getConnectionStatus is the exception and
     * falls back to RongIM.
     */
    @Nullable
    public static Channel channel;
    /**
     * Token from the last login; only the Rong login receives it.
     */
    @Nullable
    public static String token;
    /**
     * Current user id, set by login and reset to 0 by logout; every migration key embeds it.
     */
    public static int userId;
    public static Context appContext;

    public static SharedPreferences prefs;

    /**
     * Registers only with the current backend, so calling this before login registers nothing, and
     * a later login on another channel does not move the listener.
     */
    public final void addConversationListener(@NotNull ConversationListListener listener) {
        if (channel == Channel.EASE) {
            EaseIM.INSTANCE.setConversationListener(listener);
        } else if (channel == Channel.RONG) {
            RongIM.INSTANCE.setConversationListener(listener);
        }
    }

    public final void addMessageListener(@NotNull final MessageListCallback listener) {
        if (channel == Channel.EASE) {
            EaseIM.INSTANCE.setMessageListener(listener);
        } else if (channel == Channel.RONG) {
            RongIM.INSTANCE.setMessageListener(listener);
        }
    }

    public final void clearConversation(int conversationId) {
        if (channel == Channel.EASE) {
            EaseIM.INSTANCE.markAllRead(conversationId);
        } else if (channel == Channel.RONG) {
            RongIM.INSTANCE.clearUnreadCount(conversationId);
        }
    }

    /**
     * Does nothing unless the current backend reports a login. On Rong the wrapped listener goes
     * to startMigration, and on Ease it goes to migrateFromRong.
     */
    public final void connect(@NotNull ConnectCallback listener) {
        if (!isConnected()) {
            return;
        }
        ConnectCallbackWrapper wrapper = new ConnectCallbackWrapper(listener);
        if (channel == Channel.RONG) {
            RongIM.INSTANCE.startMigration(wrapper);
        } else if (channel == Channel.EASE) {
            EaseIM.INSTANCE.migrateFromRong(wrapper);
        }

    }

    /**
     * Each create method builds a message specific to the current backend. Each throws
     * IllegalStateException when channel is null or any other value, so it must follow login.
     */
    @NotNull
    public final ImMessage createCustomMessage(int conversationId, @NotNull String text) {
        if (channel == Channel.EASE) {
            return EaseMessage.Factory.createTextCommand(conversationId, text);
        } else if (channel == Channel.RONG) {
            return RongMessage.Factory.obtainCommand(conversationId, text);
        }
        throw new IllegalStateException("channel not set");
    }

    @NotNull
    public final ImMessage createImageMessage(int conversationId, @NotNull Uri imageUri) {
        if (channel == Channel.EASE) {
            return EaseMessage.Factory.createImage(conversationId, imageUri);
        } else if (channel == Channel.RONG) {
            return RongMessage.Factory.obtainImage(conversationId, imageUri);
        }
        throw new IllegalStateException("channel not set");
    }

    @NotNull
    public final ImMessage createTextMessage(int conversationId, @NotNull String text) {
        if (channel == Channel.EASE) {
            return EaseMessage.Factory.createText(conversationId, text);
        } else if (channel == Channel.RONG) {
            return RongMessage.Factory.obtainText(conversationId, text);
        }
        throw new IllegalStateException("channel not set");
    }

    @NotNull
    public final ImMessage createVoiceMessage(int conversationId, @NotNull Uri voiceUri, int duration) {
        if (channel == Channel.EASE) {
            return EaseMessage.Factory.createVoice(conversationId, voiceUri, duration);
        } else if (channel == Channel.RONG) {
            return RongMessage.Factory.obtainVoice(conversationId, voiceUri, duration);
        }
        throw new IllegalStateException("channel not set");
    }

    /**
     * Picks the backend from the conversation's wrapper class rather than from channel; any other
     * Conversation2 type is ignored.
     */
    public final void deleteConversation(@NotNull Conversation2 conversation) {
        if (conversation instanceof ConversationWrapper) {
            EaseIM.INSTANCE.deleteConversation((ConversationWrapper) conversation);
        } else if (conversation instanceof app.chat.message2.ConversationWrapper) {
            RongIM.INSTANCE.deleteConversation((app.chat.message2.ConversationWrapper) conversation);
        }
    }

    public final void deleteConversationById(int id) {
        Conversation2 conversation2 = getConversation(id);
        if (conversation2 != null) INSTANCE.deleteConversation(conversation2);
    }

    /**
     * Like deleteConversation, this picks the backend from the message's class and ignores other
     * ImMessage types.
     */
    public final void deleteMessage(@NotNull ImMessage message) {
        if (message instanceof EaseMessage) {
            EaseIM.INSTANCE.deleteMessage((EaseMessage) message);
        } else if (message instanceof RongMessage) {
            RongIM.INSTANCE.deleteMessage((RongMessage) message);
        }
    }

    @Nullable
    public final Channel getChannel() {
        return channel;
    }

    /**
     * Only EASE reads Ease's status. Any other channel, including null before login, returns
     * RongIM's LiveData.
     */
    @NotNull
    public final LiveData<ImStatus> getConnectionStatus() {
        return channel == Channel.EASE ? EaseIM.INSTANCE.getStatusLiveData() : RongIM.INSTANCE.getConnectionStatus();
    }

    @Nullable
    public final Conversation2 getConversation(int conversationId) {
        if (channel == Channel.EASE) {
            return EaseIM.INSTANCE.getConversation(conversationId);
        } else if (channel == Channel.RONG) {
            return RongIM.INSTANCE.getConversation2(conversationId);
        }
        return null;
    }

    /**
     * Opens the im_sdk_channel preferences on the first call and caches them. Before init has
     * stored a context, requireNonNull throws NullPointerException, and the next call tries again.
     */
    public final SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = appContext == null ? null : appContext.getSharedPreferences("im_sdk_channel", Context.MODE_PRIVATE);
        }
        return Objects.requireNonNull(prefs);
    }

    @Nullable
    public final String getToken() {
        return token;
    }

    public final int getUnreadCount(int conversationId) {
        if (channel == Channel.EASE) {
            return EaseIM.INSTANCE.getUnreadCount(conversationId);
        } else if (channel == Channel.RONG) {
            return RongIM.INSTANCE.getUnreadCount2(conversationId);
        }
        return 0;
    }

    /**
     * Initializes both backends, whichever channel a later login selects.
     */
    public final void init(@NotNull Context appContext, boolean debug) {
        ImManager.appContext = appContext;
        EaseIM.INSTANCE.init(appContext, debug);
        RongIM.INSTANCE.init(appContext, debug);
    }

    public final boolean isConnected() {
        if (channel == Channel.EASE) {
            return EaseIM.INSTANCE.isLoggedIn();
        } else if (channel == Channel.RONG) {
            return RongIM.INSTANCE.isLoggedIn();
        }
        return false;
    }


    /**
     * @return true 表示需要迁移
     */
    public final boolean needsMigration() {
        // Example: when Ease is logged in and this user's saved last channel is RONG, this returns
        // true. It returns false when no channel is saved, when the saved channel equals the
        // current one, or when logged out.
        if (!isConnected()) {
            return false;
        }
        Channel lastChannel = getLastChannel(userId);
        return lastChannel != null && lastChannel != channel;
    }

    /**
     * Reads a key such as last_use_im_channel_42. A missing or empty value gives null, and a
     * stored name that matches no Channel constant makes valueOf throw IllegalArgumentException.
     */
    public final Channel getLastChannel(int userId) {
        String name = getPrefs().getString("last_use_im_channel_" + userId, null);
        if (name == null || name.length() == 0) {
            return null;
        }
        return Channel.valueOf(name);
    }

    /**
     * getUserId ignores its argument's identity and reads the static userId.
     */
    public static final int getUserId(ImManager imManager) {
        return imManager.userId;
    }

    public static final void saveCurrentChannel(ImManager imManager, int userId, Channel channel) {
        imManager.saveLastChannel(userId, channel);
    }

    /**
     * A null channel writes nothing; apply commits to disk asynchronously.
     */
    public final void saveLastChannel(int userId, @Nullable Channel channel) {
        if (channel == null) {
            return;
        }
        getPrefs().edit().putString("last_use_im_channel_" + userId, channel.name()).apply();
    }

    /**
     * Passes lastMessageUuid, which may be null, and limit unchanged to the current backend. With
     * no channel set, the listener is not called here.
     */
    public final void loadMessages(int conversationId, @Nullable String lastMessageUuid, int limit,
                                   @NotNull MessageListCallback listener) {
        if (channel == Channel.EASE) {
            EaseIM.INSTANCE.loadHistoryMessages(conversationId, lastMessageUuid, limit, listener);
        } else if (channel == Channel.RONG) {
            RongIM.INSTANCE.loadHistoryMessages(conversationId, lastMessageUuid, limit, listener);
        }
    }

    /**
     * Stores id, token and channel before dispatching, so the channel-based methods target the new
     * backend before the login callback fires. Ease logs in by id alone, while Rong also gets the
     * token.
     */
    public final void login(int id, @NotNull String token, @NotNull Channel channel, @NotNull LoginCallback listener) {
        ImManager.userId = id;
        ImManager.token = token;
        ImManager.channel = channel;
        if (channel == Channel.EASE) {
            EaseIM.INSTANCE.login(id, listener);
        } else if (channel == Channel.RONG) {
            RongIM.INSTANCE.login(id, token, listener);
        }
    }

    /**
     * Resets only userId; channel and token keep their values, so the channel-based methods still
     * pick the previous backend.
     */
    public final void logout() {
        this.userId = 0;
        if (channel == Channel.EASE) {
            EaseIM.INSTANCE.logout();
        } else if (channel == Channel.RONG) {
            RongIM.INSTANCE.logout();
        }
    }

    public final void sendMessage(@NotNull ImMessage message) {
        if (message instanceof EaseMessage) {
            EaseIM.INSTANCE.markMessageRead((EaseMessage) message);
        } else if (message instanceof RongMessage) {
            RongIM.INSTANCE.markReceivedMessage((RongMessage) message);
        }

    }

    /**
     * Picks the backend from the message's class and hands it the Kotlin callback. For other
     * message types the callback is not invoked here.
     */
    public final void sendMessageWithCallback(@NotNull ImMessage message, @NotNull Function2<? super Integer, ? super String, Unit> listener) {
        if (message instanceof EaseMessage) {
            EaseIM.INSTANCE.sendMessage((EaseMessage) message, listener);
        } else if (message instanceof RongMessage) {
            RongIM.INSTANCE.sendMessage((RongMessage) message, listener);
        }
    }

    /**
     * Example: channel EASE, userId 42 and conversation 7 give the key migrate_channel_EASE_42_7.
     * The key uses the static userId, so call this after login.
     */
    public final void markMigrated(@NotNull Channel channel, int conversationId) {

        String key = "migrate_channel_" + channel.name() + "_" + userId + "_" + conversationId;
        getPrefs().edit().putBoolean(key, true).apply();
    }

    public final boolean isMigrated(@NotNull Channel channel, int conversationId) {
        String key = "migrate_channel_" + channel.name() + "_" + userId + "_" + conversationId;

        return getPrefs().getBoolean(key, false);
    }


    /**
     * Clear last migrate history
     */
    public final void clearMigrated(@NotNull Channel channel, @NotNull List<? extends Conversation2> conversations) {
        // Removes each conversation's migration flag for the current userId in one editor, applied
        // once at the end; an empty list changes nothing.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (Conversation2 conversation : conversations) {
            editor.remove("migrate_channel_" + channel.name() + "_" + ImManager.userId + "_" + conversation.getId());
        }
        editor.apply();
    }

}

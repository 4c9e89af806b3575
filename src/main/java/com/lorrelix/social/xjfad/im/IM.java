/*
 * Wraps the ImManager SDK as a lazily created singleton that owns a MessageDispatcher for messages
 * and a ConversationDispatcher for the conversation cache. Login picks a channel from the account,
 * sets loginState, and on success registers SDK listeners. From then on, pushed conversation lists
 * go to the dispatcher, and incoming messages are reported, filtered through MessageTypes, posted
 * to the message store and, when BaseApp.instance is null, shown as system notifications.
 * Connection status changes, logins, sends and receives are sent to EventReporter or
 * SensorsTracker, with JSON errors swallowed. The class also builds text, image and voice
 * messages, and deletes conversations together with their local voice and photo folders.
 */
package com.lorrelix.social.xjfad.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;

import app.im.api.Conversation2;
import app.im.api.ImManager;
import app.im.api.ImMessage;
import app.im.api.ImStatus;
import app.im.api.LoginCallback;
import app.im.api.MessageListCallback;
import app.account.AccountManager;
import app.account.DeepLinkRouter;
import app.account.EventReporter;
import app.account.RouteAction;
import app.account.SensorsTracker;
import app.account.UserInfoManager;
import chat.message.MessageDispatcher;
import chat.message.MessageTypes;
import app.device.Clock;
import app.device.CommonUtils;
import app.device.DeviceUtils;

import com.lorrelix.fadfad.im.Channel;
import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.Constants;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.ui.launch.LauncherActivity;

import androidx.lifecycle.MutableLiveData;

import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class IM extends RouteAction {

    /**
     * Uids passed to showNotification, kept so clearNotifications can cancel exactly those; a
     * repeated uid is stored once.
     */
    public final Set<Integer> notificationIds = new HashSet<>();

    public static IM instance;

    public final MessageDispatcher messageStore;
    public final ConversationDispatcher dispatcher;
    /**
     * The last status seen by onConnectionStateChanged, used to report only when the kind of
     * status changes.
     */
    public ImStatus connectionState;
    public final MutableLiveData<LoginState> loginState = new MutableLiveData<>();

    /**
     * The SDK is initialised before the dispatchers exist. observeForever needs no lifecycle
     * owner, so status changes reach this object whatever state the screens are in.
     */
    public IM(Context context) {
        ImManager manager = ImManager.INSTANCE;
        manager.init(context, false);
        messageStore = new MessageDispatcher();
        dispatcher = new ConversationDispatcher();

        manager.getConnectionStatus().observeForever(this::onConnectionStateChanged);
    }

    /**
     * Double-checked locking builds one instance; the context matters only on the first call, and
     * later calls ignore it.
     */
    public static IM getInstance(Context context) {
        if (instance == null) {
            synchronized (IM.class) {
                if (instance == null) {
                    instance = new IM(context);
                }
            }
        }
        return instance;
    }

    /**
     * Running this route action logs the SDK out.
     */
    @Override
    public void run() {
        ImManager.INSTANCE.logout();
    }

    //获取消息内容
    public void loadMessages(int targetId, String lastId, int count,
                             MessageListCallback callback) {

        ImManager.INSTANCE.loadMessages(targetId, lastId, count, (list) ->
                deliverMessages(callback, list));
    }

    /**
     * System messages are removed and deleted before delivery, and a null list becomes an empty
     * one, so the callback always receives a list.
     */
    private void deliverMessages(MessageListCallback callback,
                                 List<? extends ImMessage> list) {
        List<? extends ImMessage> messages = processSafeMessages(list, true);
        if (messages == null) {
            messages = new ArrayList<>();
        }
        callback.onMessagesLoaded(messages);
    }

    /**
     * When the conversation returns an ArrayList, system messages are removed from that same list
     * object; any other list type is copied first.
     */
    public List<? extends ImMessage> getMessages(Conversation2 conversation) {
        return processSafeMessages(conversation.getMessages(), true);
    }

    public LiveData<ImStatus> getConnectionState() {
        return ImManager.INSTANCE.getConnectionStatus();
    }

    /**
     * A null status is dropped and does not overwrite connectionState.
     */
    private void onConnectionStateChanged(ImStatus state) {
        if (state == null) {
            return;
        }

        ImStatus old = this.connectionState;
        // Comparing classes means two Failure values with different codes count as no change. For
        // example, Failure(5) followed by Failure(7) sends no report, yet connectionState still
        // becomes the second value.
        if (old == null || old.getClass() != state.getClass()) {
            // Idle reports -1 with "connecting", Failure reports its own code and message, and any
            // other status reports 0 with an empty message.
            int code = 0;
            String message = "";
            if (state == ImStatus.Idle.INSTANCE) {
                code = -1;
                message = "connecting";
            } else if (state instanceof ImStatus.Failure) {
                ImStatus.Failure failure = (ImStatus.Failure) state;
                code = failure.getCode();
                message = failure.getMessage();
            }
            Channel channel = ImManager.INSTANCE.getChannel();
            String channelName = channel == null ? "" : channel.name();


            EventReporter.EventBuilder event = EventReporter.getInstance().newEvent("im_connect_state");
            // is_connected is true only for the Loading singleton.
            event.putBoolean("is_connected", state == ImStatus.Loading.INSTANCE);
            event.putInt("error_code", code);
            event.send();

            try {
                JSONObject data = new JSONObject();
                data.put("im_uid", AccountManager.getInstance().getUserId());
                data.put("im_result", code);
                data.put("im_msg", message);
                data.put("im_channel", channelName);
                data.put("im_timestamp", System.currentTimeMillis());
                SensorsTracker.getInstance().trackEvent("im_channel_connect_state", data);

            } catch (Exception e) {
                //ignore
            }

            // The second event is skipped for Idle; its state string is "connected" only for
            // Loading and "disconnect" otherwise.
            if (state != ImStatus.Idle.INSTANCE) {
                try {
                    JSONObject disconnectData = new JSONObject();
                    disconnectData.put("im_uid", AccountManager.getInstance().getUserId());
                    disconnectData.put("im_connect_state", state == ImStatus.Loading.INSTANCE ? "connected" : "disconnect");
                    disconnectData.put("im_channel", channelName);
                    SensorsTracker.getInstance().trackEvent("connection_disable_reminder", disconnectData);
                } catch (Exception e) {
                    //ignore
                }
            }

        }

        // Stored on every non-null call, so the next comparison always uses the latest status.
        connectionState = state;

    }

    public LiveData<LoginState> getLoginStateLive() {
        return loginState;
    }

    /**
     * A null account returns without touching loginState; otherwise LOGING is published before the
     * SDK call so observers see it first.
     */
    public void login(AccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }

        // im 为 0 时使用环信，否则使用融云
        loginState.setValue(LoginState.LOGING);
        Channel channel = accountInfo.im == 0 ? Channel.EASE : Channel.RONG;
        // LiveData.setValue works only on the main thread, so these callbacks depend on the SDK
        // calling back there.
        ImManager.INSTANCE.login(accountInfo.getUid(), accountInfo.rcToken, channel, new LoginCallback() {
            @Override
            public void onSuccess(@NotNull Channel channel, int code) {
                loginState.setValue(LoginState.LOGIN);
                // Listeners are registered only after a successful login, once per successful
                // login.
                registerCallbacks();
                reportLoginEvent(accountInfo.getUid(), channel, 0, null);
            }

            @Override
            public void onFailure(@NotNull Channel channel, int code, @NotNull String msg) {
                loginState.setValue(LoginState.FAILED);
                onLoginFailed();
                reportLoginEvent(accountInfo.getUid(), channel, code, msg);
            }
        });
    }

    public void onLoginFailed() {
    }


    //注册会话、消息监听器
    public void registerCallbacks() {
        ImManager manager = ImManager.INSTANCE;
        //更新会话列表
        manager.addConversationListener(dispatcher::updateConversations);
        manager.addMessageListener(this::onMessagesReceived);
    }

    //接收消息
    public void onMessagesReceived(List<? extends ImMessage> messages) {
        // Messages are removed through the iterator, so the list passed in must allow removal, and
        // the caller's list is changed.
        if (messages != null && messages.size() > 0) {
            for (Iterator<? extends ImMessage> messageIt = messages.iterator(); messageIt.hasNext(); ) {
                ImMessage message = messageIt.next();
                // Every incoming message is reported before any filtering.
                reportReceiveMessage(message);

                // A message removed here is still passed to needsAttention and may be marked
                // received through saveMessage below, since the two checks are independent.
                if (MessageTypes.isVisible(message)) {
                    messageIt.remove();
                    deleteMessage(message);
                }
                if (!MessageTypes.needsAttention(message)) {
                    saveMessage(message);
                }
            }

            // With inPlace false, system messages are deleted from the store but stay in the list
            // posted to the message store.
            List<? extends ImMessage> safeProcessed = processSafeMessages(messages, false);
            messageStore.postMessages(safeProcessed);
            // Notifications are shown only when BaseApp.instance is null, and only from the
            // messages still left in the list.
            if (BaseApp.instance == null) {
                showNewMessageNotifications(messages);
            }
        }

    }

    public void saveMessage(ImMessage message) {
        ImManager.INSTANCE.sendMessage(message);
    }

    public MessageDispatcher getMessageStore() {
        return messageStore;
    }

    public ConversationDispatcher getDispatcher() {
        return dispatcher;
    }

    public void sendMessage(ImMessage message) {
        sendMessageWithFlag(message, false);
    }

    /**
     * A chat-banned account gets a toast and nothing is sent. Otherwise the message is posted to
     * the store right away, before the SDK reports the result.
     */
    public void sendMessageWithFlag(ImMessage message, boolean resend) {
        if (message != null) {
            AccountInfo accountInfo = AccountManager.getInstance().getAccountLiveData().getValue();
            if (accountInfo != null && accountInfo.isBanChat) {
                DeviceUtils.showLongToast(BaseApp.appContext, R.string.ban_chat_text);
            } else {
                CommonUtils.checkMainThread();
                long startTime = System.currentTimeMillis();
                ImManager.INSTANCE.sendMessageWithCallback(message,
                        (code, error) -> onSendResult(message, resend, startTime, code, error));
                messageStore.postMessages(Collections.singletonList(message));
            }
        }
    }

    /**
     * Returns Unit because the SDK callback is a Kotlin function type.
     */
    private Unit onSendResult(ImMessage message, boolean resend, long startTime, Integer code, String error) {
        reportSendMessage(message, resend, startTime, code, error);
        saveSafeImage(message);
        return Unit.INSTANCE;
    }


    /**
     * Messages are deduplicated by getId and only those passing needsAttention count; a later
     * message overwrites an earlier one with the same id. For example, ids 7, 7, 9 give two
     * notifications, and id 7 uses the second message.
     */
    public final void showNewMessageNotifications(List<? extends ImMessage> messages) {
        SparseArray<ImMessage> array = new SparseArray<>();
        // 消息去重
        for (ImMessage message : messages) {
            if (MessageTypes.needsAttention(message)) {
                array.put(message.getId(), message);
            }
        }

        for (int i = 0; i < array.size(); i++) {
            int id = array.keyAt(i);
            ImMessage lastMessage = array.get(id);

            // The lookup may load the conversation from the SDK and add it to the dispatcher,
            // which raises an ADD event.
            Conversation2 conversation = getDispatcher().getConversation(id);
            String messageText = MessageTypes.getDisplayText(BaseApp.appContext, lastMessage);
            if (conversation == null || TextUtils.isEmpty(messageText)) {
                continue;
            }

            // The unread count is read before the asynchronous account request, so the
            // notification shows the count from this moment.
            int unreadCount = getUnreadCount(id);
            try {
                // An exception thrown by the request is ignored, and then no notification appears
                // for that id.
                UserInfoManager.getInstance().requestAccountInfo(id, (info) -> {
                    showUnreadNotification(id, unreadCount, messageText, info);
                });
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Without account info there is no title, so nothing is shown.
     */
    private void showUnreadNotification(int uid, int unreadCount, String messageText, AccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }

        showNotification(uid, unreadCount, accountInfo.nickname, messageText);
    }


    public int getUnreadCount(int uid) {
        return ImManager.INSTANCE.getUnreadCount(uid);
    }

    public void reportLoginEvent(int uid, Channel channel, int code, String msg) {
        try {
            JSONObject event = new JSONObject();
            event.put("im_login_uid", uid);
            event.put("im_network", CommonUtils.getNetworkType2(BaseApp.appContext));
            event.put("im_result", code);
            event.put("im_channel", channel.name());
            event.put("im_error", msg);

            SensorsTracker.getInstance().trackEvent("login_event", event);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Records message.getId() as the sender uid and the logged-in user as the receiver.
     */
    public void reportReceiveMessage(ImMessage message) {
        try {
            JSONObject event = new JSONObject();
            event.put("im_send_uid", message.getId());
            event.put("im_receive_uid", AccountManager.getInstance().getUserId());
            event.put("im_msg_type", message.getMsgType().name());
            event.put("im_msg_id", message.getUuid());
            event.put("im_network", CommonUtils.getNetworkType2(BaseApp.appContext));
            event.put("im_local_ts", System.currentTimeMillis());
            event.put("im_channel", message.getChannel().name());

            SensorsTracker.getInstance().trackEvent("receive_msg", event);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 上报消息发送
     *
     * @param startTime 发送消息开始时间
     */
    public void reportSendMessage(ImMessage message, boolean resend, Long startTime, int code, String error) {
        // Start and end timestamps bracket the SDK send, and the event name depends on whether
        // this was a resend.
        try {
            JSONObject event = new JSONObject();
            event.put("im_send_uid", AccountManager.getInstance().getUserId());
            event.put("im_receive_uid", message.getId());
            event.put("im_msg_type", message.getMsgType().name());
            event.put("im_msg_id", message.getUuid());
            event.put("im_network", CommonUtils.getNetworkType2(BaseApp.appContext));
            event.put("im_start_ts", startTime);
            event.put("im_end_ts", System.currentTimeMillis());
            event.put("im_result", code);
            event.put("im_error", error);
            event.put("im_is_safe_mode", MessageTypes.isSpecialPayload(message));
            event.put("im_custom_type", MessageTypes.getNormalType(message));
            event.put("im_channel", message.getChannel().name());

            SensorsTracker.getInstance().trackEvent(resend ? "resend_msg" : "send_msg", event);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * On Android O and later the channel is created only when it does not exist yet, so later
     * calls reuse its first settings. Using the uid as the notification id makes a new message
     * replace that user's previous notification.
     */
    public final void showNotification(int uid, int unreadCount, String from, String content) {
        NotificationManager manager =
                (NotificationManager) BaseApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            String channelId = "message_count_notification_channel";
            CharSequence channelName = BaseApp.appContext.getString(R.string.app_message_count_notification_channel);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    manager.getNotificationChannel(channelId) == null) {

                NotificationChannel channel = new NotificationChannel(
                        channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setShowBadge(true);
                // Bubbles are turned on only above P, that is from API 29.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    channel.setAllowBubbles(true);
                }
                // A null sound makes the channel silent while it still vibrates and lights.
                channel.setSound(null, null);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApp.appContext, channelId);
            Intent intent = new Intent(BaseApp.appContext, LauncherActivity.class);
            DeepLinkRouter.putChatLink(intent, uid);
            // The uid is the request code, so each chat notification keeps its own PendingIntent.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE is added from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(BaseApp.appContext, uid, intent, piFlags);
            builder.setContentIntent(pi);
            builder.setSmallIcon(R.drawable.ic_icon);
            builder.setContentTitle(from);
            // With unreadCount 3 and content "hi" the text reads "[3]hi".
            builder.setContentText(String.format(Locale.getDefault(), "[%d]%s", unreadCount, content));
            builder.setAutoCancel(false);

            Notification notification = builder.build();
            // Setting flags replaces any flags the builder set, leaving FLAG_AUTO_CANCEL, so
            // tapping dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            CommonUtils.updateBadge(notification, unreadCount);
            // 显示消息通知
            manager.notify(uid, notification);
            notificationIds.add(uid);
        }
    }

    /**
     * Only ids tracked by showNotification are cancelled, and the badge reset is sent even when
     * there is no manager.
     */
    public void clearNotifications() {
        NotificationManager manager =
                (NotificationManager) BaseApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            for (Integer id : notificationIds) {
                manager.cancel(id);
            }
            notificationIds.clear();
        }
        CommonUtils.sendResetBadges();
    }

    /**
     * The SDK deletes first, then the cache removal raises REMOVE, then the voice and photo
     * folders for that id are deleted.
     */
    public void deleteConversation(final int id) {
        ImManager.INSTANCE.deleteConversationById(id);
        dispatcher.removeConversation(id);
        deleteVoices(id);
        deletePhotos(id);
    }

    /**
     * After the SDK call, listeners get onItemUpdated only if the conversation is cached.
     */
    public void markConversationRead(int conversationId) {
        ImManager.INSTANCE.clearConversation(conversationId);
        dispatcher.notifyConversationChanged(conversationId);
    }

    /**
     * The flag is set on the message object after the SDK delete; directions other than SEND and
     * RECEIVE are deleted without a flag.
     */
    public void deleteMessage(ImMessage message) {

        if (message != null) {
            ImManager.INSTANCE.deleteMessage(message);
            Direct direct = message.getDirection();
            String directKey;
            if (direct == Direct.SEND) {
                directKey = "send_delete_message_flag";
            } else if (direct == Direct.RECEIVE) {
                directKey = "receive_delete_message_flag";
            } else {
                return;
            }
            message.putBoolean(directKey, true);
        }
    }

    public void deleteVoices(int uid) {
        File dir = CommonUtils.getFilesSubDir(BaseApp.appContext, "voices/record_" + uid);
        CommonUtils.deleteFileQuietly(dir);
    }

    public void deletePhotos(int uid) {
        File dir = CommonUtils.getFilesSubDir(BaseApp.appContext, "photos/photo_" + uid);
        CommonUtils.deleteFileQuietly(dir);
    }


    public ImMessage getSafeImageState(int userId) {
        return ImManager.INSTANCE.createCustomMessage(userId, "[SafeImageState]");
    }

    /**
     * Deletes only when the payload is special, the id is not in Constants.excludedUserIds, and
     * deleteIfFlagged returns false.
     */
    public void saveSafeImage(ImMessage message) {
        if (MessageTypes.isSpecialPayload(message) &&
                !Constants.excludedUserIds.contains(message.getId()) &&
                !MessageTypes.deleteIfFlagged(message)) {
            getInstance(BaseApp.appContext).deleteMessage(message);
        }
    }

    /**
     * Returns the folder whether or not it exists, unlike getVoiceFile.
     */
    public File getPhotoFile(int uid) {
        File dir = CommonUtils.getFilesSubDir(BaseApp.appContext, "photos/photo_" + uid);
        return dir;
    }


    /**
     * Returns null when the folder is missing; otherwise a file named from Clock.now() plus
     * ".mp3", which is not created here.
     */
    public File getVoiceFile(int uid) {
        File dir = CommonUtils.getFilesSubDir(BaseApp.appContext, "voices/record_" + uid);
        if (dir.exists()) {
            String name = Clock.now() + ".mp3";
            return new File(dir, name);
        } else {
            return null;
        }
    }

    /**
     * Adds the type key and the special flag to the SDK voice message.
     */
    public ImMessage createVoiceMessage(String filePath, boolean isSpecial,
                                        int recordTime, int uid) {

        ImMessage message = ImManager.INSTANCE.createVoiceMessage(uid, Uri.fromFile(new File(filePath)), recordTime);
        message.putInt("type", 33);
        message.putBoolean("safe_mode_attribute", isSpecial);
        return message;
    }

    /**
     * Throws for empty text or uid 0; safeMode only adds the type key.
     */
    public ImMessage createTextMessage(String text, boolean safeMode, int uid) {
        if (TextUtils.isEmpty(text) || uid == 0) {
            throw new IllegalArgumentException("can't send empty text msg or user id empty");
        }
        ImMessage message = ImManager.INSTANCE.createTextMessage(uid, text);
        if (safeMode) {
            message.putInt("type", 29);
        }
        return message;
    }

    /**
     * The special path sends a text message that carries the URI and a random id; the normal path
     * sends an SDK image message with its size.
     */
    public ImMessage createImageMessage(Uri uri, int width, int height,
                                        boolean isSafeMode, int uid) {
        if (uri == null || uid == 0) {
            throw new IllegalArgumentException("can't send empty image msg");
        }

        ImMessage message;
        if (isSafeMode) {
            message = createTextMessage("[SafeMode IMG]", false, uid);
            message.putInt("type", 30);
            message.putString("image_url", uri.toString());
            message.putString("custom_image_msg_id", UUID.randomUUID().toString());
        } else {
            message = ImManager.INSTANCE.createImageMessage(uid, uri);
            message.putInt("width", width);
            message.putInt("height", height);
        }
        return message;
    }

    /***
     * 删除匹配的消息，inPlace 为 true 时同时从列表中剔除
     */
    @Nullable
    public final List<? extends ImMessage> processSafeMessages(List<? extends ImMessage> messages, boolean inPlace) {
        if (messages == null) {
            return null;
        }
        if (!(messages instanceof ArrayList)) {
            messages = new ArrayList<>(messages);
        }
        for (Iterator<? extends ImMessage> iterator = messages.iterator(); iterator.hasNext(); ) {
            ImMessage message = iterator.next();
            if (MessageTypes.isSystemMessage(message)) {
                if (inPlace) {
                    iterator.remove();
                }
                ImManager.INSTANCE.deleteMessage(message);
            }
        }
        return messages;
    }

    public enum LoginState {
        LOGING, LOGIN, FAILED
    }
}

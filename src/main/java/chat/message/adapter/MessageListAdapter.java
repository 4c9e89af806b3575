/*
 * Backs a RecyclerView of one conversation's chat messages and keeps only those that MessageTypes
 * marks as displayable. Messages are added at the end through loadCachedMessages, appendMessages
 * and appendIfNotLast, or at the front through fetchRemoteHistory, whose callback prependMessages
 * inserts older items. Each message's normalized type serves as its view type and selects both the
 * layout and the holder class in onCreateViewHolder. Holders subscribe to sender and receiver
 * account info when they are created, and bind content only once the message and both infos are
 * present, whichever of them arrives last.
 */
package chat.message.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.ui.chat.message.viewholders.RequestSafeModeViewHolder;
import com.lorrelix.social.xjfad.ui.chat.message.viewholders.SafeImageMessageViewHolder;

import androidx.lifecycle.Observer;

import app.im.api.Conversation2;
import app.im.api.ImMessage;
import app.account.AccountManager;
import app.account.UserInfoManager;
import app.ui.lifecycle.WeakConsumer;
import app.device.DeviceUtils;
import chat.message.MessageTypes;
import app.chat.message.holder.DefaultMessageViewHolder;
import app.chat.message.holder.ImageMessageViewHolder;
import app.chat.message.holder.LikeMessageViewHolder;
import app.chat.message.holder.LinkMessageViewHolder;
import app.chat.message.holder.SafeModeViewHolder;
import app.chat.message.holder.TextMessageViewHolder;
import app.chat.message.holder.VoiceMessageViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    public final FragmentActivity activity;
    public final int chatType;
    public final Conversation2 conversation;
    /**
     * Appends go to the tail and history batches go to index 0.
     */
    public final List<ImMessage> messages;
    public final LayoutInflater inflater;

    public MessageListAdapter(FragmentActivity activity, int chatType, Conversation2 conversation) {
        this.chatType = chatType;
        this.activity = activity;
        this.conversation = conversation;
        this.messages = new ArrayList();
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Receives the batch through the callback passed in fetchRemoteHistory. The filtered batch is
     * inserted at index 0 in its given order, and notifying that range shifts the existing rows
     * down.
     */
    private void prependMessages(List<? extends ImMessage> fetchedMessages) {
        if (fetchedMessages.size() <= 0) {
            return;
        }
        List<ImMessage> filtered = filterVisible(fetchedMessages);
        if (filtered.size() > 0) {
            this.messages.addAll(0, filtered);
            notifyItemRangeInserted(0, filtered.size());
        }
    }

    /**
     * Keeps input order. The result can be smaller than the input or empty, and callers notify
     * only when something is left.
     */
    public final List<ImMessage> filterVisible(List<? extends ImMessage> candidates) {
        List<ImMessage> filtered = new ArrayList();
        for (ImMessage message : candidates) {
            if (MessageTypes.isDisplayable(message)) {
                filtered.add(message);
            }
        }
        return filtered;
    }

    /**
     * 取缓存中的消息来显示，没有时加载历史消息
     *
     * @return true - 本地有消息，false - 本地无消息
     */
    public boolean loadCachedMessages() {
        // A null or empty cache falls through to a remote fetch, which then has no anchor uuid
        // because the list is still empty.
        List<? extends ImMessage> cached = IM.getInstance(BaseApp.context).getMessages(conversation);
        if (cached != null && cached.size() > 0) {
            appendMessages(cached);
            return true;
        } else {
            fetchRemoteHistory();
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Because the normalized type is the view type, RecyclerView reuses a holder only for messages
     * with the same normalized type.
     */
    @Override
    public int getItemViewType(int position) {
        ImMessage msg = messages.get(position);
        int t = MessageTypes.getNormalType(msg);
        return t;
    }

    public void appendIfNotLast(ImMessage message) {
        ImMessage impl = null;
        int i = getItemCount() - 1;
        if (isValidPosition(i)) {
            impl = messages.get(i);
        }
        // Compares by reference: the same object already at the end is skipped, but an equal copy
        // is appended again. An empty list has no last item, so the message is appended.
        if (impl != message)
            appendMessages(Collections.singletonList(message));
    }

    public void appendMessages(List<? extends ImMessage> newMessages) {
        if (newMessages == null)
            return;
        List<ImMessage> filtered = filterVisible(newMessages);
        if (filtered.size() > 0) {
            // The old size is where the insert starts. With 5 items and 3 new messages of which 2
            // are displayable, positions 5 and 6 are notified.
            int i = messages.size();
            messages.addAll(filtered);
            notifyItemRangeInserted(i, filtered.size());
        }
    }

    public void fetchRemoteHistory() {
        if (conversation == null)
            return;
        // Anchors the request on the uuid of the first item, or null when the list is empty; the
        // request passes chatType and a count of 10.
        String earliestMessageUuid = null;
        if (messages.size() > 0)
            earliestMessageUuid = messages.get(0).getUuid();
        IM.getInstance(BaseApp.context).loadMessages(chatType,
                earliestMessageUuid, 10, MessageListAdapter.this::prependMessages);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        // Neighbours are null at the list edges; the base holder uses prevMessage to decide on the
        // time header.
        ImMessage current = isValidPosition(position) ? messages.get(position) : null;
        ImMessage prev = isValidPosition(position - 1) ? messages.get(position - 1) : null;
        ImMessage next = isValidPosition(position + 1) ? messages.get(position + 1) : null;
        holder.bind(current, prev, next);
    }

    public final boolean isValidPosition(int position) {
        return position >= 0 && position < messages.size();
    }

    @Override
    @NonNull
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MessageViewHolder holder;
        // Type28 has its own layout and skips the direction check. Every other type has to be sent
        // or inbound, or holder creation throws.
        if (MessageTypes.isType28(viewType)) {
            View itemView = inflater.inflate(2131558536, parent, false);
            holder = new SafeModeViewHolder(activity, conversation, itemView);
        }  else {
            int layout;
            if (MessageTypes.isSent(viewType)) {
                layout = 2131558548;
            } else if (MessageTypes.isInbound(viewType)) {
                layout = 2131558542;
            } else {
                throw new IllegalStateException("can't find this type layout:" + viewType);
            }
            View itemView = inflater.inflate(layout, parent, false);
            if (MessageTypes.isTextMessage(viewType)
                    || MessageTypes.isType29(viewType)) {
                holder = new DefaultMessageViewHolder(activity, conversation, itemView);
            } else if (MessageTypes.isImageType(viewType)
                    || MessageTypes.isType13(viewType)
                    || MessageTypes.isType31(viewType)) {
                holder = new ImageMessageViewHolder(activity, conversation, itemView);
            } else if (MessageTypes.isType33(viewType)) {
                holder = new VoiceMessageViewHolder(activity, conversation, itemView);
            } else if (MessageTypes.isLinkMessage(viewType) || MessageTypes.isType27(viewType)) {
                holder = new LinkMessageViewHolder(activity, conversation, itemView);
            } else if (MessageTypes.isType22(viewType) || MessageTypes.isType23(viewType)) {
                holder = new TextMessageViewHolder(activity, conversation, itemView);
            } else if (MessageTypes.isType19(viewType)) {
                holder = new LikeMessageViewHolder(activity, conversation, itemView);
            } else if (MessageTypes.isType30(viewType)) {
                holder = new SafeImageMessageViewHolder(activity, conversation, itemView);
            } else if (MessageTypes.isType1001(viewType)) {
                holder = new RequestSafeModeViewHolder(activity, conversation, itemView);
            } else {
                // Types without a dedicated holder fall back to DefaultMessageViewHolder.
                holder = new DefaultMessageViewHolder(activity, conversation, itemView);
            }
        }
        // Subscribes once per created holder rather than per bind, so a recycled holder keeps its
        // observers.
        holder.subscribeToUpdates(chatType);
        return holder;
    }

    /**
     * Keeps the current message and both account infos, and calls bindContent only when all three
     * are set, from whichever path supplies the last one.
     */
    public static abstract class MessageViewHolder extends RecyclerView.ViewHolder {

        public FragmentActivity activity;
        public Conversation2 conversation;
        /**
         * True once bindContent has run for the current message; bindIfReady resets it.
         */
        public boolean bound;
        public final Observer<AccountInfo> receiverInfoObserver;
        public final Observer<AccountInfo> senderInfoObserver;
        public ImMessage message;
        public ImMessage prevMessage;
        public ImMessage nextMessage;
        public AccountInfo receiverInfo;
        public AccountInfo senderInfo;

        /**
         * Each observer is created once per holder and kept in a field, so the same instance is
         * registered with the live data.
         */
        public MessageViewHolder(FragmentActivity activity, Conversation2 conversation, @NonNull View itemView) {
            super(itemView);
            this.activity = activity;
            this.conversation = conversation;
            senderInfoObserver = MessageViewHolder.this::onSenderInfoChanged;
            receiverInfoObserver = u -> {
                onReceiverInfoChanged(u);
            };
        }

        /**
         * Sender info follows the account live data, and receiver info follows the UserInfoManager
         * live data for chatType, both tied to the activity's lifecycle. The activity has to be a
         * BaseActivity or the cast throws; a null account from the request shows a toast.
         */
        public void subscribeToUpdates(int chatType) {
            AccountManager.getInstance().getAccountLiveData().observe(activity, senderInfoObserver);
            UserInfoManager.getInstance().getOrCreateLiveData(chatType).observe(activity, receiverInfoObserver);
            UserInfoManager.getInstance().requestAccountInfo(chatType, ((BaseActivity) activity).add((WeakConsumer<AccountInfo>) receiverAccountInfo -> {
                if(receiverAccountInfo == null){
                    DeviceUtils.showShortToast(BaseApp.context, 2131886562);
                }
            }));
        }

        /**
         * Null updates are ignored, so the last known info is kept.
         */
        public final void onSenderInfoChanged(AccountInfo info) {
            if (info == null) {
                return;
            }
            senderInfo = info;
            tryBind();
        }

        /**
         * Hook that runs on every sender or receiver update once both are known, even after the
         * content has been bound.
         */
        public void onBothInfoReady(@NotNull AccountInfo sender, @NotNull AccountInfo receiver) {
        }


        /**
         * bindIfReady runs only while the holder is not bound, so later info updates reach
         * onBothInfoReady but do not rebind the content.
         */
        public final void tryBind() {
            if (receiverInfo != null && senderInfo != null) {
                onBothInfoReady(senderInfo, receiverInfo);
            }
            if (!bound) {
                bindIfReady();
            }
        }

        public final void onReceiverInfoChanged(AccountInfo info) {
            if (info == null) {
                return;
            }
            receiverInfo = info;
            tryBind();
        }

        /**
         * Called from onBindViewHolder each time a position is bound, so a recycled holder
         * receives its new message here.
         */
        public void bind(ImMessage message, ImMessage prevMessage, ImMessage nextMessage) {
            this.message = message;
            // FLAG_SECURE applies to the whole window; this adapter adds it but does not clear it
            // when other messages are bound.
            if (MessageTypes.isSpecialPayload(message)) {
                Window window = activity.getWindow();
                if (window != null) {
                    // 禁止截屏
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            // Received messages are passed to saveMessage on every bind, including rebinds of the
            // same row.
            if (message.getDirection() == Direct.RECEIVE) {
                IM.getInstance(BaseApp.context).saveMessage(message);
            }
            this.prevMessage = prevMessage;
            this.nextMessage = nextMessage;
            bindIfReady();
        }

        public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo sender, @NotNull AccountInfo receiver) {
        }

        /**
         * For example, if bind runs before any info arrives, bound stays false. When sender info
         * arrives it is still false, and when receiver info arrives tryBind calls this method,
         * bindContent runs and bound becomes true.
         */
        public final void bindIfReady() {
            // Reset first, so a new message that is not ready yet leaves bound false and tryBind
            // can bind it later.
            bound = false;
            if (message == null) {
                return;
            }
            if (receiverInfo == null) {
                return;
            }
            if (senderInfo == null) {
                return;
            }
            bindContent(message, senderInfo, receiverInfo);
            bound = true;
        }
    }
}

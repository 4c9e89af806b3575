/*
 * Routes batches of chat messages to registered callbacks, split by direction, with every list
 * change and every delivery run on the main looper. The add, remove and post methods do no work
 * themselves: each wraps its argument in a handler message, and handleMessage later applies it in
 * posting order. Incoming messages go to receiveListeners and outgoing ones to sendListeners.
 * Within that list, each entry whose type is 0 or equals the message id gets the callback. Because
 * the lists change only on handler turns, a callback can register or unregister during delivery
 * without disturbing the loop that is calling it.
 */
package chat.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrelix.fadfad.im.Direct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import app.im.api.ImMessage;

/**
 * 消息分发总线:按收 / 发方向把消息派发给已注册的监听者。
 * <p>
 * <p>使用模式:
 * <pre>
 * MessageDispatcher dispatcher = new MessageDispatcher();
 * dispatcher.addReceiveListener(0, cb);      // 监听收到的消息,0 表示不过滤
 * dispatcher.addSendListener(type, cb);      // 监听发出的消息
 * dispatcher.postMessages(msgs);             // 异步投递到主线程
 * dispatcher.removeListener(cb);             // 退订
 * </pre>
 * <p>
 * <p>main thread 投递用 mainLooper 内置 Handler，listener 回调都在主线程触发。
 */
public class MessageDispatcher {

    /**
     * Called on the main thread once per matching entry, so a callback registered twice under
     * matching types runs twice for one message.
     */
    public interface MessageCallback {
        void onMessage(@NotNull ImMessage message);
    }

    /** 监听条目:类型 + 回调。 */
    public static class ListenerEntry {
        /**
         * Filter value: 0 accepts every message, any other value is compared with the message id
         * in notifyListeners.
         */
        public final int type;
        public final MessageCallback callback;
        public ListenerEntry(int type, @NotNull MessageCallback callback) {
            this.type = type;
            this.callback = callback;
        }
    }

    /**
     * Among the methods here, handleMessage alone changes these lists, and on the same looper that
     * dispatchMessages reads them.
     */
    public final List<ListenerEntry> receiveListeners = new ArrayList<>();
    public final List<ListenerEntry> sendListeners = new ArrayList<>();

    /** 主线程 handler,所有 list 改动 + onMessage 都通过它投递。 */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages run in the order they were posted. An add posted before postMessages
            // therefore sees that batch, and a remove posted after a batch still lets that batch
            // reach the callback.
            switch (msg.what) {
                case MSG_ADD_LISTENER:
                    List<ListenerEntry> target;
                    // arg1 picks the list: 1 is receive, 2 is send, and any other value drops the
                    // entry without registering it.
                    if (msg.arg1 == 1) {
                        target = receiveListeners;
                    } else if (msg.arg1 == 2) {
                        target = sendListeners;
                    } else {
                        return;
                    }
                    target.add((ListenerEntry) msg.obj);
                    break;
                case MSG_REMOVE_LISTENER:
                    // One remove clears the callback from both lists, so callers need not remember
                    // which direction they subscribed to.
                    MessageCallback cb = (MessageCallback) msg.obj;
                    removeListenerFrom(receiveListeners, cb);
                    removeListenerFrom(sendListeners, cb);
                    break;
                case MSG_MESSAGE:
                    @SuppressWarnings("unchecked")
                    List<ImMessage> msgs = (List<ImMessage>) msg.obj;
                    dispatchMessages(msgs);
                    break;
                default:
                    break;
            }
        }
    };

    private static final int MSG_ADD_LISTENER = 1;
    private static final int MSG_REMOVE_LISTENER = 2;
    private static final int MSG_MESSAGE = 3;

    /** 注册"收到消息"监听,type=0 表示不过滤。 */
    public void addReceiveListener(int type, MessageCallback callback) {
        // Registration is deferred to a later main-loop turn. A direct dispatchMessages call made
        // before that turn does not reach this callback.
        handler.sendMessage(Message.obtain(handler, MSG_ADD_LISTENER, 1, 0,
                new ListenerEntry(type, callback)));
    }

    /** 注册"发出消息"监听,type=0 表示不过滤。 */
    public void addSendListener(int type, @NotNull MessageCallback callback) {
        handler.sendMessage(Message.obtain(handler, MSG_ADD_LISTENER, 2, 0,
                new ListenerEntry(type, callback)));
    }

    /**
     * 异步分发一批消息到两类监听者。
     */
    public void postMessages(List<? extends ImMessage> messages) {
        // A null or empty batch posts nothing, so no handler turn is spent on it.
        if (messages == null || messages.size() <= 0) return;
        // The list object itself travels in msg.obj and is cast back in handleMessage.
        handler.sendMessage(Message.obtain(handler, MSG_MESSAGE, messages));
    }

    /** 撤销订阅(receive 列表 + send 列表都扫一遍,不必调用方分类型)。 */
    public void removeListener(MessageCallback callback) {
        if (callback == null) return;
        handler.sendMessage(Message.obtain(handler, MSG_REMOVE_LISTENER, callback));
    }

    // ----- 内部 -----

    public final void removeListenerFrom(List<ListenerEntry> list, MessageCallback cb) {
        if (list == null || list.size() <= 0 || cb == null) return;
        Iterator<ListenerEntry> iter = list.iterator();
        while (iter.hasNext()) {
            ListenerEntry e = iter.next();
            // Matching is by identity and removes every entry holding the callback. A callback
            // registered under types 0 and 5 loses both entries in one pass.
            if (e != null && e.callback == cb) {
                iter.remove();
            }
        }
    }

    public final void dispatchMessages(List<? extends ImMessage> messages) {
        if (messages == null || messages.size() <= 0) return;
        for (ImMessage msg : messages) {
            // Null elements are skipped rather than stopping the batch.
            if (msg == null) continue;
            Direct direct = msg.getDirection();
            List<ListenerEntry> listeners;
            if (direct == Direct.RECEIVE) {
                listeners = receiveListeners;
            } else if (direct == Direct.SEND) {
                listeners = sendListeners;
            } else {
                // Messages whose direction is neither RECEIVE nor SEND reach no listener.
                continue;
            }
            notifyListeners(listeners, msg);
        }
    }

    public final void notifyListeners(List<ListenerEntry> listeners, ImMessage msg) {
        if (listeners == null || listeners.size() <= 0 || msg == null) return;
        int type = msg.getId();
        // A callback that adds or removes listeners only posts a handler message, so this list
        // does not change during the loop.
        for (ListenerEntry listener : listeners) {
            // Type 0 matches every message. Any other value must equal msg.getId(), the peer's
            // uid, exactly.
            if (listener.type == 0 || listener.type == type) {
                listener.callback.onMessage(msg);
            }
        }
    }
}

/*
 * Runs one-to-one voice calls through a single shared instance. It turns incoming IM messages into
 * call sessions, asks the server for a channel token when a call is sent or accepted, and joins an
 * Agora RtcEngine channel. It then moves a DEFAULT, CONNECTING, CONNECTED state machine as engine
 * callbacks arrive, posting them to the main thread before they touch state. Each change is
 * broadcast to registered CallListener objects, and the constructor's own listener turns them into
 * UI: a sliding in-app banner, a floating call window and an ongoing notification. The state,
 * role, peerUid and session fields are shared by every path, so peerUid and role must be read
 * before a reset clears them.
 */
package com.lorrelix.social.xjfad.manager.call;

import static com.lorrelix.social.xjfad.base.BaseApp._APP;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseActivity;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.launch.LauncherActivity;

import app.account.AccountManager;
import app.account.DeepLinkRouter;
import app.account.FloatWindowManager;
import app.account.RouteAction;
import app.account.SensorsTracker;
import app.account.UserInfoManager;
import app.device.Clock;
import app.device.DeviceUtils;
import app.downtime.ApiRequests;
import app.ui.lifecycle.WeakAction;
import app.ui.lifecycle.WeakConsumer;
import chat.message.MessageTypes;
import app.net.model.ChannelToken;
import app.ui.SwipeUpDismissListener;
import app.call.window.CallFloatWindow;
import app.im.api.ImMessage;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Extends RouteAction so it can be run as an action; run() tears down whatever call is in
 * progress.
 */
public class PhoneCallManager extends RouteAction {

    /**
     * Receives call state changes.
     */
    public static interface CallListener {

        void onCallIncoming(CallSession session);

        void onCallConnecting(Role role, int peerUid);

        void onCallConnected(Role role, int peerUid);

        void onCallSending(int uid);

        void onCallRejected(int uid);

        /**
         * Receives the peer uid saved before handleChannelLevel reset the fields; when cancelCall
         * leaves the channel after onJoinFailed already cleared peerUid, the value passed is 0.
         */
        void onCallHungUp(int peerUid);
    }

    /**
     * Gives empty bodies for five callbacks but not onCallHungUp, so every subclass, including the
     * constructor's listener, must implement that one.
     */
    public static abstract class CallListenerAdapter implements CallListener {

        @Override
        public void onCallIncoming(CallSession session) {

        }

        @Override
        public void onCallConnecting(Role role, int peerUid) {

        }

        @Override
        public void onCallConnected(Role role, int peerUid) {

        }

        @Override
        public void onCallSending(int uid) {

        }

        @Override
        public void onCallRejected(int uid) {

        }
    }

    /**
     * Set once by getInstance; the second null check inside the lock stops two threads from each
     * building an instance.
     */
    public static PhoneCallManager instance;

    /**
     * Forces creation so the constructor registers the IM receive listener before any call message
     * arrives.
     */
    public static void ensureInstance() {
        PhoneCallManager.getInstance();
    }

    public static PhoneCallManager getInstance() {
        if (instance == null) {
            synchronized (PhoneCallManager.class) {
                if (instance == null) {
                    instance = new PhoneCallManager();
                }
            }
        }
        return instance;
    }

    public enum State {DEFAULT, CONNECTING, CONNECTED,}

    public enum Role {SENDER, RECEIVER}


    private final static String PHONE_CALL_NOTIFICATION_CHANNEL_ID = "phone_call_notification_channel";
    /**
     * A fixed id, so posting again replaces the ongoing call notification and cancelNotification
     * removes it.
     */
    private final static int PHONE_CALL_NOTIFICATION_ID = 190;


    public PhoneCallManager() {
        // Every received IM message goes to handleMessage, which acts only on call-related types.
        IM.getInstance(_APP).getMessageStore().addReceiveListener(0, this::handleMessage);
        // Registered first, so this listener sees each event before any listener added later.
        addListener(new CallListenerAdapter() {

            @Override
            public void onCallIncoming(CallSession session) {
                // The banner needs the caller's account info, so it is shown only when the lookup
                // returns data.
                UserInfoManager.getInstance().requestAccountInfo(session.uid, data -> {
                    if (data != null) {
                        showCallView(session, data);
                    }
                });
            }

            @Override
            public void onCallConnecting(Role role, int peerUid) {
                FloatWindowManager.getInstance().hideView("PhoneCall");
            }

            @Override
            public void onCallConnected(Role role, int peerUid) {
                // Only the receiver opens the floating window here; the sender already opened it
                // in onCallSending.
                if (role == Role.RECEIVER) {
                    FloatWindowManager.getInstance().showView("PhoneCall",
                            new CallFloatWindow(_APP));
                    SensorsTracker.getInstance().trackVoiceCallAccepted();
                }

                UserInfoManager.getInstance().requestAccountInfo(peerUid, userInfo -> {
                    if (userInfo != null) {
                        showCallNotification(userInfo);
                    }
                });
            }

            @Override
            public void onCallSending(int uid) {
                FloatWindowManager.getInstance().showView("PhoneCall",
                        new CallFloatWindow(_APP));
            }

            @Override
            public void onCallRejected(int uid) {
                hideCallView(uid);
            }

            @Override
            public void onCallHungUp(int uid) {
                FloatWindowManager.getInstance().hideView("PhoneCall");

                clearCallNotification();
            }
        });
    }

    /**
     * Moves from DEFAULT to CONNECTING in sendCall or acceptCall, to CONNECTED in markConnected,
     * and back to DEFAULT through onJoinFailed or handleChannelLevel.
     */
    public State state = State.DEFAULT; // state
    public Role role;  // meanless when state is default

    /**
     * Uid of the other party while a call is under way, 0 when idle.
     */
    public int peerUid;
    /**
     * Incoming invites keyed by caller uid; a second invite from the same uid replaces the first.
     */
    public final SparseArray<CallSession> sessions = new SparseArray<>();
    public final List<CallListener> listeners = new ArrayList<>();

    /**
     * The outgoing request still in flight; onSendResult drops any reply that arrives while this
     * is null or cancelled.
     */
    public Call pendingCall;

    public final EngineEventHandler eventHandler = new EngineEventHandler();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by joinChannel and set to null by hangup, so the next call builds a new
     * engine.
     */
    public RtcEngine rtcEngine;

    /**
     * Both hold SystemClock.elapsedRealtime milliseconds, set in markConnected and
     * handleChannelLevel.
     */
    public long connectedAt;
    public long hangupAt;

    public boolean muted;

    public boolean speakerOn;

    public static class CallSession {
        public final int uid;
        public final long timestamp;
        public Runnable timeoutTask;

        public CallSession(int uid, long timestamp) {
            this.uid = uid;
            this.timestamp = timestamp;
        }

        /**
         * Expired once more than 28 seconds have passed since the invite's timestamp; for example
         * ts 1,000,000 ms against a clock of 1,029,000 gives 29,000 > 28,000, so the session is
         * expired.
         */
        public boolean isTimeout() {
            return Clock.currentTimeMillis() - timestamp > 28 * 1000;
        }
    }

    /**
     * Receives Agora callbacks on the engine's thread and hands all state work to the main
     * handler.
     */
    public class EngineEventHandler extends IRtcEngineEventHandler {

        /**
         * Cleared before each join and set by the first onLeaveChannel, so later join, leave or
         * offline events from that channel are ignored.
         */
        public boolean leaveHandled;

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Only this user's own join counts as connected.
            if (!leaveHandled && uid == AccountManager.getInstance().getUserId()) {
                getMainHandler(PhoneCallManager.this).post(PhoneCallManager.this::markConnected);
            }
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            if (!leaveHandled) {
                leaveHandled = true;
                getMainHandler(PhoneCallManager.this).post(this::onSelfLeft);
            }
        }


        @Override
        public void onUserOffline(int uid, int reason) {
            if (!leaveHandled) {
                // The peer going offline leads through handleChannelLevel to hangup, whose
                // leaveChannel then brings onLeaveChannel and the final reset.
                getMainHandler(PhoneCallManager.this).post(() -> onUserLeft(uid));
            }
        }

        @Override
        public void onError(int i) {
            super.onError(i);
            // Only reported for tracking; engine errors don't change call state here.
            SensorsTracker.getInstance().trackConnectAgoraFail(i, "onError");
        }

        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            // The callback carries no code, so -100 is passed as the tracking code.
            SensorsTracker.getInstance().trackConnectAgoraFail(-100, "connect lost");
        }

        private void onUserLeft(int uid) {
            handleChannelLevel(uid);
        }

        private void onSelfLeft() {
            handleChannelLevel(AccountManager.getInstance().getUserId());
        }
    }

    public int getPeerUid() {
        return peerUid;
    }

    public int getFromUid() {
        // As sender this returns peerUid, as receiver the own uid, and 0 when there is no role.
        if (role == Role.SENDER) {
            return peerUid;
        } else if (role == Role.RECEIVER) {
            return AccountManager.getInstance().getUserId();
        }
        return 0;
    }

    public int getToUid() {
        // The mirror of getFromUid: the own uid as sender, peerUid as receiver, 0 with no role.
        if (role == Role.SENDER) {
            return AccountManager.getInstance().getUserId();
        } else if (role == Role.RECEIVER) {
            return peerUid;
        }
        return 0;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    @NotNull
    public State getState() {
        return state;
    }

    // ends any running call and drops pending sessions
    @Override
    public void run() {
        // cancelCall handles CONNECTING because the request may still be pending; hangup only
        // leaves the channel, so pending sessions are cleared separately afterwards.
        State state = this.state;
        if (state == State.CONNECTING) {
            cancelCall(peerUid);
        } else if (state == State.CONNECTED) {
            hangup();
        }
        sessions.clear();
    }

    public final void joinChannel(ChannelToken token) {
        // The engine is built once and reused until hangup nulls it; a creation error is logged
        // and leaves it null.
        if (rtcEngine == null) {
            try {
                rtcEngine = RtcEngine.create(_APP, "YOUR_AGORA_APP_ID", eventHandler);
                // Communication profile for two-way talk, starting on the earpiece until
                // setSpeakerOn turns the speaker on.
                rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
                rtcEngine.setEnableSpeakerphone(false);
                rtcEngine.adjustPlaybackSignalVolume(400);
            } catch (Exception e) {
                Log.e("PhoneCall", "rtc init error:", e);
            }
        }
        // The flags are reset for each new call.
        muted = false;
        speakerOn = false;
        int myUid = AccountManager.getInstance().getUserId();
        if (rtcEngine != null) {
            // Must be cleared before joining, or a previous call's leave would make this channel's
            // callbacks be ignored.
            this.eventHandler.leaveHandled = false;
            // State stays CONNECTING until onJoinChannelSuccess posts markConnected.
            rtcEngine.joinChannel(token.token, token.channel, "", myUid);
        } else {
            // Without an engine the call can't go on, so the state returns to DEFAULT.
            onJoinFailed();
        }
    }


    public void addListener(CallListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }


    public void sendCall(int uid) {
        // Only from DEFAULT. The fields are set before onCallSending fires so listeners read the
        // new peer and role, and the returned Call is kept so cancelCall can abort it.
        if (state == State.DEFAULT) {
            peerUid = uid;
            role = Role.SENDER;
            state = State.CONNECTING;

            notifyListeners(listener -> {
                listener.onCallSending(uid);
            });
            pendingCall = ApiRequests.NoteApi.fetchLocationAsync(
                    uid,
                    (c, t) -> this.onSendResult(c, t)
            ); // send req to user
        } else {
            Log.e("PhoneCall", "should not call sendCall, because state =" + state);
        }
    }

    public void cancelCall(int uid) {
        // Only the current peer's call can be cancelled, and only while connecting; any other case
        // is just logged.
        if (peerUid == uid) {
            if (state == State.CONNECTING) {
                if (pendingCall != null) {
                    // Cancelling and nulling pendingCall makes onSendResult drop a late reply.
                    pendingCall.cancel();
                }
                pendingCall = null;
                // Must run before onJoinFailed, which clears the role and peerUid that the
                // missed-call message needs.
                sendCallMissMessage();
                onJoinFailed();         // reset resource
                // Covers the case where the token already arrived and a join is under way.
                if (rtcEngine != null) {
                    rtcEngine.leaveChannel();
                }
            } else {
                Log.e("PhoneCall", "should not cancelCall, because state =" + state);
            }
        } else {
            Log.e("PhoneCall", "cancel state error, uid:" + uid + ",esUid:" + peerUid);
        }
    }

    // 接收到邀请消息
    public final void onInvite(ImMessage message) {
        // Only an idle user records the invite, and any exception from reading the message is
        // swallowed. The ts value is in seconds, so 5 becomes 5,000 ms; a missing ts gives 0,
        // which makes the session count as expired at once.
        try {
            int uid = message.getId();
            if (state == State.DEFAULT) {
                long ts = message.getInt("ts", 0) * 1000L;
                CallSession session = new CallSession(uid, ts);
                sessions.put(uid, session);
                notifyListeners(listener -> {
                    listener.onCallIncoming(session);
                });
            }
        } catch (Exception e) {
            // ignore
        }

    }

    private void handleMessage(ImMessage message) {
        // Dispatches on the normalized message type; any other type is ignored.
        int type = MessageTypes.getNormalType(message);
        if (MessageTypes.isCallType(type)) {
            onInvite(message);
        } else if (MessageTypes.isType22(type)) {
            onRemoteRefuse(message);
        } else if (MessageTypes.isType23(type)) {
            hangup();
        }
    }

    public CallSession getSession(int uid) {
        // Expired sessions are evicted when read, so callers get null for both unknown and stale
        // invites.
        CallSession session = this.sessions.get(uid);
        if (null != session && session.isTimeout()) {
            sessions.remove(session.uid);
            session = null;
        }
        return session;
    }

    public void acceptCall(CallSession session, WeakAction action) {
        // Callers must check for timeout first, for example through getSession, because an expired
        // session throws.
        if (session.isTimeout()) {
            throw new IllegalArgumentException("should not accept a timeout call");
        }
        if (state == State.DEFAULT) {
            // CONNECTING is set before the token request, so a second accept or a sendCall is
            // refused while it is pending.
            state = State.CONNECTING;
            peerUid = session.uid;
            role = Role.RECEIVER;
            ApiRequests.NoteApi.fetchLocation(peerUid, (c, info) -> {
                onAcceptResult(session, action, c, info);
            });
        } else {
            Log.e("PhoneCall", "can't accept, state=" + state);
        }
    }

    private void onAcceptResult(CallSession session, WeakAction action, Integer c, ChannelToken info) {
        // A missing token, or an invite that expired while waiting, resets state, runs the
        // caller's action and shows one of two messages depending on whether the code is 20095.
        if (info == null || session.isTimeout()) {
            onJoinFailed(); // reset state
            action.run();
            if (c == 20095) {
                DeviceUtils.showLongToast(_APP, 2131886109);
            } else {
                DeviceUtils.showLongToast(_APP, 2131886110);
            }
        } else {
            // The session is dropped only on success, and joining then goes on as for a sender.
            sessions.remove(session.uid); // clear session info
            joinChannel(info);
        }
    }

    public void refuseCall(CallSession session, WeakConsumer<Boolean> callback) {
        // Throws for an expired invite or for the invite now being accepted; other pending invites
        // can still be refused during a call.
        if (session.isTimeout()) {
            throw new IllegalStateException("should not refuse a timeout call");
        }
        if (state == State.CONNECTING && peerUid == session.uid) {
            throw new IllegalStateException("can't refuse a connecting call");
        }
        ApiRequests.NoteApi.deleteItem(session.uid, c -> {
            onRefuseResult(session, callback, c);
        });
    }

    private void onRefuseResult(CallSession session, WeakConsumer<Boolean> callback, Integer c) {
        // Code 0 removes the session and reports true; any other code keeps it and reports false.
        if (c == 0) {
            sessions.remove(session.uid);
        }
        callback.accept(c == 0);
    }


    private void onSendResult(Integer c, ChannelToken token) {
        // A null or cancelled pendingCall means cancelCall already ended this attempt, so the
        // reply is dropped.
        if (pendingCall != null && !pendingCall.isCanceled()) {
            if (token != null) {
                joinChannel(token); // join rtc channel, then wait for the join callback to change state
            } else {
                if (c == 0) { // no channel, deliver a missed-call message
                    // Sent before onJoinFailed below because it needs role and peerUid.
                    sendCallMissMessage();
                } else if (c == 20096) {
                    DeviceUtils.showLongToast(_APP, 2131886166);
                } else {
                    DeviceUtils.showLongToast(_APP, 2131886787);
                }
                onJoinFailed(); // reset state
            }
        }
        // Cleared in every case so a later cancelCall doesn't cancel a request that has finished.
        pendingCall = null;
    }

    public final void onRemoteRefuse(ImMessage message) {
        try {
            // Only acted on when idle: the session is removed and onCallRejected lets the
            // constructor's listener slide the banner away.
            if (state == State.DEFAULT) {
                int uid = message.getId();
                sessions.remove(uid);
                notifyListeners(listener -> {
                    listener.onCallRejected(uid);
                });
            } else {
                // refuse in other state, ignore
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void hangup() {
        // Only leaves the channel; state resets later, when onLeaveChannel reaches
        // handleChannelLevel. Nulling rtcEngine makes the next joinChannel build a new engine.
        if (state == State.CONNECTED || state == State.CONNECTING) {
            if (rtcEngine != null) {
                rtcEngine.leaveChannel(); // leave channel
                rtcEngine = null;
            }
        } else {
            // error state, need ignore it
            Log.d("PhoneCall", "hangup failed");
        }
    }

    public long getCallDuration() {
        // While connected this measures up to now, otherwise up to hangupAt; for example
        // connectedAt 10,000 and hangupAt 75,500 give 65,500 ms.
        long endTime = state == State.CONNECTED ? SystemClock.elapsedRealtime() : hangupAt;
        return endTime - connectedAt;
    }



    //////////////////////////////////////////////////////
    //////////  operations
    //////////////

    public static Handler getMainHandler(PhoneCallManager manager) {
        // Lets the inner event handler post its work to the main thread.
        return manager.mainHandler;
    }


    private void notifyConnecting(CallListener listener) {
        listener.onCallConnecting(role, peerUid);
    }

    private void notifyConnected(CallListener listener) {
        listener.onCallConnected(role, peerUid);
    }

    public final void markConnected() {
        // Ignored unless connecting, so a late join callback after a cancel or failure doesn't
        // revive the call.
        if (state == State.CONNECTING) {
            Log.d("PhoneCall", "join success");
            state = State.CONNECTED;
            connectedAt = SystemClock.elapsedRealtime();
            // Listeners get role and peerUid as they were set for this call.
            notifyListeners(this::notifyConnected);
            SensorsTracker.getInstance().trackConnectAgoraSuccess();
        } else {
            Log.d("PhoneCall", "use joined state error: " + state);
        }
    }

    public final void onJoinFailed() {
        // Resets only from CONNECTING. Listeners get onCallConnecting before peerUid and role are
        // cleared, so they still see the failed call's values, and the constructor's listener
        // hides the floating window on it.
        if (state == State.CONNECTING) {
            Log.d("PhoneCall", "join failed");
            state = State.DEFAULT;
            notifyListeners(this::notifyConnecting);
            peerUid = 0;
            role = null;
        }
    }

    public final void handleChannelLevel(int uid) {
        int myUid = AccountManager.getInstance().getUserId();
        Log.d("PhoneCall", "on level channel:" + uid + ",myUid:" + myUid + ",state:" + state);
        if (uid == myUid) { // self leave
            // Taken first so the finish message's duration uses it.
            hangupAt = SystemClock.elapsedRealtime();
            // send finish info
            if (role == Role.SENDER) {
                // Must come before role and peerUid are cleared below.
                sendCallFinishMessage();
            }

            // Saved so listeners still receive the peer after the field is reset.
            int pUid = peerUid;
            peerUid = 0;
            role = null;
            state = State.DEFAULT;
            notifyListeners(listener -> listener.onCallHungUp(pUid));
        } else { // user leave and force leave
            // Any other uid leaving ends the call from this side, and the self-leave that follows
            // does the reset.
            hangup();
        }
    }

    public final void sendCallFinishMessage() {
        if (role == Role.SENDER && peerUid != 0) {
            // Copied to locals because handleChannelLevel resets peerUid right after this returns,
            // before the async lookup finishes. The division truncates, so 65,500 ms becomes 65
            // seconds.
            int peerUid = this.peerUid;
            IM im = IM.getInstance(_APP);
            final int duration = (int) ((hangupAt - connectedAt) / 1000);

            // The message is sent only once the peer's safe-mode flag is known.
            queryUserInfo(peerUid, isSafety -> {
                ImMessage msg = IM.getInstance(_APP).createTextMessage("[call finish]",
                        false, peerUid);
                msg.putInt("duration", duration);
                msg.putInt("type", 23);
                msg.putBoolean("safe_mode_attribute", isSafety);
                im.sendMessage(msg);
            });
        }
    }

    public final void sendCallMissMessage() {
        if (role == Role.SENDER && peerUid != 0) {
            // Copied for the same reason as in sendCallFinishMessage: the caller clears peerUid
            // before the lookup answers.
            int peerUid = this.peerUid;
            IM im = IM.getInstance(_APP);
            queryUserInfo(peerUid, isSafety -> {
                ImMessage msg = IM.getInstance(_APP).createTextMessage("[call miss]",
                        false, peerUid);
                msg.putInt("type", 22);
                msg.putBoolean("safe_mode_attribute", isSafety);
                im.sendMessage(msg);
            });
        }
    }

    public final void queryUserInfo(int uid, WeakConsumer<Boolean> callback) {
        ApiRequests.NoteApi.fetchAccount(uid, (c, info) -> {
            // A failed lookup or a null account reports false.
            callback.accept(info != null && info.isSafeMode());
        });
    }

    public void notifyListeners(WeakConsumer<CallListener> callback) {
        // Iterates over a copy so listeners can add or remove themselves during dispatch.
        ArrayList<CallListener> tempList = new ArrayList<>(listeners);
        for (CallListener listener : tempList) {
            callback.accept(listener);
        }
    }

    public boolean setSpeakerOn(boolean enable) {
        // Changes only while connected and when the engine returns ERR_OK; otherwise the stored
        // flag is kept and false is returned.
        if (state == State.CONNECTED && rtcEngine != null &&
                rtcEngine.setEnableSpeakerphone(enable) == Constants.ERR_OK) {
            this.speakerOn = enable;
            return true;
        } else {
            // error state
            return false;
        }
    }

    public boolean muteLocalAudio(boolean mute) {
        // Same rule as setSpeakerOn: the muted flag changes only on an accepted engine call.
        if (state == State.CONNECTED && rtcEngine != null &&
                rtcEngine.muteLocalAudioStream(mute) == Constants.ERR_OK) {
            this.muted = mute;
            return true;
        } else {
            // error state
            return false;
        }
    }

    public static void postCallNotification(@NotNull AccountInfo userInfo) {
        NotificationManager manager = (NotificationManager)
                _APP.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        final String channelName = _APP.getString(2131886618);
        // Channels exist from Android O on; the channel is created only the first time, so the
        // settings of an existing channel are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(PHONE_CALL_NOTIFICATION_CHANNEL_ID);
            if (null == channel) {
                channel = new NotificationChannel(PHONE_CALL_NOTIFICATION_CHANNEL_ID, channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setShowBadge(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    channel.setAllowBubbles(true);
                }
                channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(_APP, PHONE_CALL_NOTIFICATION_CHANNEL_ID);
        // Tapping opens the launcher with a call deep link; the fixed request code 100 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
        Intent intent = new Intent(_APP, LauncherActivity.class);
        DeepLinkRouter.putCallLink(intent);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(_APP, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(2131689476);
        builder.setContentTitle(userInfo.nickname);
        builder.setContentText(_APP.getString(2131886616));
        builder.setAutoCancel(false);

        Notification notification = builder.build();
        // Assigning the flags replaces the builder's flags; together they keep the notification
        // from being swiped away while the call lasts.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        manager.notify(PHONE_CALL_NOTIFICATION_ID, notification);
    }

    public static void cancelNotification() {
        NotificationManager manager = (NotificationManager)
                _APP.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.cancel(PHONE_CALL_NOTIFICATION_ID);
    }


    public static void showCallView(final CallSession session, @NotNull final AccountInfo ud) {
        Activity a = BaseApp.currentActivity;
        // Any banner for the same caller is removed first, so at most one is shown per uid.
        removeCallView(session.uid);
        // Shown only for a starred account, a live invite and a current BaseActivity that allows a
        // reminder for this uid.
        if (!ud.isStar() || session.isTimeout() || !(a instanceof BaseActivity)) {
            return;
        }
        if (!((BaseActivity) a).canShowReminder(session.uid)) {
            return;
        }
        final ViewGroup cv = a.findViewById(android.R.id.content);
        if (cv != null) {
            final View callNotificationView = LayoutInflater.from(a).inflate(2131558619, cv, false);

            // The tag lets removeCallView find this banner by session uid.
            callNotificationView.setTag(session);
            try {
                callNotificationView.setOnTouchListener(new SwipeUpDismissListener() {
                    @Override
                    public void onSwipeUp() {
                        hideCallView(session.uid);
                    }
                });
                ImageView aviv = callNotificationView.findViewById(R.id.icon);
                TextView nameTv = callNotificationView.findViewById(2131362343);
                TextView messageTv = callNotificationView.findViewById(R.id.message);
                TextView sendTv = callNotificationView.findViewById(2131362367);
                // set default img
                {
                    aviv.setImageResource(2131231067);
                    aviv.setColorFilter(_APP.getResources().getColor(2131099711));
                }
                nameTv.setText(ud.nickname);
                messageTv.setText(2131886355);
                // Opens the chat, cancels the pending auto-hide and removes the banner at once,
                // without the slide-out.
                sendTv.setOnClickListener(v -> {
                    a.startActivity(ChatActivity.createChatIntent(a, session.uid));
                    callNotificationView.removeCallbacks(session.timeoutTask); // remove timeout work
                    cv.removeView(callNotificationView);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                });
                sendTv.setText(2131886879);
                cv.addView(callNotificationView);
                // Read right after addView, before layout, so both may be 0 and -200 px is used
                // instead; top 0 and height 150 would give -150.
                int top = callNotificationView.getTop();
                int h = callNotificationView.getMeasuredHeight();
                int translation = -(top + h);
                if (translation == 0) {
                    translation = -200;
                }
                ObjectAnimator animator = ObjectAnimator.ofFloat(callNotificationView,
                        "translationY", translation, 0);
                animator.setInterpolator(new BounceInterpolator());
                animator.setDuration(1000);
                animator.start();
                // The 5-second auto-hide starts only after the bounce ends, and it is stored on
                // the session so removeCallView and the click handler can cancel it.
                animator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Runnable timeoutTask = () -> hideCallView(session.uid);
                        session.timeoutTask = timeoutTask;
                        callNotificationView.postDelayed(timeoutTask, 5 * 1000); // 5s
                    }
                });

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void removeCallView(int uid) {
        Activity a = BaseApp.currentActivity;
        if (a != null) {
            final ViewGroup cv = a.findViewById(android.R.id.content);
            if (cv != null) {
                final int count = cv.getChildCount();
                View targetView = null;
                CallSession session = null;
                // Only the first child tagged with a session of this uid is taken.
                for (int i = 0; i < count; ++i) {
                    final View v = cv.getChildAt(i);
                    Object tag = v.getTag();
                    if (tag instanceof CallSession) {
                        session = (CallSession) tag;
                        if (session.uid == uid) {
                            targetView = v;
                            break;
                        }
                    }
                }
                if (targetView != null) {

                    // Stops the pending auto-hide so it won't run after the banner is gone.
                    targetView.removeCallbacks(session.timeoutTask);

                    int top = targetView.getTop();
                    int h = targetView.getHeight();
                    // Slides the banner up by its height plus its top offset, or by 200 px when
                    // that sum is 0, and removes it when the 300 ms animation ends.
                    int translation = -h - top;
                    translation = translation == 0 ? -200 : translation;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(targetView,
                            "translationY", 0, translation);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(300);
                    animator.start();
                    final View finalTargetView = targetView;
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            cv.removeView(finalTargetView);
                        }
                    });
                }
            }
        }
    }


    /**
     * hideCallView, showCallNotification and clearCallNotification just forward, and the
     * constructor's listener calls them.
     */
    public static void hideCallView(int peerUid) {
        removeCallView(peerUid);
    }

    public static void showCallNotification(AccountInfo userInfo) {
        postCallNotification(userInfo);
    }

    public static void clearCallNotification() {
        cancelNotification();
    }
}

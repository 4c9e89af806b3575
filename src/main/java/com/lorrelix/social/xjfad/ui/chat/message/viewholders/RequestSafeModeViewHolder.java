/*
 * Renders a chat message that asks the peer to switch to private mode, and lets each side act on
 * it. bindContent fills the text and icon. bindState then turns the stored "status" int and the
 * message direction into button labels, click handlers and a status line, which bindButtons
 * applies. Clicks send a revoke or refuse call, or open a confirm dialog whose yes asks the
 * ChatActivity to agree; each result callback writes the new status into the message and calls
 * bindState again. A weakly held StatusListener on the message store copies status changes from
 * incoming messages with the same uuid into currentMessage.
 */
package com.lorrelix.social.xjfad.ui.chat.message.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.fadfad.im.Direct;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.bean.AccountInfo;
import com.lorrelix.social.xjfad.im.IM;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;

import app.ui.lifecycle.WeakConsumer;
import chat.message.MessageDispatcher;
import chat.message.MessageTypes;
import app.downtime.ApiRequests;
import app.account.SensorsTracker;
import app.dialog.ConfirmDialog;
import app.dialog.PrivateModeDialog;
import app.chat.message.holder.MediaMessageViewHolder;
import app.ui.LoadingDialog;
import app.im.api.Conversation2;
import app.im.api.ImMessage;
import kotlin.Unit;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class RequestSafeModeViewHolder extends MediaMessageViewHolder {
    public final TextView messageText, leftButton, rightButton, statusText;
    public final ImageView iconView;

    /**
     * Assigned at the end of bindContent; StatusListener reads it and ignores callbacks while it
     * is still null.
     */
    public ImMessage currentMessage;

    public RequestSafeModeViewHolder(FragmentActivity activity, Conversation2 conversation2, @NonNull View itemView) {
        super(activity, conversation2, itemView);
        // Shows the request_safe_mode section of the item layout; the text, buttons, icon and
        // status views below are all looked up inside that section.
        itemView.findViewById(R.id.request_safe_mode).setVisibility(View.VISIBLE);
        View view = itemView.findViewById(R.id.request_safe_mode);
        messageText = view.findViewById(R.id.message);
        leftButton = view.findViewById(R.id.left);
        rightButton = view.findViewById(R.id.right);
        iconView = view.findViewById(R.id.icon);
        statusText = view.findViewById(R.id.status);
    }

    @Override
    public void bindContent(@NotNull ImMessage message, @NotNull AccountInfo me, @NotNull AccountInfo receiverInfo) {
        super.bindContent(message, me, receiverInfo);
        messageText.setText(message.getText());
        // The icon view may be missing from the layout, so it is only set up when found; it is
        // shown only for received requests and opens PrivateModeDialog on tap.
        if (iconView != null) {
            iconView.setVisibility(message.getDirection() == Direct.RECEIVE ? View.VISIBLE : View.GONE);
            iconView.setOnClickListener(this::onIconClick);
        }
        bindState(message);
        // A new listener for the peer uid is added on every bind; it holds this holder weakly and
        // unregisters itself once the holder has been collected.
        IM.getInstance(BaseApp.context).getMessageStore().addReceiveListener(this.receiverInfo.getUid(), new StatusListener(this));
        currentMessage = message;
    }

    @Override
    public void showProgress(ProgressBar progressBar, TextView retryView, int msgType) {
        super.showProgress(progressBar, retryView, msgType);
        // Runs after the superclass has set up progress and hides the retry view, so this message
        // type never offers a retry.
        retryView.setVisibility(View.GONE);
    }

    @SensorsDataInstrumented
    private void onIconClick(View v) {
        new PrivateModeDialog(activity).show();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * A resource id of 0 means hide that view. For example, status 0 (REQUESTING) on a received
     * message gives refuse on the left and agree on the right, while the sender sees only revoke
     * on the right. Any status id outside 0–3 is treated as REQUESTING through Status.find.
     */
    public final void bindState(ImMessage message) {
        // The uuid is captured by each click lambda and passed on to the revoke, refuse or agree
        // call.
        String uuid = message.getString("uuid", "");
        Status status = Status.find(message.getInt("status", Status.REQUESTING.id));
        Direct direct = message.getDirection();
        int leftRes = 0;
        int rightRes = 0;
        View.OnClickListener leftListener = null;
        View.OnClickListener rightListener = null;
        int statusRes = 0;
        switch (status) {
            case REQUESTING:
                if (direct == Direct.SEND) {
                    rightRes = R.string.revoke;
                    rightListener = v -> onCancelClick(message, uuid, v);
                } else {
                    leftRes = R.string.refuse;
                    leftListener = v -> onRefuseClick(message, uuid, v);
                    rightRes = R.string.agree;
                    rightListener = v -> onAgreeClick(message, uuid, v);

                }
                break;
            case AGREE:
                statusRes = direct == Direct.SEND ? R.string.private_mode_agree : R.string.you_agree;
                break;
            case REFUSE:
                statusRes = direct == Direct.SEND ? R.string.private_mode_refuse : R.string.you_refuse;
                break;
            case CANCEL:
                statusRes = 2131886283;
                break;
        }

        bindButtons(statusRes, leftRes, leftListener, rightRes, rightListener);
    }

    /**
     * Each of the three views is hidden when its id is 0 and shown with that text otherwise.
     * Listeners are set even when null, which clears any handler left by an earlier bindState
     * call.
     */
    public final void bindButtons(int statusRes, int leftRes, View.OnClickListener leftListener, int rightRes, View.OnClickListener rightListener) {
        if (leftRes == 0) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(leftRes);
        }
        leftButton.setOnClickListener(leftListener);

        if (rightRes == 0) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(rightRes);
        }
        rightButton.setOnClickListener(rightListener);

        if (statusRes == 0) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(statusRes);
        }
    }

    @SensorsDataInstrumented
    private void onCancelClick(ImMessage message, String uuid, View v) {
        sendCancel(message, uuid);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onRefuseClick(ImMessage message, String uuid, View view) {
        sendRefuse(message, uuid);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @SensorsDataInstrumented
    private void onAgreeClick(ImMessage message, String uuid, View v) {
        showAgreeDialog(message, uuid);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public final void showAgreeDialog(ImMessage message, String uuid) {
        // this.activity must be a ChatActivity, or the cast throws ClassCastException; sendCancel
        // and sendRefuse need the same.
        ChatActivity activity = (ChatActivity) this.activity;

        // Analytics errors, from JSONObject.put or the tracker, are swallowed so they never stop
        // the dialog from showing.
        try {
            JSONObject message1 = new JSONObject();
            message1.put("another_uid", message.getId());
            SensorsTracker.getInstance().trackEvent("application_agreed_click", message1);
        } catch (Exception e) {
        }
        // handleCancelConfirm gets the dialog's answer and sends the agree request only when the
        // user confirms.
        new ConfirmDialog(activity, R.string.agree_private_mode, R.string.agree, ok -> handleCancelConfirm(activity, uuid, message, ok)).show();
    }

    public final void sendCancel(ImMessage message, String uuid) {
        ChatActivity activity = (ChatActivity) this.activity;
        // The loading dialog shown here is dismissed in onCancelResult, once the result arrives
        // and the activity is still alive.
        LoadingDialog.showForActivity(activity);
        ApiRequests.NoteApi.updateNickname(receiverInfo.getUid(), uuid, activity.add((WeakConsumer<Integer>) ret -> onCancelResult(activity, message, ret)));
    }

    public final void sendRefuse(ImMessage message, String uuid) {
        ChatActivity activity = (ChatActivity) this.activity;
        LoadingDialog.showForActivity(activity);
        // Passes false with the request uuid; onRefuseResult dismisses the loading dialog and
        // applies the result.
        ApiRequests.NoteApi.updateVisibility(receiverInfo.getUid(), false, uuid, ret -> onRefuseResult(activity, message, ret));
    }

    private void onCancelResult(ChatActivity activity, ImMessage message, int ret) {
        // Once the activity is no longer alive the result is dropped, so neither the dialog nor
        // the views are touched.
        if (activity.isAlive()) {
            try {
                JSONObject message1 = new JSONObject();
                message1.put("fail_reason", ret + "");
                message1.put("another_id", message.getId());
                SensorsTracker.getInstance().trackEvent("private_mode_application_cancel", message1);
            } catch (Exception e) {
            }
            LoadingDialog.dismissForActivity(activity);
            // 0 means success: the status becomes CANCEL and the buttons are rebound. Any other
            // code goes to onResultCode.
            if (ret == 0) {
                message.putInt("status", Status.CANCEL.id);
                bindState(message);
            } else {
                onResultCode(message, ret);
            }
        }
    }

    /**
     * 执行备注信息之后的回调
     */
    private void onAgreeResult(ImMessage message, int ret) {
        // Needs no loading dialog and has no liveness check. 0 stores AGREE and rebinds, and other
        // codes go to onResultCode.
        if (ret == 0) {
            try {
                JSONObject message1 = new JSONObject();
                message1.put("fail_reason", ret + "");
                message1.put("another_uid", message.getId());
                SensorsTracker.getInstance().trackEvent("application_agreed_check", message1);
            } catch (Exception e) {
            }
            message.putInt("status", Status.AGREE.id);
            bindState(message);
        } else {
            onResultCode(message, ret);
        }
    }

    /**
     * On true it asks the ChatActivity to request safe mode for this uuid, with onAgreeResult as
     * the callback; on false it only logs the cancel event. Returns Unit.INSTANCE because the
     * dialog takes a Kotlin function.
     */
    private Unit handleCancelConfirm(ChatActivity activity, String uuid, ImMessage message, Boolean
            ok) {
        if (ok) {
            activity.requestSafeMode(uuid, integer -> onAgreeResult(message, integer));
        } else {
            try {
                JSONObject message1 = new JSONObject();
                message1.put("another_id", message.getId());
                SensorsTracker.getInstance().trackEvent("application_agreed_cancel", message1);
            } catch (Exception e) {
            }
        }
        return Unit.INSTANCE;
    }

    private void onRefuseResult(ChatActivity activity, ImMessage message, int ret) {
        if (activity.isAlive()) {
            LoadingDialog.dismissForActivity(activity);
            // The rejection event is logged only on success; failures skip analytics and go
            // straight to onResultCode.
            if (ret == 0) {
                try {
                    JSONObject message1 = new JSONObject();
                    message1.put("fail_reason", ret + "");
                    message1.put("another_uid", message.getId());
                    SensorsTracker.getInstance().trackEvent("application_rejected", message1);
                } catch (Exception e) {
                }
                message.putInt("status", Status.REFUSE.id);
                bindState(message);
            } else {
                onResultCode(message, ret);
            }
        }
    }

    /**
     * Handles non-zero result codes. Three specific codes set the stored status to CANCEL, AGREE
     * and REFUSE in turn, and any other code leaves the status as it was. The view is rebound in
     * every case, which also restores the buttons after a failed call.
     */
    public final void onResultCode(ImMessage message, int ret) {
        Status data;
        if (ret == 20135) {
            data = Status.CANCEL;
            message.putInt("status", data.id);
        } else if (ret == 20136) {
            data = Status.AGREE;
            message.putInt("status", data.id);
        } else if (ret == 20137) {
            data = Status.REFUSE;
            message.putInt("status", data.id);
        }
        bindState(message);
    }

    /**
     * Each id is the int stored under the message's "status" key; find maps an id back and falls
     * back to REQUESTING for any id it does not know.
     */
    public enum Status {
        REQUESTING(0),
        REFUSE(1),
        AGREE(2),
        CANCEL(3);
        public int id;

        Status(int id) {
            this.id = id;
        }

        /**
         * Returns a new array on each call, so callers may not share or change the enum order
         * through it.
         */
        public static Status[] all() {
            return new Status[]{REQUESTING, REFUSE, AGREE, CANCEL};
        }

        public static Status find(int id) {
            for (Status status : all()) {
                if (status.id == id) {
                    return status;
                }
            }
            return REQUESTING;
        }
    }

    /**
     * The message store holds this callback with only a weak link to the holder, so being
     * registered does not keep the holder alive.
     */
    public static class StatusListener implements MessageDispatcher.MessageCallback {
        public final WeakReference<RequestSafeModeViewHolder> holderRef;

        public StatusListener(RequestSafeModeViewHolder holder) {
            this.holderRef = new WeakReference<>(holder);
        }

        @Override
        public void onMessage(@NotNull ImMessage message) {
            RequestSafeModeViewHolder holder = holderRef.get();
            // Once the holder is collected, the callback removes itself from the store the next
            // time it fires.
            if (holder == null) {
                IM.getInstance(BaseApp.context).getMessageStore().removeListener(this);
            } else {
                if (holder.currentMessage == null) {
                    return;
                }
                // Only type 1002 messages carry status updates, and one is applied only when its
                // uuid equals the uuid of the bound message.
                if (MessageTypes.isType1002(MessageTypes.getNormalType(message))) {
                    String uuid1 = message.getString("uuid", "");
                    String uuid2 = holder.currentMessage.getString("uuid", "");
                    if (uuid1 != null && uuid1.equals(uuid2)) {
                        // A missing status in the update falls back to REQUESTING before it is
                        // copied onto currentMessage and the buttons are redrawn.
                        holder.currentMessage.putInt("status", message.getInt("status", Status.REQUESTING.id));
                        refreshButtons(holder, holder.currentMessage);
                    }
                }
            }
        }
    }

    public static void refreshButtons(RequestSafeModeViewHolder holder, ImMessage msg) {
        holder.bindState(msg);
    }
}

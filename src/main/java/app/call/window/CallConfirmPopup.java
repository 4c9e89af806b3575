/*
 * Shows a small non-dimming popup for an incoming call session with two buttons: one accepts the
 * call through PhoneCallManager and the other refuses it. Each button first dismisses the popup
 * with a toast if the session has timed out. It then checks the manager's current state before
 * acting, and swaps its icon for a spinner while the request is pending. Results come back through
 * callbacks passed through add, which act only while the popup is still showing.
 */
package app.call.window;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager.CallSession;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager.State;
import com.lorrelix.social.xjfad.widgets.IosProgressBar;
import com.lorrelix.social.xjfad.widgets.PermissionCallbackActivity;

import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.ui.PermissionUtils;
import app.ui.lifecycle.LifecyclePopupWindow;
import app.ui.lifecycle.WeakAction;
import app.ui.lifecycle.WeakConsumer;

public class CallConfirmPopup extends LifecyclePopupWindow {

    public CallConfirmPopup(Activity context, CallSession session, String title) {
        super(context);
        setDimBackground(false);
        setOutsideTouchable(false);
        setAnimationStyle(R.style.Animation_AppCompat_Dialog);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Fixed 224dp width converted to pixels; the height follows the inflated layout.
        setWidth(DeviceUtils.dp2px(context, 224f));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View root = LayoutInflater.from(context).inflate(R.layout.call_confirm_window, null, false);
        setContentView(root);
        TextView titleView = root.findViewById(R.id.title_view);
        titleView.setText(title);
        ImageView accept = root.findViewById(R.id.accept_btn);
        ImageView dial = root.findViewById(R.id.dial_btn);
        IosProgressBar acceptProgress = root.findViewById(R.id.accept_progress);
        IosProgressBar dialProgress = root.findViewById(R.id.dial_progress);
        PhoneCallManager manager = PhoneCallManager.getInstance();
        accept.setOnClickListener(v -> {
            if (session.isTimeout()) {
                dismiss();
                DeviceUtils.showLongToast(BaseApp.app, R.string.tips_call_timeout);
            } else if (context instanceof PermissionCallbackActivity) {
                String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                if (!PermissionUtils.hasPermissions(context, permissions)) {
                    // When the result arrives, a granted permission re-runs this same click
                    // handler, so the timeout and state checks are repeated. A denial points the
                    // user to the settings dialog instead.
                    PermissionUtils.requestPermissions(context, permissions, 199, (activity, requestCode, permissions1, grantResults) -> {
                        if (PermissionUtils.hasPermissions(context, permissions)) {
                            accept.performClick();
                        } else {
                            CommonUtils.showSettingsDialog(activity, BaseApp.app.getString(R.string.tips_permission_request_call));
                        }
                    });
                } else {
                    State state = manager.getState();
                    // While a call is connecting or connected, accepting is turned down with a
                    // toast and no request is sent.
                    if (state == State.CONNECTING) {
                        DeviceUtils.showLongToast(BaseApp.app, R.string.tips_call_connecting);
                    } else if (state == State.CONNECTED) {
                        DeviceUtils.showLongToast(BaseApp.app, R.string.tips_call_connected);
                    } else {
                        accept.setImageDrawable(null);
                        acceptProgress.setVisibility(View.VISIBLE);
                        // The callback only restores the accept icon and spinner; it does not
                        // dismiss the popup.
                        WeakAction callback = add((WeakAction) () -> {
                            if (isShowing()) {
                                acceptProgress.setVisibility(View.GONE);
                                accept.setImageResource(R.drawable.ic_call_accept);
                            }
                        });
                        manager.acceptCall(session, callback);
                    }
                }
            }
            // Tracking runs on every tap, whichever branch was taken.
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        dial.setOnClickListener(v -> {
            if (session.isTimeout()) {
                dismiss();
                DeviceUtils.showLongToast(BaseApp.app, R.string.tips_call_timeout);
            } else {
                State state = manager.getState();
                int uid = manager.getPeerUid();
                // Refusing is blocked only when the active call is with this session's own peer. A
                // busy call with another uid still lets the refusal go through.
                if (state == State.CONNECTING && uid == session.uid) {
                    DeviceUtils.showLongToast(BaseApp.app, R.string.tips_call_connecting2);
                } else if (state == State.CONNECTED && uid == session.uid) {
                    DeviceUtils.showLongToast(BaseApp.app, R.string.tips_call_connected2);
                } else {
                    dial.setImageDrawable(null);
                    dialProgress.setVisibility(View.VISIBLE);
                    // On success the popup closes. On failure the button is restored and a network
                    // toast is shown, so the user can tap again.
                    manager.refuseCall(session, add((WeakConsumer<Boolean>) success -> {
                        if (isShowing()) {
                            if (success) {
                                dismiss();
                            } else {
                                dialProgress.setVisibility(View.GONE);
                                dial.setImageResource(R.drawable.ic_call_dial_enabled);
                                DeviceUtils.showLongToast(BaseApp.app, R.string.network_unavailable);
                            }
                        }
                    }));
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }
}

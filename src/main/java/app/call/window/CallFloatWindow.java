/*
 * Floating overlay shown during a voice call and handed to FloatWindowManager as a FloatView.
 * createView builds the view and its layout params once and keeps the first WindowManager it gets.
 * onAttached then starts a timer that refreshes the label every second, and onRemoved stops it, so
 * createView must run before either. Tapping the window reopens the matching call screen, and
 * dragging moves it, snapping back to the right edge on release.
 */
package app.call.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.lorrelix.social.xjfad.R;
import com.lorrelix.social.xjfad.base.BaseApp;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager.State;
import com.lorrelix.social.xjfad.ui.chat.ChatActivity;
import com.lorrelix.social.xjfad.ui.chat.call.CallingActivity;
import com.lorrelix.social.xjfad.widgets.TouchProxy;

import app.account.FloatWindowManager;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.device.DeviceUtils;

import java.util.Locale;

public class CallFloatWindow implements FloatWindowManager.FloatView {

    public final Context context;
    public final PhoneCallManager callManager;
    public View rootView;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    public TextView timeView;
    /**
     * Created in onAttached and removed in onRemoved. It reposts itself, so it keeps running until
     * removed.
     */
    public Runnable timerTask;

    public CallFloatWindow(Context context) {
        this.context = context;
        this.callManager = PhoneCallManager.getInstance();
    }

    @Override
    public void onRemoved() {
        // timeView is set only by initView, so this relies on createView having run first.
        timeView.removeCallbacks(timerTask);
    }

    @Override
    public View createView(WindowManager windowManager) {
        // Only the first WindowManager is kept; later calls reuse it.
        if (this.windowManager == null) {
            this.windowManager = windowManager;
        }
        if (rootView == null || layoutParams == null) {
            initView();
        }
        return rootView;
    }

    @Override
    public WindowManager.LayoutParams createLayoutParams() {
        return layoutParams;
    }

    @Override
    public void onAttached() {
        timerTask = new Runnable() {
            public void run() {
                State state = PhoneCallManager.getInstance().getState();
                if (state == State.CONNECTING) {
                    timeView.setText(R.string.call_calling);
                } else if (state == State.CONNECTED) {
                    // The duration is in milliseconds and is shown as minutes and seconds. For
                    // example, 125000 ms gives 125 s; 125/60 = 2 and 125%60 = 5, shown as 02:05.
                    int second = (int) (PhoneCallManager.getInstance().getCallDuration() / 1000);
                    String timeText = String.format(Locale.ENGLISH, "%02d:%02d", (second / 60), (second % 60));
                    timeView.setText(timeText);
                }
                // Rescheduled in every state. In any other state the label keeps its last text and
                // polling continues.
                timeView.postDelayed(this, 1000);
            }
        };
        timeView.post(timerTask);
    }

    @Override
    public boolean isVisibleOn(Activity activity) {
        Class clazz = activity.getClass();
        // Exact class comparison: only CallingActivity itself hides the window, not its
        // subclasses.
        return clazz != CallingActivity.class;
    }

    public final void openCallScreen() {
        int peerUid = callManager.getPeerUid();
        Activity activity = BaseApp.currentActivity;
        State state = callManager.getState();
        // With no foreground activity, the app is launched instead of routing by state.
        if (activity != null) {
            // A call that is still connecting opens the chat with the peer. A connected call opens
            // the calling screen unless it is already in front. Other states do nothing.
            if (state == State.CONNECTING) {
                Intent intent = ChatActivity.createChatIntent(activity, peerUid);
                if (CommonUtils.isIntentResolvable(activity, intent)) {
                    activity.startActivity(intent);
                }
            } else if (state == State.CONNECTED) {
                if (!(activity instanceof CallingActivity)) {
                    Intent intent = new Intent(activity, CallingActivity.class);
                    if (CommonUtils.isIntentResolvable(activity, intent)) {
                        activity.startActivity(intent);
                        SensorsTracker.getInstance().trackVoiceCallReturn("float_window");
                    }
                }
            }
        } else {
            DeviceUtils.startApp(BaseApp.app, BaseApp.app.getPackageName());
        }
    }

    @SuppressLint("RtlHardcoded")
    public final void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions
        // use the system alert type.
        layoutParams.type = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        layoutParams.format = PixelFormat.TRANSPARENT;
        // With bottom-right gravity, x and y are offsets from the right and bottom edges, so y =
        // 200 lifts the window 200 px above the bottom.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Not focusable, so key input and focus stay with the window below.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.y = 200;
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    public final void initView() {
        initLayoutParams();
        rootView = LayoutInflater.from(context).inflate(R.layout.call_window, null, false);
        timeView = rootView.findViewById(R.id.time_view);
        rootView.setOnClickListener(v -> {
            openCallScreen();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        TouchProxy touchProxy = new TouchProxy(new TouchProxy.Callback() {
            @Override
            public void onPress(int rawX, int rawY) {

            }

            @Override
            public void onDrag(int rawX, int rawY, int dx, int dy) {
                // Offsets are measured from the right and bottom edges, so moving the finger right
                // (positive dx) must shrink x. Subtracting keeps the window under the finger.
                getLayoutParams(CallFloatWindow.this).x -= dx;
                getLayoutParams(CallFloatWindow.this).y -= dy;
                if (getWindowManager(CallFloatWindow.this) != null) {
                    getWindowManager(CallFloatWindow.this)
                            .updateViewLayout(getRootView(CallFloatWindow.this),
                                    createLayoutParams());
                }
            }

            @Override
            public void onRelease(int rawX, int rawY) {
                // Resets the right-edge offset to 0, docking the window against the right edge
                // while keeping the dragged height.
                CallFloatWindow.this.createLayoutParams().x = 0;
                if (getWindowManager(CallFloatWindow.this) != null) {
                    getWindowManager(CallFloatWindow.this)
                            .updateViewLayout(getRootView(CallFloatWindow.this),
                                    createLayoutParams());
                }
            }
        });
        rootView.setOnTouchListener(touchProxy);
    }

    private static WindowManager.LayoutParams getLayoutParams(CallFloatWindow window) {
        return window.layoutParams;
    }

    private static WindowManager getWindowManager(CallFloatWindow window) {
        return window.windowManager;
    }

    private static View getRootView(CallFloatWindow window) {
        return window.rootView;
    }
}

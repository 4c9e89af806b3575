/*
 * Shows a fixed-width popup with a title and one confirm button, which closes the popup and then
 * runs the caller's listener.
 */
package app.call.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.lorrelix.social.xjfad.R;

import app.device.DeviceUtils;
import app.ui.lifecycle.LifecyclePopupWindow;

public class ConfirmPopup extends LifecyclePopupWindow {

    public ConfirmPopup(@NonNull Context context, String title, View.OnClickListener listener) {
        super(context);
        setAnimationStyle(R.style.Animation_AppCompat_Dialog);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);
        // 224dp converted to pixels, the same width as the call confirm popup.
        setWidth(DeviceUtils.dp2px(context, 224f));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View root = LayoutInflater.from(context).inflate(R.layout.call_confirm_window2, null, false);
        setContentView(root);
        TextView titleView = root.findViewById(R.id.title_view);
        titleView.setText(title);
        root.findViewById(R.id.confirm).setOnClickListener(v -> {
            // Dismissing first means the popup is already closed when the listener runs.
            dismiss();
            listener.onClick(v);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}

/*
 * Shows a non-cancelable, untitled dialog on a transparent window and passes taps on its two
 * buttons to one DialogInterface.OnClickListener as BUTTON_NEGATIVE or BUTTON_POSITIVE. The dialog
 * never dismisses itself, so the listener decides whether to close it.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.ui.lifecycle.LifecycleDialog;

public class ConfirmDialog extends LifecycleDialog {

    public ConfirmDialog(@NonNull Context context, DialogInterface.OnClickListener listener) {
        super(context);
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131558487);
        // Both buttons share the one listener, which tells them apart only by its which argument.
        findViewById(R.id.negative_button).setOnClickListener(v -> onNegativeClick(listener, v));
        findViewById(R.id.positive_button).setOnClickListener(v -> onPositiveClick(listener, v));
    }

    @SensorsDataInstrumented
    private void onNegativeClick(DialogInterface.OnClickListener listener, View v) {
        listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @SensorsDataInstrumented
    private void onPositiveClick(DialogInterface.OnClickListener listener, View v) {
        listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}

/*
 * Shows a non-cancellable information dialog on a transparent window background, with a single
 * button that dismisses it. Constructing it also sends the click_what_is_private_mode analytics
 * event.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.ui.lifecycle.LifecycleDialog;
import app.account.SensorsTracker;

import org.jetbrains.annotations.NotNull;

public final class PrivateModeDialog extends LifecycleDialog {
    public PrivateModeDialog(@NotNull Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // Must come before setContentView, since window features can't be requested once content
        // is added.
        requestWindowFeature(1);
        setContentView(2131558498);
        findViewById(R.id.i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public final void onClick(View view) {
                PrivateModeDialog.this.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // Fires when the dialog is constructed, not when it is shown, so building one without
        // calling show still records the event.
        SensorsTracker.getInstance().trackEvent("click_what_is_private_mode", null);
    }
}

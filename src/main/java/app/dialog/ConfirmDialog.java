/*
 * Shows a non-cancellable yes/no dialog with a title, hint text and a collapsible explanation, and
 * reports the user's choice through the callback. Each button dismisses the dialog first and then
 * invokes the callback with FALSE or TRUE. The expand view is wired to ExplainToggleListener, so
 * tapping it shows or hides the explanation view.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.ui.lifecycle.LifecycleDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class ConfirmDialog extends LifecycleDialog {
    public ConfirmDialog(@NotNull Context context, int titleRes, int hintRes, @NotNull final Function1<? super Boolean, Unit> callback) {
        super(context);
        // Back presses and outside touches can't dismiss it, so the two buttons are how the user
        // leaves and how the callback gets its answer.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // Color 0 has zero alpha, so the window background is fully transparent and only the
            // layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(1);
        setContentView(2131558485);
        findViewById(2131361931).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public final void onClick(View view) {
                ConfirmDialog.this.dismiss();
                callback.invoke(Boolean.FALSE);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        findViewById(2131361869).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public final void onClick(View view) {
                ConfirmDialog.this.dismiss();
                callback.invoke(Boolean.TRUE);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        ((TextView) findViewById(R.id.title)).setText(titleRes);
        ((TextView) findViewById(2131361869)).setText(hintRes);
        final View expand = findViewById(2131362078);
        View explains = findViewById(2131362083);
        expand.setOnClickListener(new ExplainToggleListener(explains, expand));
        // Starts unselected; each tap then sets selection to true exactly when the toggle has just
        // made the explanation visible.
        expand.setSelected(false);
    }
}

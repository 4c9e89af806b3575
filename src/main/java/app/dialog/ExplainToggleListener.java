/*
 * Toggles the explanation view on each tap of the expand view for ConfirmDialog and
 * TextInputDialog. A shown explanation is set GONE and the expand view unselected; otherwise the
 * explanation becomes VISIBLE and the expand view selected.
 */
package app.dialog;

import android.view.View;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public final class ExplainToggleListener implements View.OnClickListener {
    public final View explains;
    public final View expand;

    public ExplainToggleListener(View explains2, View expand2) {
        this.explains = explains2;
        this.expand = expand2;
    }

    @Override
    @SensorsDataInstrumented
    public final void onClick(View view) {
        View explains2 = this.explains;
        if (explains2.getVisibility() == 0) {
            View explains3 = this.explains;
            explains3.setVisibility(8);
            View expand2 = this.expand;
            expand2.setSelected(false);
        } else {
            View explains4 = this.explains;
            explains4.setVisibility(0);
            View expand3 = this.expand;
            expand3.setSelected(true);
        }
        // Analytics click tracking runs after the toggle, on both branches.
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }
}

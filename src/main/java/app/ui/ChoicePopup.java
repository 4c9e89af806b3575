/*
 * Popup with two choices, save photo and new account, that records which one was tapped in
 * selectedAction and then closes itself. Each showing resets the choice to 0, so after dismissal
 * the value is 1 for save, 2 for new account, or 0 if the popup closed any other way.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.ui.lifecycle.LifecyclePopupWindow;

public class ChoicePopup extends LifecyclePopupWindow implements View.OnClickListener {
    /**
     * Choice code: 0 none, 1 save_photo, 2 new_account; it outlives dismiss, so it can still be
     * read afterwards.
     */
    public int selectedAction;

    public ChoicePopup(Context context) {
        super(context);
        setAnimationStyle(2131951882);
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(2131558650, null);

        setContentView(view);

        View save = view.findViewById(R.id.save_photo);
        save.setOnClickListener(this);

        View newAccount = view.findViewById(R.id.new_account);
        newAccount.setOnClickListener(this);
    }

    public int getSelectedAction() {
        return selectedAction;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Cleared before showing so a choice from an earlier showing is not reported for this one.
        selectedAction = 0;
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.save_photo) {
            selectedAction = 1;
        } else if (id == R.id.new_account) {
            selectedAction = 2;
        }

        dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}

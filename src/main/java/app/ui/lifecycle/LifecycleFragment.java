/*
 * Fragment base that holds weak-wrapped callbacks until its view or the fragment is destroyed,
 * routes activity results to per-request callbacks, and reports visibility, resume and
 * view-creation events to the Sensors Data analytics SDK.
 */
package app.ui.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.device.CommonUtils;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Fragment生命周期基类
 * 
 */
public class LifecycleFragment extends Fragment implements ActionCollector {

    public ActionReleaser releaser = ActionReleaser.ActionReleaserFactory.create();
    /**
     * Left null here, so onActivityResult skips the lookup until it is assigned; keyed by request
     * code.
     */
    public SparseArray<WeakBiConsumer<Integer, Intent>> resultCallbacks;


    public boolean isAlive() {
        return CommonUtils.isFragmentAlive(this);
    }

    @Override
    public <T> T add(T t) {
        return releaser.add(t);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCallbacks != null) {
            WeakBiConsumer<Integer, Intent> callback = resultCallbacks.get(requestCode);
            if (callback != null) {
                callback.accept(resultCode, data);
                // Each callback fires at most once: it is removed after running, so a later result
                // for the same request code is ignored unless a callback is registered again.
                resultCallbacks.remove(requestCode);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaser.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here as well as in onDestroy means callbacks added for one view do not outlive
        // it; when the view is recreated they must be added again.
        releaser.clear();
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        SensorsDataAutoTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }
}

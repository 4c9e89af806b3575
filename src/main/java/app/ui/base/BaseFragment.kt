/*
 * Base fragment that passes navigation requests to its hosting activity and records clicks on its
 * root view. goBack and showFragment call PageCallback only when the activity implements it, and
 * do nothing otherwise. onActivityCreated attaches one shared listener that forwards root-view
 * clicks to the Sensors Data auto-track helper.
 */
package app.ui.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.ui.lifecycle.LifecycleFragment
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

open class BaseFragment : LifecycleFragment() {

    fun goBack() {
        if (activity is PageCallback) {
            (activity as PageCallback).onReset()
        }
    }

    fun showFragment(fragment: Fragment, replaceTop: Boolean) {
        if (activity is PageCallback) {
            (activity as PageCallback).onFragmentSwitched(fragment, replaceTop)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.setOnClickListener(TrackingClickListener.instance)
    }


    private class TrackingClickListener : View.OnClickListener {
        companion object {
            val instance = TrackingClickListener()
        }

        @SensorsDataInstrumented
        override fun onClick(v: View) {
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }
}

/*
 * Base for activities that show one page at a time in the content container and move between pages
 * through the PageCallback methods. Subclasses supply the first page. onFragmentSwitched replaces
 * the shown page with a slide animation and may record a back entry, and onReset undoes one entry
 * or closes the activity.
 */
package com.lorrelix.social.xjfad.ui.nav

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import app.ui.base.PageCallback

abstract class FragmentPagerActivity : BaseActivity(), PageCallback {
    abstract fun createInitialFragment() : Fragment

    // Goes back one page, or closes the activity when nothing can be popped
    override fun onReset() {
        // Popping after the state is saved would throw, so in that case the activity just
        // finishes.
        if (!supportFragmentManager.isStateSaved) {
            if (!supportFragmentManager.popBackStackImmediate()) {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onFragmentSwitched(fragment: Fragment, replaceTop: Boolean) {
        val tr = supportFragmentManager.beginTransaction()
        tr.setCustomAnimations(
            R.anim.fade_in_from_right,
            R.anim.fade_out_to_left,
            R.anim.fade_in,
            R.anim.fade_out
        )
        // Without a back entry the old page is replaced for good, and onReset cannot return to it.
        if (!replaceTop) tr.addToBackStack(null)
        tr.replace(R.id.content, fragment)
        tr.commit()
    }

    override fun onInit(savedInstanceState: Bundle?) {
        setContentView(R.layout.fragment_container)

        val fm = supportFragmentManager
        // After a restore the manager brings back the shown page, so a new one is added only on a
        // fresh start or when the container came back empty.
        if (savedInstanceState == null || fm.findFragmentById(R.id.content) == null) {
            val f = createInitialFragment()
            val tr = fm.beginTransaction()
            // The first page gets no back entry, so popping at the root fails and onReset finishes
            // the activity.
            tr.disallowAddToBackStack()
            tr.replace(R.id.content, f)
            tr.commitAllowingStateLoss()
        }
    }
}

/*
 * Hosts the new-account setup pages on the pager base class, picks the first page from the
 * account's current step and reports a page view to the tracker on start. The base class calls
 * createInitialFragment while building the screen, and findFragmentByClass finds an attached page
 * by its exact class.
 */
package com.lorrelix.social.xjfad.ui.login.newer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.account.AccountManager
import app.account.SensorsTracker
import app.account.ui.GenderFragment
import app.account.ui.ProfileSetupFragment
import app.account.ui.SuperVerifyFragment
import app.account.ui.VoiceCardFragment
import app.ui.base.BaseFragment
import com.lorrelix.social.xjfad.ui.nav.FragmentPagerActivity
import com.lorrelix.social.xjfad.utils.StatusBarUtils

class NewerActivity : FragmentPagerActivity() {
    companion object {
        @JvmStatic fun start(activity: Activity, from: String) {
            val i = Intent(activity, NewerActivity::class.java)
            i.putExtra("from", from)
            activity.startActivity(i)
        }
    }

    /**
     * Matches the exact runtime class, so subclasses of clz are not found; returns the first
     * match, or null when no attached fragment has that class.
     */
    fun <T : BaseFragment> findFragmentByClass(clz: Class<T>): T? {
        val list = supportFragmentManager.fragments
        if (list.isNotEmpty()) {
            for (f in list) {
                if (f.javaClass == clz) {
                    return f as T
                }
            }
        }
        return null
    }

    fun createStepFragment(step: String?): Fragment {
        // A null or unrecognised step falls back to the gender page.
        return when (step) {
            "slide" -> VoiceCardFragment.create()
            "profile" -> ProfileSetupFragment.create()
            "verify" -> SuperVerifyFragment.newInstance()
            else -> GenderFragment.create()
        }
    }

    override fun onInit(savedInstanceState: Bundle?) {
        // The base call runs first; it sets the layout and adds the first page.
        super.onInit(savedInstanceState)

        StatusBarUtils.setLightStatusBar(this, true)
        StatusBarUtils.setFullScreen(this, true)

        SensorsTracker.getInstance().trackRealManRegisterPage()
    }

    override fun createInitialFragment(): Fragment {
        // With no account value yet, newStep is null and the gender page is used.
        return createStepFragment(AccountManager.getInstance().accountLiveData.value?.newStep)
    }
}

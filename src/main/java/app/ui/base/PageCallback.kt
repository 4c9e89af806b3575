package app.ui.base

import androidx.fragment.app.Fragment

/**
 * 页面回调，用于界面交互切换
 */
interface PageCallback {
    /**
     * 重置流程
     */
    fun onReset()

    /**
     * 切换到给定的 [fragment]
     */
    fun onFragmentSwitched(fragment: Fragment, replaceTop: Boolean)
}

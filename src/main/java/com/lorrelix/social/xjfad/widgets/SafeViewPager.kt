/*
 * ViewPager that can be locked against swiping. It catches IllegalArgumentException thrown by the
 * base touch handling and reports the event as unhandled instead.
 */
package com.lorrelix.social.xjfad.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class SafeViewPager : ViewPager {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * While this is true, both touch methods return false without reaching the base class.
     * lockTouch only sets it, but callers can reset it because it is public.
     */
    var lock = false

    fun lockTouch() {
        lock = true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            if (!lock) {
                super.onInterceptTouchEvent(ev)
            } else false
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            if (!lock) {
                super.onTouchEvent(ev)
            } else false
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

}

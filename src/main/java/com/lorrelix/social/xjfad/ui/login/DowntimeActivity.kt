/*
 * Full-screen countdown that takes a number of seconds through its launch intent, shows it as six
 * digits for hours, minutes and seconds, and closes itself when the count runs out. start launches
 * it in a fresh task, and startWithTimeText first turns text into that number. onInit then draws
 * one frame per second from a handler-posted runnable that captures and lowers the remaining
 * count.
 */
package com.lorrelix.social.xjfad.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.lorrelix.social.xjfad.R
import com.lorrelix.social.xjfad.base.BaseActivity
import com.lorrelix.social.xjfad.utils.StatusBarUtils

class DowntimeActivity : BaseActivity() {
    companion object {
        @JvmStatic fun start(activity: Activity, remainingTime: Int) {
            val i = Intent(activity, DowntimeActivity::class.java)
            i.putExtra("rem_time", remainingTime)
            // Clearing the task removes the screens below, so back cannot return to them while the
            // countdown runs.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(i)
        }

        @JvmStatic fun startWithTimeText(activity: Activity, s: String?) {
            try {
                // Null or non-numeric text becomes 0, which makes onInit close the screen at once.
                val value = s?.toIntOrNull() ?: 0
                start(activity, value)
            } catch (ignore: Exception) {
            }
        }
    }

    override fun onInit(savedInstanceState: Bundle?) {
        StatusBarUtils.setLightStatusBar(this, false)
        StatusBarUtils.setTransparentStatusBar(this)
        StatusBarUtils.setFullScreen(this, false)
        setContentView(R.layout.blackhouse_activity)
        val hourLeft : TextView = findViewById(R.id.first_number)
        val hourRight : TextView = findViewById(R.id.second_number)
        val minuteLeft : TextView = findViewById(R.id.third_number)
        val minuteRight : TextView = findViewById(R.id.fourth_number)
        val secondLeft : TextView = findViewById(R.id.fifth_number)
        val secondRight : TextView = findViewById(R.id.sixth_number)

        var remaining = intent.getIntExtra("rem_time", 0)
        // A missing extra reads as 0, so a zero or negative count finishes before any frame is
        // drawn.
        if (remaining <= 0) {
            finish()
            return
        }

        // Shows the remaining seconds as HH:MM:SS digits and counts down once per second
        handler.post(object : Runnable {
            override fun run() {
                var s = remaining

                // Example: 3725 gives hours 1, shown as 0 and 1; the 125 left gives minutes 2,
                // shown as 0 and 2; then seconds 5, shown as 0 and 5.
                var v = s / 3600
                val v1 = v / 10
                hourLeft.text = v1.toString()
                hourRight.text = "${v % 10}"

                s %= 3600
                v = s / 60
                minuteLeft.text = "${v / 10}"
                minuteRight.text = "${v % 10}"

                s %= 60
                v = s
                val second = v
                secondLeft.text = "${v / 10}"
                secondRight.text = "${second % 10}"

                // The count drops only after the frame is drawn, so the first run shows the full
                // value; on reaching zero the activity finishes instead of posting again.
                remaining -= 1
                if (remaining == 0) {
                    finish()
                } else {
                    handler.postDelayed(this, 1000)
                }
            }
        })
    }
}

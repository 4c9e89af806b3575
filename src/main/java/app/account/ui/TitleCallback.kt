/*
 * Replaces the profile title only when the fetch returns code 0 with a non-empty "title" entry;
 * otherwise the layout's title stays.
 */
package app.account.ui

import android.widget.TextView
import app.ui.lifecycle.WeakBiConsumer

class TitleCallback(private val title: TextView, private val fragment: ProfileSetupFragment) : WeakBiConsumer<Int, HashMap<String, String>> {
    override fun accept(resultCode: Int?, map: HashMap<String, String>?) {
        if (fragment.isAlive) {
            if (resultCode == 0 && map != null) {
                map["title"]?.let { if (it.isNotEmpty()) title.text = it }
            }
        }
    }
}

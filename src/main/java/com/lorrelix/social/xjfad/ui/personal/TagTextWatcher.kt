/*
 * Copies a field's trimmed text into its slot of EditFavoriteActivity.newTags as the user types,
 * and skips rows that hold no tag.
 */
package com.lorrelix.social.xjfad.ui.personal

import app.listener.SimpleTextWatcher

internal class TagTextWatcher(private val index: Int, private val activity: EditFavoriteActivity) : SimpleTextWatcher() {

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (activity.newTags.size > index)
            activity.newTags[index] = s.toString().trim()
    }
}

/*
 * Sets up the leave-confirmation dialog for tag editing. It fills the title and both button labels
 * from string resources, hides the message view and leaves the close button as it is.
 */
package com.lorrelix.social.xjfad.ui.personal

import android.view.View

import com.lorrelix.social.xjfad.R

import app.ui.MessageDialog
import app.ui.lifecycle.WeakConsumer

internal object ClearTagsDialogConfigurator : WeakConsumer<MessageDialog> {

    override fun accept(data: MessageDialog) {
        data.titleView.setText(R.string.text_clear_tags_on_exit)
        data.positiveButton.setText(R.string.text_confirm)
        data.negativeButton.setText(R.string.text_continue_edit)
        data.messageView.visibility = View.GONE
    }
}

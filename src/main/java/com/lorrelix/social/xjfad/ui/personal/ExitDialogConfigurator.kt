/*
 * Sets up the leave-confirmation dialog for the job screen. It uses the same title and button
 * texts as the tag dialog, but also hides the close button as well as the message view.
 */
package com.lorrelix.social.xjfad.ui.personal

import android.view.View

import com.lorrelix.social.xjfad.R

import app.ui.MessageDialog
import app.ui.lifecycle.WeakConsumer

internal object ExitDialogConfigurator : WeakConsumer<MessageDialog> {

    override fun accept(data: MessageDialog) {
        data.titleView.setText(R.string.text_clear_tags_on_exit)
        data.positiveButton.setText(R.string.text_confirm)
        data.closeButton.visibility = View.INVISIBLE
        data.negativeButton.setText(R.string.text_continue_edit)
        data.messageView.visibility = View.GONE
    }
}

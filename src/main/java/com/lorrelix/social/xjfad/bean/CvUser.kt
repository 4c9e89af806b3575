/*
 * Pairs a Contact with its last message time, preview text and unread count.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep

@Keep
data class CvUser(
	val user: Contact,
	val lastMsgTs: Long = 0,
	val preview: String = "",
	val unreadCount: Int = 0
)

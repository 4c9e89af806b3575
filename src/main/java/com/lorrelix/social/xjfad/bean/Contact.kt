/*
 * Models a contact decoded by Gson, renaming keys such as pair_ts, chat_ts and chat_mode; each
 * field has a default.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Contact(
	@SerializedName("uid")
	val uid: Int = 0,
	@SerializedName("nickname")
	val nickname: String = "",
	@SerializedName("icon")
	val icon: String = "",
	@SerializedName("pair_ts")
	val matchTs: Int = 0,
	@SerializedName("chat_ts")
	var lastTs: Int = 0,
	@SerializedName("is_friend")
	val isFriends: Boolean = false,
	@SerializedName("sex")
	val sex: Int = 0,
	@SerializedName("born")
	val born: String = "",
	@SerializedName("remark")
	val remark: String? = null,
	@SerializedName("chat_mode")
	val safeMode: Int = 0
) {
	/**
	 * Uses remark unless it is null or empty, so a remark of "" falls back to nickname.
	 */
	val name: String
		get() = if (remark.isNullOrEmpty()) nickname else remark

	/**
	 * Any nonzero chat_mode counts as safe mode, so 2 gives true.
	 */
	val isSafeMode: Boolean
		get() = safeMode != 0
}

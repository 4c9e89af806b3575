/*
 * Maps the uid and photo JSON keys; photo is null when absent.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ExamplePhoto(
	@SerializedName("uid")
	val uid: Int,
	@SerializedName("photo")
	val photo: String?
)

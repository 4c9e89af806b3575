/*
 * Gson-mapped payload carrying a display uid, an optional photo and example photo, a string map
 * read from "about_map", and integer photo and voice audit fields.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PlainVerify(@SerializedName("display_uid") val displayUid: Int,
                       @SerializedName("photo") val photo: String?,
                       @SerializedName("example_photo") val examplePhoto: String?,
                       @SerializedName("about_map") val texts: Map<String, String>?,
                       @SerializedName("photo_audit") val photoAudit: Int,
                       @SerializedName("voice_audit") val voiceAudit: Int)

/*
 * Gson payload holding an optional photo string and an optional string map read from "about_map".
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SuperVerify(@SerializedName("photo") val photo: String?,
                       @SerializedName("about_map") val texts: Map<String, String>?)

/*
 * Gson payload pairing the JSON "number" count with an optional "list" of ExamplePhoto entries.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class RealUsers(@SerializedName("number") val realCount: Int,
                     @SerializedName("list") val photos: List<ExamplePhoto>?)

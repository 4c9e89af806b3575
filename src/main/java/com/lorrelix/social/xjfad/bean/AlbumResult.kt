/*
 * Gson maps the url and is_real JSON keys onto this immutable album result.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AlbumResult(
    @SerializedName("url")
    val url: String,
    @SerializedName("is_real")
    val isReal: Boolean
)

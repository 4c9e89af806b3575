/*
 * Maps the name and image JSON keys; only name is declared nullable.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GestureInfo(
    @SerializedName("name")
    val name: String?,
    @SerializedName("image")
    val image: String
)

/*
 * Maps the language JSON key onto lang as a string.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Lang(
    @SerializedName("language")
    val lang: String
)

/*
 * Wraps the single is_real JSON flag in an immutable result.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GestureResult(
    @SerializedName("is_real")
    val isReal: Boolean
)

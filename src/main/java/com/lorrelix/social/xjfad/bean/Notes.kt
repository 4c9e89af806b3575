/*
 * Wraps the notes JSON string, which may be null.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Notes(
    @SerializedName("notes")
    val notes: String?
)

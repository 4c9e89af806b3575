/*
 * Gson payload exposing the single "is_real" boolean from a JSON response.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UploadResult(@SerializedName("is_real") val isReal: Boolean)

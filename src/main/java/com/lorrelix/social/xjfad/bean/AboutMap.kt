/*
 * Holds the about_map JSON object as string-to-string texts, null when absent.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AboutMap(@SerializedName("about_map") val texts: Map<String, String>?)

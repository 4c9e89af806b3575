/*
 * Gson payload wrapping the "tips_map" JSON object as a mutable string HashMap.
 */
package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TipsMap(@SerializedName("tips_map") val tips: HashMap<String, String>)

/*
 * Mutable holder pairing a fixed Mode with a loading flag and integer ret and size values.
 */
package com.lorrelix.social.xjfad.manager

import androidx.annotation.Keep

@Keep
data class State(val mode: Mode, var loading: Boolean, var ret: Int, var size: Int)

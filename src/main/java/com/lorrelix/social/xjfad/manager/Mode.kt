/*
 * Two-value enum, SEARCH or ORIGIN, held as the mode of the manager State.
 */
package com.lorrelix.social.xjfad.manager

import androidx.annotation.Keep

@Keep
enum class Mode {
    SEARCH, ORIGIN
}

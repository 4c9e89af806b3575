package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep

/**
 * Sealed, so subclasses must be declared in this package and module.
 */
@Keep
sealed class State

package com.lorrelix.social.xjfad.bean

import androidx.annotation.Keep

/**
 * Base of the load states in app.net.model; those Java subclasses call super(null), which is
 * the unused marker parameter here.
 */
@Keep
abstract class State(@Suppress("UNUSED_PARAMETER") marker: Any? = null)

package com.lorrelix.fadfad.im

/**
 * The IM SDK a conversation or message belongs to: Hyphenate (Ease) or RongCloud.
 */
enum class Channel {
    /**
     * Two values; a when over Channel needs a branch for each.
     */
    EASE, RONG
}

package com.lorrelix.fadfad.im

/**
 * Content kind of a message, independent of the IM SDK.
 */
enum class MsgType {
    /**
     * UNKNOWN is the kind for content that none of the others describe.
     */
    TEXT, IMAGE, VOICE, COMMAND, UNKNOWN
}

package com.lorrelix.fadfad.im

/**
 * Direction of a message: sent by this account or received from the peer.
 */
enum class Direct {
    /**
     * A when over Direct is exhaustive with these two branches.
     */
    SEND, RECEIVE
}

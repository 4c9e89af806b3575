// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.imlib.model;

/**
 * Body of a {@link Message}. The concrete kinds the app uses live in io.rong.message; their wire form
 * is written by {@link io.rong.imlib.RongWire}.
 */
public abstract class MessageContent {

    /**
     * Whether a received message of this kind raises the conversation's unread count (the app keeps
     * command messages out of its own unread counts, and so does the client).
     */
    public boolean isCounted() {
        return true;
    }
}

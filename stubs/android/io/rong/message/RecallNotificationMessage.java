// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/** Replaces the content of a message its sender recalled. */
public class RecallNotificationMessage extends MessageContent {
    private final String operatorId;
    private final long recallTime;
    private final String originalObjectName;

    public RecallNotificationMessage(String operatorId, long recallTime, String originalObjectName) {
        this.operatorId = operatorId;
        this.recallTime = recallTime;
        this.originalObjectName = originalObjectName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public long getRecallTime() {
        return recallTime;
    }

    /** Wire type name of the content that was recalled (see RongWire). */
    public String getOriginalObjectName() {
        return originalObjectName;
    }

    @Override
    public boolean isCounted() {
        return false;
    }

    @Override
    public String toString() {
        return "RecallNotificationMessage{operator=" + operatorId + ", time=" + recallTime + "}";
    }
}

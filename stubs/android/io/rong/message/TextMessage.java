// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/** Text body; extra is a string sent along with the content. */
public class TextMessage extends MessageContent {
    private String content;
    private String extra;

    public static TextMessage obtain(String text) {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return content == null ? "" : content;
    }
}

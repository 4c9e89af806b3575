// Stand-in for the RongCloud IM SDK (io.rong.*, not served by any registry), written from the app's
// calls; not the SDK's own source.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Command between clients: name is the command, data its payload (the app keeps JSON there). It
 * does not count as unread.
 */
public class CommandMessage extends MessageContent {
    private String name;
    private String data;

    public static CommandMessage obtain(String name, String data) {
        CommandMessage message = new CommandMessage();
        message.name = name;
        message.data = data;
        return message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public boolean isCounted() {
        return false;
    }

    /** The app shows a command message by its text form: the command name. */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}

/*
 * Message send states, each tagged with a fixed integer id: Progress 1, Sent 2, Failed 3, Pending
 * 4 and Read 5. Factory.fromId turns an id back into a status. The id and fromId round-trip every
 * state except the amount held by Progress.
 */
package app.im.api;

import org.jetbrains.annotations.NotNull;

public abstract class MessageStatus {

    public static final class Read extends MessageStatus {
        @NotNull
        public static final Read INSTANCE = new Read();

        public Read() {
            super(5);
        }
    }

    public static final class Pending extends MessageStatus {
        @NotNull
        public static final Pending INSTANCE = new Pending();

        public Pending() {
            super(4);
        }
    }

    public static final class Failed extends MessageStatus {
        @NotNull
        public static final Failed INSTANCE = new Failed();

        public Failed() {
            super(3);
        }
    }

    public static final class Sent extends MessageStatus {
        @NotNull
        public static final Sent INSTANCE = new Sent();

        public Sent() {
            super(2);
        }
    }

    public static final class Progress extends MessageStatus {
        /**
         * Progress amount; it is not part of the id, so fromId cannot restore it.
         */
        public final int progress;

        public Progress(int progress) {
            super(1);
            this.progress = progress;
        }

        public final int getProgress() {
            return this.progress;
        }
    }

    @NotNull
    public static final Factory FACTORY = new Factory();

    /**
     * Fixed per subclass by its constructor. The constructors are public, so instances other than
     * INSTANCE can exist, but they share the same id.
     */
    public final int id;

    public static final class Factory {
        @NotNull
        public final MessageStatus fromId(int id) {
            MessageStatus status = null;
            switch (id) {
                case 1:
                    status = new Progress(0);
                    break;

                case 2:
                    status = Sent.INSTANCE;
                    break;

                case 3:
                    status = Failed.INSTANCE;
                    break;

                case 4:
                    status = Pending.INSTANCE;
                    break;

                case 5:
                    status = Read.INSTANCE;
                    break;

                default:
                    throw new IllegalStateException("can't find id " + id);
            }
            return status;
        }

        public Factory() {
        }
    }

    public MessageStatus(int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }
}

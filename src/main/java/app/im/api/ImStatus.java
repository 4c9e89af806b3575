/*
 * Connection state as subclasses: Loading and Idle carry no data and offer INSTANCE singletons,
 * while Failure carries an error code and an optional message. ImManager.getConnectionStatus
 * exposes it as LiveData, so observers branch on the subclass with instanceof.
 */
package app.im.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ImStatus {

    public ImStatus() {
    }

    public static final class Loading extends ImStatus {

        @NotNull
        public static final Loading INSTANCE = new Loading();

        public Loading() {
            super();
        }
    }

    public static final class Idle extends ImStatus {

        @NotNull
        public static final Idle INSTANCE = new Idle();

        public Idle() {
            super();
        }
    }

    public static final class Failure extends ImStatus {

        public final int code;

        @Nullable
        public final String message;

        public Failure(int code, @Nullable String message) {
            super();
            this.code = code;
            this.message = message;
        }

        public final int getCode() {
            return this.code;
        }

        @Nullable
        public final String getMessage() {
            return this.message;
        }
    }
}

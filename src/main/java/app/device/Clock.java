package app.device;

/**
 * Wall clock of the app: {@link #now()} in whole seconds (the unit of the server's timestamps),
 * {@link #currentTimeMillis()} in milliseconds.
 */
public final class Clock {

    private Clock() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Seconds since the epoch.
     */
    public static int now() {
        return (int) (currentTimeMillis() / 1000L);
    }
}

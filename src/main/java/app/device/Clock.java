package app.device;

/**
 * Wall clock of the app: {@link #now()} in whole seconds (the unit of the server's timestamps),
 * {@link #currentTimeMillis()} in milliseconds. It keeps the server's time once the launcher has
 * fetched it (ApiRequests.MiscApi.fetchServerTime), else the device's.
 */
public final class Clock {

    /** The server's clock minus the device's, in ms (0 until {@link #setServerTime}). */
    private static volatile long serverOffset;

    private Clock() {
    }

    /** Sets the app's clock to the server's time (seconds since the epoch). */
    public static void setServerTime(long seconds) {
        // The offset lets the clock keep ticking with the device between fetches: a server time of
        // 1,005 s while the device reads 1,000,000 ms gives an offset of 5,000.
        serverOffset = seconds * 1000L - System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + serverOffset;
    }

    /**
     * Seconds since the epoch.
     */
    public static int now() {
        // Drops the fraction: 1,999 ms gives 1.
        return (int) (currentTimeMillis() / 1000L);
    }
}

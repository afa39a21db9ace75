package axs.util.time;

/**
 * Stand-in for the maker's utility class NanoTimes: instants on the System.nanoTime() scale.
 */
public final class NanoTimes {

    private NanoTimes() {
    }

    public static long now() {
        return System.nanoTime();
    }

    /**
     * @return nanoseconds left before deadlineNanos (a now() value); negative once it has passed
     */
    public static long remainingBefore(long deadlineNanos) {
        return deadlineNanos - System.nanoTime();
    }
}

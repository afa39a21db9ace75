package axs.util.thread;

/**
 * Stand-in for the maker's utility class ThreadUtils.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * @return a new, not yet started, non-daemon thread running r
     */
    public static Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(false);
        return t;
    }
}

package axs.util;

/**
 * Stand-in for the maker's utility class StringUtils.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true when s is null, empty or only blanks
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }
}

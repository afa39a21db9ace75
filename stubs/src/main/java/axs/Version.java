package axs;

/**
 * Stand-in for the maker's utility class Version: the implementation version of the package, as
 * written in the jar manifest.
 */
public final class Version {

    private Version() {
    }

    /**
     * @return the package's Implementation-Version, or "dev" when there is none (classes run from
     *         a build directory)
     */
    public static String getImplementationVersion() {
        Package pkg = Version.class.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null ? "dev" : version;
    }
}

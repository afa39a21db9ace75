package axs.wsm.data.query;

/**
 * Stand-in for the host application server's query filter: beans whose name equals the given one.
 */
public class ObjectNameFilter {

    private final String name;

    public ObjectNameFilter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

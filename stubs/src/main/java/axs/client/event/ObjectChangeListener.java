package axs.client.event;

/**
 * Stand-in for the host application server's listener of object changes.
 */
public interface ObjectChangeListener {

    void objectChanged(ObjectChangeEvent event);
}

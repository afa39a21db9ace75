package axs.client.event;

/**
 * Stand-in for the host application server's object change event: bean type, bean id and the
 * kind of change (0 update, 2 delete, as the SAP task reads them).
 */
public class ObjectChangeEvent {

    private final int beanType;
    private final int beanId;
    private final int eventType;

    public ObjectChangeEvent(int beanType, int beanId, int eventType) {
        this.beanType = beanType;
        this.beanId = beanId;
        this.eventType = eventType;
    }

    public int getBeanType() {
        return beanType;
    }

    public int getBeanId() {
        return beanId;
    }

    public int getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "ObjectChangeEvent[beanType=" + beanType + ", beanId=" + beanId
            + ", eventType=" + eventType + "]";
    }
}

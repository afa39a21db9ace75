package axs.wsm.descriptor;

import java.util.Date;

/**
 * Stand-in for the host application server's audit event: type, object, description and the
 * time it was created.
 */
public class LogEvent {

    private final byte type;
    private final Date time = new Date();
    private String object;
    private String description;

    private LogEvent(byte type) {
        this.type = type;
    }

    public static LogEvent createLogEvent(byte type) {
        return new LogEvent(type);
    }

    public byte getType() {
        return type;
    }

    public Date getTime() {
        return new Date(time.getTime());
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "LogEvent[type=" + type + ", object=" + object + ", description=" + description
            + ", time=" + time + "]";
    }
}

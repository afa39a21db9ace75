// Stand-in for the host application server that runs the SAP task.
package axs.wsm.dao;

import axs.wsm.beans.ConfigurationBean;
import axs.wsm.data.Container;
import axs.wsm.data.DBManager;
import axs.wsm.data.DataException;
import axs.wsm.descriptor.LogEvent;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host application server's data access entry point: the SAP bean containers,
 * the audit and the configurations (task files).
 */
public final class DaoAbstractFactory {

    private static final DaoAbstractFactory FACTORY = new DaoAbstractFactory();
    private static final ContainerFactory CONTAINER_FACTORY = new ContainerFactory();

    private final Audit audit = new Audit();

    private DaoAbstractFactory() {
    }

    /**
     * @return a container over the table of that SAP bean type
     * @throws IllegalArgumentException when type is not a SAP bean type
     */
    public static Container get(int type) {
        return new Container((short) type);
    }

    public static DaoAbstractFactory getFactory() {
        return FACTORY;
    }

    public static ContainerFactory getContainerfactory() {
        return CONTAINER_FACTORY;
    }

    public Audit audit() {
        return audit;
    }

    /** The host's audit: table host_audit and the log. */
    public static final class Audit {

        private static final Logger logger = Logger.getLogger("host.audit");

        private Audit() {
        }

        /**
         * Records the event; a database failure is only logged.
         */
        public void write(LogEvent event, Object before, Object after) {
            logger.info(event);
            Connection con = null;
            try {
                con = DBManager.getConnection();
                try (PreparedStatement ps = con.prepareStatement(
                        "INSERT INTO host_audit (event_type, event_object, description, event_time)"
                        + " VALUES (?, ?, ?, ?)")) {
                    ps.setInt(1, event.getType());
                    ps.setString(2, event.getObject());
                    ps.setString(3, event.getDescription());
                    ps.setTimestamp(4, new Timestamp(event.getTime().getTime()));
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                logger.error("cannot record audit event " + event, e);
            } finally {
                DBManager.close(con);
            }
        }
    }

    public static final class ContainerFactory {

        private final Configurations configurations = new Configurations();

        private ContainerFactory() {
        }

        public Configurations configuration() {
            return configurations;
        }
    }

    /** The configurations: one task file per configuration id. */
    public static final class Configurations {

        private final Map<Integer, File> taskFiles = new ConcurrentHashMap<>();

        private Configurations() {
        }

        /**
         * Reads a task file and keeps it as the file of its configuration id.
         */
        public ConfigurationBean add(File taskFile) throws IOException {
            ConfigurationBean bean = ConfigurationBean.read(taskFile);
            taskFiles.put(bean.getId(), taskFile);
            return bean;
        }

        /**
         * Reads the configuration's task file again.
         *
         * @throws DataException code 5 when there is no such configuration or its file is gone,
         *         code 1 when the file cannot be read
         */
        public ConfigurationBean readBean(int id) throws DataException {
            File file = taskFiles.get(id);
            if (file == null || !file.exists()) {
                throw new DataException(DataException.NOT_FOUND, "no configuration " + id);
            }
            try {
                return ConfigurationBean.read(file);
            } catch (IOException e) {
                if (!file.exists()) {
                    throw new DataException(DataException.NOT_FOUND, "no configuration " + id, e);
                }
                throw new DataException(DataException.FAILURE, "cannot read configuration " + id, e);
            }
        }
    }
}

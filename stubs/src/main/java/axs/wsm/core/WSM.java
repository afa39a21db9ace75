// Stand-in for the host application server that runs the SAP task.
package axs.wsm.core;

import axs.client.event.ObjectChangeEvent;
import axs.client.event.ObjectChangeListener;
import axs.wsm.data.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host application server's core: coordinator flag, jobs, object change events
 * and licence keys.
 */
public final class WSM {

    private static final Logger logger = Logger.getLogger("host.wsm");

    private static final WSM INSTANCE = new WSM();
    private static final Dispatcher DISPATCHER = new Dispatcher();
    private static final Keys KEYS = new Keys();

    private volatile boolean coordinator = true;

    private WSM() {
    }

    public static WSM getInstance() {
        return INSTANCE;
    }

    public static Dispatcher dispatcher() {
        return DISPATCHER;
    }

    public static Keys getKeys() {
        return KEYS;
    }

    /** Whether this node is the cluster's coordinator (host file key coordinator). */
    public boolean isCoordinator() {
        return coordinator;
    }

    public void setCoordinator(boolean coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Runs a scheduled job of the host: the stand-in records the run in the log and in host_job_run
     * (a database failure is only logged).
     */
    public void executeJob(String name) {
        logger.info("executing job " + name);
        Connection con = null;
        try {
            con = DBManager.getConnection();
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT INTO host_job_run (name, run_at) VALUES (?, ?)")) {
                ps.setString(1, name);
                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("cannot record run of job " + name, e);
        } finally {
            DBManager.close(con);
        }
    }

    /** Delivers object change events to the registered listeners. */
    public static final class Dispatcher {

        private final List<ObjectChangeListener> listeners = new CopyOnWriteArrayList<>();

        private Dispatcher() {
        }

        public void addObjectListener(ObjectChangeListener listener) {
            listeners.add(listener);
        }

        public void removeObjectListener(ObjectChangeListener listener) {
            listeners.remove(listener);
        }

        /** Calls every listener in turn; a listener's failure is logged and the others still run. */
        public void fire(ObjectChangeEvent event) {
            logger.debug("firing " + event);
            for (ObjectChangeListener listener : listeners) {
                try {
                    listener.objectChanged(event);
                } catch (RuntimeException e) {
                    logger.error("listener failed on " + event, e);
                }
            }
        }
    }

    public static final class Keys {

        private final KeyData keyData = new KeyData();

        private Keys() {
        }

        public KeyData getKeyData() {
            return keyData;
        }
    }

    public static final class KeyData {

        private KeyData() {
        }

        /**
         * The licence figure for PERSO records. The stand-in grants no licence: always 0.
         */
        public int getSaps() {
            return 0;
        }
    }
}

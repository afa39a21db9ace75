// Stand-in for the host application server that runs the SAP task.
package axs.wsm.core;

import axs.client.event.ObjectChangeEvent;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.data.DBManager;
import axs.wsm.sap.DaemonSapTaskFactory;
import axs.wsm.sap.SapTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host application server's part in running SAP tasks. Arguments: a host file
 * (db.url, db.user, db.password, coordinator) and one or more task files. It sets up DBManager,
 * creates the host's tables (host-schema.sql) on PostgreSQL, starts one task per task file and
 * then watches the task files: a change fires ObjectChangeEvent(80, id, 0), a removal (80, id, 2).
 * Stopping the process (Ctrl-C) shuts the tasks down.
 */
public final class HostStandIn {

    private static final Logger logger = Logger.getLogger("host");

    private static final long POLL_MILLIS = 1000;
    private static final long JOIN_MILLIS = 5000;

    /** One task and the task file it was started from. */
    private static final class Watched {
        final File file;
        final int id;
        final SapTask task;
        long lastModified;
        boolean removed;

        Watched(File file, int id, SapTask task) {
            this.file = file;
            this.id = id;
            this.task = task;
            this.lastModified = file.lastModified();
        }
    }

    private HostStandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostStandIn <host file> <task file>...");
            System.exit(2);
        }
        Properties host = load(new File(args[0]));
        DBManager.configure(host.getProperty("db.url"), host.getProperty("db.user"),
            host.getProperty("db.password"));
        WSM.getInstance().setCoordinator(
            !"false".equalsIgnoreCase(host.getProperty("coordinator", "true").trim()));
        if (DBManager.isPostgreSQL()) {
            runSchema("/host-schema.sql");
            runSchema("/sap_task_schema_postgresql.sql");
        }

        List<Watched> watched = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            File file = new File(args[i]);
            ConfigurationBean bean =
                DaoAbstractFactory.getContainerfactory().configuration().add(file);
            SapTask task = new DaemonSapTaskFactory().newTask(bean);
            logger.info("starting task " + bean.getName() + " (configuration " + bean.getId()
                + ") from " + file);
            task.start();
            watched.add(new Watched(file, bean.getId(), task));
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(watched), "host-shutdown"));

        watch(watched);
        logger.info("all tasks finished");
    }

    /** Polls the task files until every task has finished. */
    private static void watch(List<Watched> watched) throws InterruptedException {
        while (watched.stream().anyMatch(w -> w.task.isAlive())) {
            Thread.sleep(POLL_MILLIS);
            for (Watched w : watched) {
                if (w.removed) {
                    continue;
                }
                if (!w.file.exists()) {
                    w.removed = true;
                    logger.info("task file " + w.file + " removed");
                    WSM.dispatcher().fire(new ObjectChangeEvent(ConfigurationBean.BEAN_TYPE, w.id, 2));
                } else if (w.file.lastModified() != w.lastModified) {
                    w.lastModified = w.file.lastModified();
                    logger.info("task file " + w.file + " changed");
                    WSM.dispatcher().fire(new ObjectChangeEvent(ConfigurationBean.BEAN_TYPE, w.id, 0));
                }
            }
        }
    }

    private static void stop(List<Watched> watched) {
        for (Watched w : watched) {
            w.task.shutdown();
        }
        for (Watched w : watched) {
            try {
                w.task.join(JOIN_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (w.task.isAlive()) {
                logger.warn("task " + w.task.getName() + " did not end within " + JOIN_MILLIS + " ms");
            }
        }
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Runs a schema script from the classpath (the host's, then the SAP task's): statements end
     * with ';', lines "--" are comments.
     */
    public static void runSchema(String resource) throws IOException, SQLException {
        String script;
        try (InputStream in = HostStandIn.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException(resource + " is not on the classpath");
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Connection con = DBManager.getConnection();
        try {
            runStatements(con, script);
        } finally {
            DBManager.close(con);
        }
        logger.info(resource + " ready");
    }

    /** Runs the statements of a script on con. */
    public static void runStatements(Connection con, String script) throws SQLException {
        StringBuilder sql = new StringBuilder();
        for (String line : script.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        try (Statement st = con.createStatement()) {
            for (String statement : sql.toString().split(";")) {
                if (!statement.trim().isEmpty()) {
                    st.execute(statement);
                }
            }
        }
    }
}

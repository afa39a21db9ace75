/*
 * Shared setup and polling helpers for the SAP task tests. Loading the class starts an SAP system
 * on a daemon thread, listening on port "33" + SYSNR, with its inbox and outbox in a temporary
 * directory. usePostgres points DBManager at the test database, runs the schema scripts the first
 * time and empties the tables on every call. taskProperties and settings build a task
 * configuration aimed at that SAP system. send, outbox and serverState observe what happened, and
 * waitFor polls until a condition holds or the time runs out. All state is static and shared by
 * every test in the JVM.
 */
package axs.wsm.sap;

import axs.gui.util.SapTaskSettings;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.core.HostStandIn;
import axs.wsm.data.DBManager;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What the tests share: the PostgreSQL database (host and task schema), the example task
 * configuration pointed at an SAP stand-in that runs in this JVM, and files dropped in its inbox.
 */
public final class TestEnv {

    /**
     * This one value feeds the port in the static block, the client system number and the gateway
     * service "sapgw" + SYSNR, so they always match; the default "97" gives port 3397.
     */
    public static final String SYSNR = System.getProperty("test.sysnr", "97");
    public static final Path SAP_DIR;

    static {
        // Runs once per JVM, when TestEnv is first used. A failure here becomes
        // ExceptionInInitializerError, and every later use of the class then throws
        // NoClassDefFoundError.
        try {
            SAP_DIR = Files.createTempDirectory("sap-standin");
            startSapStandIn(Integer.parseInt("33" + SYSNR), SAP_DIR);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Makes the schema scripts run only on the first usePostgres call in this JVM.
     */
    private static boolean schemaReady = false;

    private TestEnv() {
    }

    /** An SAP system stand-in on that port, in this JVM, with its inbox and outbox in dir. */
    public static void startSapStandIn(int port, Path dir) {
        // main runs on its own thread, so the tests go on while it serves; an exception is only
        // printed, and the tests then notice it by timing out.
        Thread sap = new Thread(() -> {
            try {
                sapsystem.SapSystemStandIn.main(new String[] {"" + port,
                    dir.resolve("inbox").toString(), dir.resolve("outbox").toString()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "sap-standin-" + port);
        // As a daemon thread it never keeps the JVM alive once the tests end.
        sap.setDaemon(true);
        sap.start();
    }

    /** The DAO that the launcher picked for the database. */
    public static SapDao dao(HrPdcListenerLauncher launcher) throws Exception {
        // Reads the launcher's private field "dao" by reflection; if that field is renamed, this
        // throws NoSuchFieldException at run time.
        Field field = HrPdcListenerLauncher.class.getDeclaredField("dao");
        field.setAccessible(true);
        return (SapDao) field.get(launcher);
    }

    /** PostgreSQL (-Dtest.db.url, default the local "test" database), with empty tables. */
    public static void usePostgres() throws Exception {
        DBManager.configure(System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/test"),
            System.getProperty("test.db.user", "postgres"), System.getProperty("test.db.password", ""));
        if (!schemaReady) {
            HostStandIn.runSchema("/host-schema.sql");
            HostStandIn.runSchema("/sap_task_schema_postgresql.sql");
            schemaReady = true;
        }
        // Runs before every test. The truncation is one statement, and sap_download rows are kept
        // but reset to not updated, so tests can check that a download sets updated again.
        execute("truncate sap_task_rfc_tid, sap_task_hrpdc, sap_task_objects, host_audit, host_job_run,"
            + " host_time_event, host_expenditure, sap_perso, sap_tevgr, sap_attab, sap_objid, sap_costc,"
            + " sap_inord, sap_wbsel, sap_extwt, sap_balan",
            "update sap_download set updated = false");
    }

    /**
     * The example task configuration, pointed at the SAP stand-in of the tests, with the given
     * key/value pairs set.
     */
    public static Properties taskProperties(String... settings) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("examples/hrpdc-task.properties")) {
            props.load(in);
        }
        // These values override the example file; wait.check.coordinator at 300 ms replaces the
        // 30000 ms default, so tests do not sit through long gaps between coordinator checks.
        props.setProperty("jco.client.sysnr", SYSNR);
        props.setProperty("jco.server.gwserv", "sapgw" + SYSNR);
        props.setProperty("wait.check.coordinator", "300");
        // Arguments are read as key, value pairs in order: ("a", "1", "b", "2") sets a=1 and then
        // b=2, and a repeated key keeps its last value. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            props.setProperty(settings[i], settings[i + 1]);
        }
        return props;
    }

    public static SapTaskSettings settings(Properties props) {
        SapTaskSettings settings = new SapTaskSettings();
        // props must hold a numeric "id" and a "name", otherwise parseInt throws.
        settings.load(new ConfigurationBean(Integer.parseInt(props.getProperty("id")), props.getProperty("name"), props));
        return settings;
    }

    /** A started listener as DaemonSapTask builds it. */
    public static HrPdcListenerLauncher startLauncher(Properties props) throws Exception {
        HrPdcListenerLauncher launcher = new HrPdcListenerLauncher(new CoreSapParam(settings(props),
            props.getProperty("name"), Integer.parseInt(props.getProperty("id"))));
        launcher.startAll();
        // If the launcher never reports started, waitFor still returns and the launcher is handed
        // back; the test fails later.
        waitFor(launcher::isStarted, 20000);
        return launcher;
    }

    /**
     * Drops a file into the SAP stand-in's inbox and waits until it is sent: returns the file as
     * moved to inbox/done or inbox/failed.
     */
    public static Path send(String name, String content) throws Exception {
        Path inbox = SAP_DIR.resolve("inbox");
        Path done = inbox.resolve("done").resolve(name);
        Path failed = inbox.resolve("failed").resolve(name);
        // Removes results of an earlier send with the same name, so an old file cannot satisfy the
        // wait below.
        Files.deleteIfExists(done);
        Files.deleteIfExists(failed);
        // The file is written under a temporary name outside the inbox and then moved in
        // atomically, so the inbox never holds a half-written file.
        Path tmp = Files.createTempFile(SAP_DIR, name, ".tmp");
        Files.writeString(tmp, content);
        Files.move(tmp, inbox.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        waitFor(() -> Files.exists(done) || Files.exists(failed), 30000);
        // If neither file appears within 30 s, this returns the failed path, which does not exist.
        return Files.exists(done) ? done : failed;
    }

    public static String tidOf(Path sent) throws Exception {
        for (String line : Files.readAllLines(sent)) {
            if (line.startsWith("TID=")) {
                // Drops the 4-character prefix "TID=" and trims, so "TID=ABC " gives "ABC";
                // returns null when no line has the prefix.
                return line.substring(4).trim();
            }
        }
        return null;
    }

    /** The IDocs that the program sent to SAP, in its outbox. */
    public static List<String> outbox() throws Exception {
        List<String> sent = new ArrayList<>();
        try (var files = Files.list(SAP_DIR.resolve("outbox"))) {
            // Sorting by path returns the IDocs in file-name order, and only ".idoc" files are
            // included.
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                if (p.toString().endsWith(".idoc")) {
                    sent.add(Files.readString(p, StandardCharsets.UTF_8));
                }
            }
        }
        return sent;
    }

    public static void clearOutbox() throws Exception {
        try (var files = Files.list(SAP_DIR.resolve("outbox"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Only the top-level entries are deleted; Files.delete throws on a subdirectory
                // that is not empty.
                Files.delete(p);
            }
        }
    }

    /** The state of the task's IDoc server, as SapParam names it. */
    public static JCoServerState serverState(String taskName) {
        try {
            // Gives null instead of throwing when no server is registered under that name.
            return JCoServerFactory.getServer(taskName + "_SERVER").getState();
        } catch (Exception e) {
            return null;
        }
    }

    /** A condition to wait for; one that throws does not hold yet. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns at once;
        // on timeout the method returns quietly and the caller must assert.
        while (!holds(condition) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            // Any exception, such as a query on a table that is still missing, counts as not
            // holding yet.
            return false;
        }
    }

    public static void execute(String... sql) throws Exception {
        // All statements run in order on one connection; the first failure stops the rest and is
        // thrown.
        try (Connection con = DBManager.getConnection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    public static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection con = DBManager.getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    public static int count(String sql) throws Exception {
        // Expects a query whose first row starts with a number, like select count(*); an empty
        // result throws IndexOutOfBoundsException.
        return Integer.parseInt(column(sql).get(0));
    }

    public static void runScript(Connection con, String resource) throws Exception {
        // Reads the whole classpath resource as UTF-8 and runs it on the caller's connection.
        try (InputStream in = TestEnv.class.getResourceAsStream(resource)) {
            HostStandIn.runStatements(con, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}

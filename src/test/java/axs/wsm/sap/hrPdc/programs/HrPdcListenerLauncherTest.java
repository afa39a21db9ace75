/*
 * Exercises the listener controls of HrPdcListenerLauncher against a real JCo server registration.
 * The first test starts a launcher, then checks its status text, the time since the last request,
 * restartIdocListener, forceListenerRestart and closeListener. It reads the private idocListener
 * field by reflection to see whether a restart built a new listener. Rules checks that
 * closeTransactionAndConnection still closes a connection whose commit throws. It also checks that
 * a listener whose gateway drops its registration is replaced once the reboot timeout has passed
 * and startAll runs again.
 */
package axs.wsm.sap.hrPdc.programs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.wsm.sap.CoreSapParam;
import axs.wsm.sap.TestEnv;

import com.google.common.collect.ObjectArrays;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The launcher's public calls on its IDoc listener, and the clean restart of a listener that does
 * not reach started.
 */
class HrPdcListenerLauncherTest {

    private static final String NAME = "LAUNCH";

    private HrPdcListenerLauncher launcher;

    /**
     * The fixed name, id and program ID come first, and the caller's settings are appended after
     * them through ObjectArrays.concat. The JCo server is then found under NAME plus _SERVER.
     */
    private static Properties props(String... settings) throws Exception {
        TestEnv.usePostgres();
        return TestEnv.taskProperties(ObjectArrays.concat(
            new String[] {"name", NAME, "id", "6", "jco.server.progid", "AXS_LAUNCH"}, settings, String.class));
    }

    @AfterEach
    void stop() {
        if (launcher != null) {
            launcher.stopAll();
        }
    }

    /**
     * Mirrors the text of getListenerStatus; the third flag is labelled start, not started.
     */
    private static String status(boolean stopped, boolean starting, boolean started) {
        return String.format("Listener status[stopped=%s, starting=%s, start=%s]", stopped, starting, started);
    }

    private static boolean alive() {
        return TestEnv.serverState(NAME) == JCoServerState.ALIVE;
    }

    /**
     * Reads the private field by reflection, so listener objects can be compared by identity
     * before and after a restart.
     */
    private Object idocListener() throws Exception {
        Field field = HrPdcListenerLauncher.class.getDeclaredField("idocListener");
        field.setAccessible(true);
        return field.get(launcher);
    }

    @Test
    void thePublicCallsRestartStopAndReportTheListener() throws Exception {
        launcher = TestEnv.startLauncher(props());
        TestEnv.waitFor(HrPdcListenerLauncherTest::alive, 10000);
        assertEquals(status(false, false, true), launcher.getListenerStatus());
        assertEquals("AXS_LAUNCH", JCoServerFactory.getServer(NAME + "_SERVER").getProgramID());

        // the time since the last request grows, and a request resets it
        TestEnv.waitFor(() -> launcher.howLongSinceLastRequest() > 1000, 3000);
        assertTrue(launcher.howLongSinceLastRequest() > 1000);
        TestEnv.send("launch.idoc", "IDOC HRCC1DNCOSTC01 HRCC1DNCOSTC\nSEGMENT E1BPCC1DNCOSTC\nSOURCE_SYS=HRSYS\n"
            + "COSTCENTER=1\n");
        assertTrue(launcher.howLongSinceLastRequest() < 1000, "since " + launcher.howLongSinceLastRequest());

        Object before = idocListener();
        // A restart replaces the listener object while the launcher stays started, and the server
        // reaches ALIVE again.
        assertEquals("IDOC Listener and Handler were restarted", launcher.restartIdocListener());
        assertTrue(launcher.isStarted());
        assertNotSame(before, idocListener());
        TestEnv.waitFor(HrPdcListenerLauncherTest::alive, 10000);
        assertTrue(alive());

        // After a forced restart only the stopped flag is set, and the JCo server is STOPPED.
        launcher.forceListenerRestart();
        assertEquals(status(true, false, false), launcher.getListenerStatus());
        assertEquals(JCoServerState.STOPPED, TestEnv.serverState(NAME));

        // closeListener, on a fresh started listener (restartIdocListener does not start a stopped
        // one again, see the report): stopped and unregistered from SAP
        launcher = TestEnv.startLauncher(props());
        TestEnv.waitFor(HrPdcListenerLauncherTest::alive, 10000);
        assertEquals("Idoc Listener was closed", launcher.closeListener());
        assertTrue(launcher.isStopped());
        assertEquals(JCoServerState.STOPPED, TestEnv.serverState(NAME));
    }

    @Nested
    class Rules {

        @Test
        void aCommitThatFailsAtCloseReachesTheCallerAndTheConnectionIsClosedAnyway() {
            // A dynamic proxy records every method name called on it, throws SQLException from
            // commit and answers false to isClosed, so the connection looks open. The failure must
            // surface as a RuntimeException, with close still in the recorded calls.
            List<String> calls = new ArrayList<>();
            Connection refusingCommit = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("commit")) {
                        throw new SQLException("commit refused");
                    }
                    return method.getName().equals("isClosed") ? Boolean.FALSE : null;
                });

            assertThrows(RuntimeException.class, () -> HrPdcListenerLauncher.closeTransactionAndConnection(refusingCommit));
            assertTrue(calls.contains("close"), calls.toString());
        }

        @Test
        void aListenerThatDoesNotStartIsCleanlyRestartedOnceTheRebootTimeoutIsOver() throws Exception {
            // The gateway drops the registration after 200 ms. (A gateway port that refuses at once
            // can race the start and leave the listener flagged started: SapInterface.startListener sets
            // started after the server's exception listener has stopped it.)
            ServerSocket dropping = new ServerSocket(0);
            int port = dropping.getLocalPort();
            // Accepts each registration, holds it for 200 ms, then closes it. Accept throws once
            // the test closes the socket, which ends the thread.
            Thread drop = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket registration = dropping.accept()) {
                            Thread.sleep(200);
                        }
                    }
                } catch (Exception closed) {
                    // the test closed the gateway
                }
            }, "dropping-gateway");
            drop.setDaemon(true);
            drop.start();
            launcher = new HrPdcListenerLauncher(new CoreSapParam(TestEnv.settings(props("jco.server.gwserv", "" + port,
                "timeout.to.reboot.the.listener.in.sec", "1")), NAME, 6));
            // The first start fails against the dropping gateway, and the stuck listener object is
            // kept for the identity check.
            launcher.startAll();
            assertFalse(launcher.isStarted(), launcher.getListenerStatus());
            assertFalse(alive());
            Object stuck = idocListener();

            dropping.close();
            // A working gateway now listens on the same port, so the launcher's settings need no
            // change.
            TestEnv.startSapStandIn(port, Files.createTempDirectory("sap-gateway"));

            // DaemonSapTask calls startAll on every pass: past the timeout, one of them restarts it
            for (int pass = 0; pass < 2 && !launcher.isStarted(); pass++) {
                launcher.startAll();
                TestEnv.waitFor(launcher::isStarted, 5000);
            }
            assertTrue(launcher.isStarted(), launcher.getListenerStatus());
            assertNotNull(idocListener());
            assertNotSame(stuck, idocListener());
            TestEnv.waitFor(HrPdcListenerLauncherTest::alive, 10000);
            assertTrue(alive());
        }
    }
}

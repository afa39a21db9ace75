/*
 * Checks that a running task follows its configuration file through the configuration DAO and
 * change events. start writes a temporary properties file, registers it, builds a task with
 * DaemonSapTaskFactory and waits for its JCo server to be ALIVE. Each test then rewrites the file
 * with write, fires an event for the configuration and polls with TestEnv.waitFor until the server
 * state or program ID changes. The AfterEach method restores the coordinator flag, stops the task
 * and removes the file, so no listener carries over into the next test.
 */
package axs.wsm.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.client.event.ObjectChangeEvent;
import axs.wsm.core.WSM;
import axs.wsm.dao.DaoAbstractFactory;

import com.google.common.collect.ObjectArrays;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * A task follows its configuration: updates reload its settings and restart its listener, a
 * delete ends it; the listener runs only while the task is enabled and this node is coordinator.
 */
class TaskConfigurationTest {

    /**
     * The task and its JCo server are found by this name; the server is registered as NAME +
     * "_SERVER".
     */
    private static final String NAME = "CFG";
    /**
     * write puts this id into the file and fire sends it as the object id, so both refer to the
     * same configuration.
     */
    private static final int ID = 5;

    private File file;
    private SapTask task;

    /** Writes the task file with these settings, registers it and starts a task from it. */
    private void start() throws Exception {
        // Empties the shared tables before the task starts, so earlier tests leave no rows.
        TestEnv.usePostgres();
        // Set before the task starts, because theListenerRunsOnlyWhileThisNodeIsCoordinator shows
        // the listener is up only on the coordinator.
        WSM.getInstance().setCoordinator(true);
        file = Files.createTempFile("cfg-task", ".properties").toFile();
        write("jco.server.progid", "AXS_CFG");
        // add reads the file just written and returns the bean the factory needs, with the name
        // and id taken from that file.
        task = new DaemonSapTaskFactory().newTask(DaoAbstractFactory.getContainerfactory().configuration().add(file));
        task.start();
        // waitFor only polls and returns quietly when time runs out, so the assert after it is
        // what fails the test.
        TestEnv.waitFor(TaskConfigurationTest::alive, 20000);
        assertTrue(alive());
    }

    /** Rewrites the task file: the test settings with these keys changed. */
    private void write(String... settings) throws Exception {
        // taskProperties applies pairs in order, so the base name, id and progid come first and
        // the test's own pairs can override them, for example write("id", "notanumber").
        Properties props = TestEnv.taskProperties(ObjectArrays.concat(
            new String[] {"name", NAME, "id", "" + ID, "jco.server.progid", "AXS_CFG"}, settings, String.class));
        // Overwrites the whole file, so any key not passed goes back to its base value.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }

    private static void fire(int eventType) {
        WSM.dispatcher().fire(new ObjectChangeEvent(80, ID, eventType));
    }

    private static boolean alive() {
        return TestEnv.serverState(NAME) == JCoServerState.ALIVE;
    }

    private static String programId() {
        try {
            // Gives null while no server is registered under the name, so waitFor keeps polling.
            return JCoServerFactory.getServer(NAME + "_SERVER").getProgramID();
        } catch (Exception e) {
            return null;
        }
    }

    private void awaitRegisteredAs(String progId) throws InterruptedException {
        // Requires the new program ID as well as ALIVE, because a server still running on the old
        // settings would pass an ALIVE check alone.
        TestEnv.waitFor(() -> alive() && progId.equals(programId()), 20000);
        assertEquals(progId, programId());
        assertTrue(alive());
    }

    private void awaitEnd() throws InterruptedException {
        // join only limits the wait; the two asserts decide the result.
        task.join(20000);
        assertFalse(task.isAlive());
        assertEquals(JCoServerState.STOPPED, TestEnv.serverState(NAME));
    }

    @AfterEach
    void shutdown() throws Exception {
        // Turns the coordinator flag back on after theListenerRunsOnlyWhileThisNodeIsCoordinator,
        // because WSM is shared by later tests.
        WSM.getInstance().setCoordinator(true);
        if (task != null) {
            task.shutdown();
            // Gives run time to see the finished flag and stop its listener before the next test
            // registers the same name.
            task.join(30000);
        }
        if (file != null) {
            Files.deleteIfExists(file.toPath());
        }
    }

    @Test
    void anUpdateReloadsTheSettingsAndRestartsTheListenerFromThem() throws Exception {
        start();
        write("jco.server.progid", "AXS_CFG2");
        fire(0);

        awaitRegisteredAs("AXS_CFG2");
        assertEquals("AXS_CFG2", task.getSettings().getJcoServerProgid());
        assertTrue(task.isAlive());
    }

    @Nested
    class Rules {

        @Test
        void aTaskDisabledByAnUpdateStopsItsListener() throws Exception {
            start();
            write("enabled", "false");
            fire(0);

            TestEnv.waitFor(() -> !task.getSettings().isEnabled(), 10000);
            assertFalse(task.getSettings().isEnabled());
            // the next passes start no listener
            TestEnv.waitFor(TaskConfigurationTest::alive, 1000);
            // The wait above gave the task a second to restart; the server must still be STOPPED
            // while the thread itself stays alive.
            assertEquals(JCoServerState.STOPPED, TestEnv.serverState(NAME));
            assertTrue(task.isAlive());
        }

        @Test
        void theListenerRunsOnlyWhileThisNodeIsCoordinator() throws Exception {
            start();
            WSM.getInstance().setCoordinator(false);
            TestEnv.waitFor(() -> TestEnv.serverState(NAME) == JCoServerState.STOPPED, 10000);
            assertEquals(JCoServerState.STOPPED, TestEnv.serverState(NAME));

            WSM.getInstance().setCoordinator(true);
            awaitRegisteredAs("AXS_CFG");
        }

        @Test
        void aDeleteEndsTheTask() throws Exception {
            start();
            fire(2);

            awaitEnd();
        }

        @Test
        void anUpdateOfAConfigurationThatIsGoneEndsTheTask() throws Exception {
            start();
            // Removing the file leaves the update with no configuration to read.
            Files.delete(file.toPath());
            fire(0);

            awaitEnd();
        }

        @Test
        void anUpdateThatCannotBeReadIsRetriedUntilTheFileIsFixed() throws Exception {
            start();
            write("id", "notanumber");
            fire(0);
            // the listener stops for the update, then, the file not read, starts again from the old settings
            TestEnv.waitFor(() -> !alive(), 10000);
            TestEnv.waitFor(TaskConfigurationTest::alive, 20000);
            assertTrue(alive());
            assertTrue(task.isAlive());
            assertEquals("AXS_CFG", task.getSettings().getJcoServerProgid());

            // No event is fired this time; the task keeps retrying the pending update and picks up
            // the repaired file by itself.
            write("jco.server.progid", "AXS_CFG3");
            awaitRegisteredAs("AXS_CFG3");
            assertEquals("AXS_CFG3", task.getSettings().getJcoServerProgid());
        }
    }
}

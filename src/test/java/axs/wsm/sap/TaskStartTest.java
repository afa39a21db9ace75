package axs.wsm.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.wsm.beans.ConfigurationBean;
import axs.wsm.core.WSM;

import com.sap.conn.jco.server.JCoServerState;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The host's start: a task from DaemonSapTaskFactory registers its IDoc listener at SAP and ends
 * on shutdown.
 */
class TaskStartTest {

    @Test
    void aTaskFromItsConfigurationRegistersAtSapAndStopsOnShutdown() throws Exception {
        TestEnv.usePostgres();
        WSM.getInstance().setCoordinator(true);
        Properties props = TestEnv.taskProperties();
        props.setProperty("name", "START");
        SapTask task = new DaemonSapTaskFactory().newTask(new ConfigurationBean(1, "START", props));
        task.start();
        TestEnv.waitFor(() -> TestEnv.serverState("START") == JCoServerState.ALIVE, 20000);

        // SAP reaches the registered program: its function call is refused by the program
        Path sent = TestEnv.send("start.fn", "FUNCTION Z_START\n");
        assertTrue(sent.toString().contains("failed"), sent.toString());

        task.shutdown();
        task.join(10000);
        assertFalse(task.isAlive());
        assertEquals(JCoServerState.STOPPED, TestEnv.serverState("START"));
    }
}

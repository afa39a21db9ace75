/*
 * Checks how the TID status manager and the command queue handler carry tRFC transactions kept in
 * sap_task_rfc_tid. Rows are seeded either by SQL through savedTid or through
 * TidStatusManager.setTidStatus. Some tests start the launcher so that its start-up acts on the
 * rows. Others build a launcher without starting it, only to get its DAO, parameters, status
 * manager and handler, and call them directly. Results are read back as status/command strings
 * from the table and from the manager itself.
 */
package axs.wsm.sap.sapInterface.transmission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.wsm.data.DBManager;
import axs.wsm.sap.CoreSapParam;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.TestEnv;
import axs.wsm.sap.hrPdc.idocs.HrPdcRequestHandlerFactory;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.programs.IdocHandler;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocTextFormat;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * tRFC transactions kept in sap_task_rfc_tid: recovery after a restart, failures rolled back to
 * SAP, and the TID command handler.
 */
class TidTransactionsTest {

    private static final String COSTC = "IDOC HRCC1DNCOSTC01 HRCC1DNCOSTC\nSEGMENT E1BPCC1DNCOSTC\n"
        + "SOURCE_SYS=HRSYS\nCOMP_CODE=1000\nCOSTCENTER=4711\n";

    private HrPdcListenerLauncher launcher;

    @AfterEach
    void stop() {
        if (launcher != null) {
            launcher.stopAll();
        }
    }

    /** A saved TID row of configuration 1, as the program writes it. */
    private static void savedTid(String tid, String status, int command) throws Exception {
        TestEnv.execute("insert into sap_task_rfc_tid values ('" + tid + "', '" + status + "', now() - interval '1 hour', "
            + command + ", '" + TidCmdQueueHandler.getOperationDescription(command) + "', 1)");
    }

    /**
     * Returns status and command joined by a slash, such as TO_BE_RECOVERED/29, or null when the
     * TID has no row.
     */
    private static String status(String tid) throws Exception {
        List<String> rows = TestEnv.column("select status || '/' || command from sap_task_rfc_tid where tid = '" + tid + "'");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    void aTidLeftExecutedIsRecoveredAndProcessedWhenSapSendsItAgain() throws Exception {
        TestEnv.usePostgres();
        // An EXECUTED row with TO_COMMIT is rewritten at launcher start to TO_BE_RECOVERED with
        // command 29, before anything is sent.
        savedTid("RECOVER00000000000000001", "EXECUTED", TidCommandConstants.TO_COMMIT);
        launcher = TestEnv.startLauncher(TestEnv.taskProperties());
        assertEquals("TO_BE_RECOVERED/29", status("RECOVER00000000000000001"));

        // The cost center IDoc is sent under the saved TID. It is stored in sap_costc, and the TID
        // row disappears within 10 s.
        Path sent = TestEnv.send("recover.idoc", "TID=RECOVER00000000000000001\n" + COSTC);

        assertTrue(sent.toString().contains("done"), sent.toString());
        assertEquals(List.of("4711"), TestEnv.column("select COSTCENTER from sap_costc"));
        TestEnv.waitFor(() -> TestEnv.count("select count(*) from sap_task_rfc_tid") == 0, 10000);
        assertNull(status("RECOVER00000000000000001"));
    }

    @Test
    void aTidThatSapNeverSendsAgainIsCleanedOnceTheRecoverWaitHasPassed() throws Exception {
        TestEnv.usePostgres();
        savedTid("RECOVER00000000000000002", "ENQUEUED", TidCommandConstants.EXECUTE);
        launcher = TestEnv.startLauncher(TestEnv.taskProperties());
        // The first launcher gets a second and still leaves the row waiting for recovery. Only the
        // second launcher, with wait.before.cleanig.recover at 1000 ms, cleans it.
        Thread.sleep(1000);
        assertEquals("TO_BE_RECOVERED/29", status("RECOVER00000000000000002"));
        launcher.stopAll();

        launcher = TestEnv.startLauncher(TestEnv.taskProperties("wait.before.cleanig.recover", "1000"));
        TestEnv.waitFor(() -> TestEnv.count("select count(*) from sap_task_rfc_tid") == 0, 10000);
        assertNull(status("RECOVER00000000000000002"));
    }

    @Test
    void anInconsistentTidStopsTheListenerAndTheLauncherRestartsIt() throws Exception {
        TestEnv.usePostgres();
        launcher = TestEnv.startLauncher(TestEnv.taskProperties("timeout.to.reboot.the.listener.in.sec", "1"));
        SapDao dao = TestEnv.dao(launcher);
        TidStatusManager tsm = dao.getParam().getTsm();
        // As in the other tests, the TID is first set with a null status, then given a status and
        // a command.
        tsm.setTidStatus("ANOMALOUS000000000000001", null, dao);
        // a pair that no branch of the command handler knows (rewritten for recovery at the restart)
        tsm.setTidStatus("ANOMALOUS000000000000001", "EXECUTED", TidCommandConstants.CONFIRM, dao);

        TestEnv.waitFor(launcher::isStopped, 10000);
        assertTrue(launcher.isStopped());
        // Makes up to three startAll passes with a one-second reboot timeout. After the restart
        // the manager is consistent again, and a new IDoc goes through.
        for (int pass = 0; pass < 3 && !launcher.isStarted(); pass++) {
            launcher.startAll();
        }
        assertTrue(launcher.isStarted());
        assertTrue(tsm.isConsistent());
        assertTrue(TestEnv.send("after.idoc", COSTC).toString().contains("done"));
    }

    @Test
    void theHandlingAttemptsBoundTheRetriesOfABufferedRequest() throws Exception {
        TestEnv.usePostgres();
        // Runs the same setup for limits 2 and 3, emptying the four tables each round. The
        // launcher is never started and only supplies the DAO, parameters and status manager.
        for (String attempts : new String[] {"2", "3"}) {
            TestEnv.execute("truncate sap_task_rfc_tid, sap_task_hrpdc, sap_task_objects, sap_costc");
            HrPdcListenerLauncher unstarted = new HrPdcListenerLauncher(new CoreSapParam(
                TestEnv.settings(TestEnv.taskProperties("how.many.idoc.handling.attempts", attempts)), "ATTEMPTS", 1));
            SapDao dao = TestEnv.dao(unstarted);
            SapParam param = dao.getParam();
            TidStatusManager tsm = param.getTsm();
            String tid = "ATTEMPTS0000000000000001";
            tsm.setTidStatus(tid, null, dao);
            tsm.setTidStatus(tid, "ENQUEUED", TidCommandConstants.EXECUTE, dao);
            try (Connection con = DBManager.getConnection()) {
                // The parsed IDoc is buffered under the TID. Then how_many_exec is set to 2, as if
                // two handlings had already run.
                dao.addSapItemToBuffer(con, tid, IDocTextFormat.read(Arrays.asList(COSTC.split("\n")), IDocTextFormat.metaData()));
            }
            TestEnv.execute("update sap_task_hrpdc set how_many_exec = 2");

            // One immediate session. With the limit at 2 the request is not handled again, so the
            // TID stays ENQUEUED and the counter stays 2. With 3 it runs once more and reaches
            // EXECUTED and 3.
            new IdocHandler(param, new HrPdcRequestHandlerFactory().getRequestHandler(param)).execImmediateHandlingSession();

            if (attempts.equals("2")) {
                assertEquals("ENQUEUED", tsm.getTidStatus(tid));
                assertEquals(List.of("2"), TestEnv.column("select how_many_exec from sap_task_hrpdc"));
            } else {
                assertEquals("EXECUTED", tsm.getTidStatus(tid));
                assertEquals(List.of("3"), TestEnv.column("select how_many_exec from sap_task_hrpdc"));
                // The handled TID leaves an open transaction on its own connection, which is
                // rolled back and closed so that its work is not kept.
                tsm.getTidDbConnection(tid).rollback();
                DBManager.close(tsm.getTidDbConnection(tid));
            }
        }
    }

    @Nested
    class Rules {

        @Test
        void savedTidsAreRewrittenForRecoveryAtStart() throws Exception {
            TestEnv.usePostgres();
            savedTid("T1", "CHECKED", TidCommandConstants.TO_EXECUTE);
            savedTid("T2", "FAILED", TidCommandConstants.TO_ROLL_BACK);
            savedTid("T3", "ENQUEUED", TidCommandConstants.EXECUTE);
            savedTid("T4", "EXECUTED", TidCommandConstants.COMMIT);
            savedTid("T5", "PUT_BACK_FAILURE", TidCommandConstants.EXECUTE);
            savedTid("T6", "COMMITTED", TidCommandConstants.TO_CONFIRM);
            savedTid("T7", "ROLLED_BACK", TidCommandConstants.CONFIRM);
            // A sap_task_hrpdc row for T4; after gathering, its how_many_exec reads 0.
            TestEnv.execute("insert into sap_task_hrpdc values (now(), 0, 1, 'T4', 3)");
            TestEnv.execute("update sap_task_rfc_tid set time = timestamp '2026-12-16 08:00:00' where tid in ('T6', 'T7')");
            HrPdcListenerLauncher unstarted = new HrPdcListenerLauncher(
                new CoreSapParam(TestEnv.settings(TestEnv.taskProperties()), "GATHER", 1));
            SapDao dao = TestEnv.dao(unstarted);
            TidStatusManager tsm = dao.getParam().getTsm();

            tsm.gatherAllSavedTids(dao);

            // T1 to T5 all become TO_BE_RECOVERED with command 29, in the table and in the
            // manager, whatever they held before. T6 and T7 keep their status and get the command
            // values 11 and 13.
            for (String tid : new String[] {"T1", "T2", "T3", "T4", "T5"}) {
                assertEquals("TO_BE_RECOVERED/29", status(tid), tid);
                assertEquals("TO_BE_RECOVERED", tsm.getTidStatus(tid), tid);
            }
            assertEquals("COMMITTED/11", status("T6"));
            assertEquals("ROLLED_BACK/13", status("T7"));
            assertEquals(List.of("0"), TestEnv.column("select how_many_exec from sap_task_hrpdc"));
            // T6 and T7, saved at the same time, are both in the order
            assertEquals(7, new java.util.HashSet<>(Arrays.asList(tsm.getTidsOrderedByTime())).size());
        }

        @Test
        void theCommandHandlerCarriesEachTransactionToItsEnd() throws Exception {
            TestEnv.usePostgres();
            HrPdcListenerLauncher unstarted = new HrPdcListenerLauncher(new CoreSapParam(
                TestEnv.settings(TestEnv.taskProperties("wait.before.cleanig.recover", "2000")), "COMMANDS", 1));
            SapDao dao = TestEnv.dao(unstarted);
            TidStatusManager tsm = dao.getParam().getTsm();
            // Each TID is named after its status and paired with the command the handler acts on.
            // ROLLED_BACK gets two commands combined by composeTidCommands.
            Object[][] cases = {
                {"COMMITTED", TidCommandConstants.TO_CONFIRM},
                {"ROLLED_BACK", TidCmdQueueHandler.composeTidCommands(TidCommandConstants.ROLL_BACK, TidCommandConstants.TO_CONFIRM)},
                {"CONFIRMED", TidCommandConstants.TO_DELETE},
                {"TO_BE_RECOVERED", TidCommandConstants.TO_RECOVER},
                {"EXECUTED", TidCommandConstants.COMMIT}};
            for (Object[] c : cases) {
                // distinct timestamps: the handler orders the TIDs by them
                Thread.sleep(5);
                tsm.setTidStatus((String) c[0], null, dao);
                tsm.setTidStatus((String) c[0], (String) c[0], (Integer) c[1], dao);
            }
            // the committed transaction's own work
            Connection work = HrPdcListenerLauncher.getPooledConnection();
            work.createStatement().execute("insert into host_job_run (name, run_at) values ('WORK', now())");
            tsm.updateTidConn("EXECUTED", work);
            // a transaction recovered too recently to be cleaned
            Thread.sleep(2500);
            tsm.setTidStatus("RECENT", null, dao);
            tsm.setTidStatus("RECENT", "TO_BE_RECOVERED", TidCommandConstants.TO_RECOVER, dao);

            TidCmdQueueHandler handler = dao.getParam().getTcqh();
            // The handler loops on its own thread until setEnabled(false). The test waits for one
            // row to remain, then disables the handler and joins for up to 5 s. This runs in
            // finally, so a timed-out wait also disables it.
            Thread thread = new Thread(() -> handler.startHandlingTidCmds(tsm, dao));
            thread.start();
            try {
                TestEnv.waitFor(() -> TestEnv.count("select count(*) from sap_task_rfc_tid") == 1, 10000);
            } finally {
                handler.setEnabled(false);
                thread.join(5000);
            }

            // Only RECENT remains, and the EXECUTED TID is gone from the manager as well as from
            // the table.
            assertEquals(List.of("RECENT"), TestEnv.column("select tid from sap_task_rfc_tid"));
            assertEquals(List.of("WORK"), TestEnv.column("select name from host_job_run"));
            assertTrue(tsm.isConsistent());
            assertFalse(tsm.isTidPresent("EXECUTED"));
        }
    }
}

/*
 * Drives a started launcher end to end for upload requests. Each test configures and starts it
 * through TestEnv, fills host_time_event or host_expenditure, and sends a request IDoc with
 * TestEnv.send. It then checks the single IDoc in the outbox and whether the rows were marked or
 * deleted. The refusal test points the launcher at a second system number, served by a local
 * socket thread that fails every IDoc send. The syntax check in Rules calls AxsSapSender directly,
 * without a launcher.
 */
package axs.wsm.sap.hrPdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.wsm.sap.TestEnv;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.transmission.AxsSapSender;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocTextFormat;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.StandInProtocol;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Upload requests from the SAP stand-in: the program answers with the time events or expenditures
 * of the host's tables, sent as a new IDoc to the stand-in's outbox.
 */
class UploadRequestTest {

    /**
     * Request texts in the IDocTextFormat layout: the IDOC line, one segment and its SOURCE_SYS
     * field, which the dummy answer repeats.
     */
    private static final String TIME_EVENTS_REQUEST =
        "IDOC HRCC1REQUPTEVEN01 HRCC1REQUPTEVEN\nSEGMENT E1BPCC1DNRQTEV\nSOURCE_SYS=HRSYS\n";
    private static final String EXPENDITURES_REQUEST =
        "IDOC HRCC1REQUPEXTWT01 HRCC1REQUPEXTWT\nSEGMENT E1BPCC1DNRQEXT\nSOURCE_SYS=HRSYS\n";

    private HrPdcListenerLauncher launcher;

    /**
     * Each test starts its own launcher on PostgreSQL with an emptied outbox, so the count of one
     * in sentIdoc sees only this test's answer.
     */
    private void start(String... settings) throws Exception {
        TestEnv.usePostgres();
        TestEnv.clearOutbox();
        launcher = TestEnv.startLauncher(TestEnv.taskProperties(settings));
    }

    @AfterEach
    void stop() {
        if (launcher != null) {
            launcher.stopAll();
        }
    }

    /**
     * Rows are numbered from 1: i=2 gives TERMINAL2, LOGTIME 080002, PERNO 00001002 and ORD2. The
     * values keep their width only while howMany stays below 10.
     */
    private static void timeEvents(int howMany) throws Exception {
        for (int i = 1; i <= howMany; i++) {
            TestEnv.execute("insert into host_time_event (TEVENTTYPE, TERMINALID, LOGDATE, LOGTIME, PERNO, ORDER_)"
                + " values ('P10', 'TERMINAL" + i + "', '20261216', '08000" + i + "', '0000100" + i + "', 'ORD" + i + "')");
        }
    }

    private static void expenditures(int howMany) throws Exception {
        for (int i = 1; i <= howMany; i++) {
            TestEnv.execute("insert into host_expenditure (TEVENTTYPE, LOGDATE, PERNO, EXTERNAL_WAGETYPE, AMOUNT_EXT_WAGETYPE)"
                + " values ('P10', '20261216', '0000100" + i + "', 'M" + i + "', '12.50')");
        }
    }

    /**
     * Counts matches by splitting: n matches give n+1 parts, so the result is parts minus one. The
     * limit -1 keeps trailing empty parts, so a match at the very end still counts. The \b stops
     * E1BPCC1UPTEVEN from also matching a longer segment name that begins with it.
     */
    private static int segments(String idoc, String segment) {
        return idoc.split("SEGMENT " + segment + "\\b", -1).length - 1;
    }

    /** The single IDoc in the outbox, once its TID is confirmed. */
    private static String sentIdoc() throws Exception {
        List<String> outbox = TestEnv.outbox();
        // Asserted at once, so the answer must already be in the outbox when send returns, and
        // only one, since start emptied it. The wait below then looks for a file ending in
        // .confirmed.
        assertEquals(1, outbox.size(), outbox.toString());
        TestEnv.waitFor(() -> {
            try (var files = java.nio.file.Files.list(TestEnv.SAP_DIR.resolve("outbox"))) {
                return files.anyMatch(p -> p.toString().endsWith(".confirmed"));
            }
        }, 5000);
        return outbox.get(0);
    }

    @Test
    void timeEventsAreSentToSapAndMarked() throws Exception {
        start();
        timeEvents(3);
        // The returned path carries the outcome: done here, and failed in the refusal test.
        Path sent = TestEnv.send("tev.idoc", TIME_EVENTS_REQUEST);

        assertTrue(sent.toString().contains("done"), sent.toString());
        String idoc = sentIdoc();
        assertTrue(idoc.contains("IDOC HRCC1UPTEVEN01 HRCC1UPTEVEN"), idoc);
        assertTrue(idoc.contains("RCVPRN=HRSYSTEM"), idoc);
        assertEquals(3, segments(idoc, "E1BPCC1UPTEVEN"));
        // The TERMINALn values arrive cut to TERM, the field length that also makes TERMINAL1 fail
        // the syntax check in Rules. ORDER is filled from the ORDER_ column.
        assertTrue(idoc.contains("TERMINALID=TERM\n") && idoc.contains("ORDER=ORD2\n"), idoc);
        // Booleans come back as t or f strings, and every sent row is now marked.
        assertEquals(List.of("t", "t", "t"), TestEnv.column("select exported from host_time_event"));
    }

    @Test
    void aRowWhoseIdCannotBeReadIsNeitherSentNorMarked() throws Exception {
        // The export select is replaced so that the id of the ORD1 row reads none instead of a
        // number. The result is f, t, t by real id: that row is neither sent nor marked, and the
        // other two go out.
        start("trans.export.data.select", "select case when ORDER_ = 'ORD1' then 'none' else id::text end as id, t.*"
            + " from host_time_event t where exported = false order by t.id");
        timeEvents(3);
        TestEnv.send("tev.idoc", TIME_EVENTS_REQUEST);

        String idoc = sentIdoc();
        assertEquals(2, segments(idoc, "E1BPCC1UPTEVEN"));
        assertFalse(idoc.contains("ORDER=ORD1"), idoc);
        assertEquals(List.of("f", "t", "t"), TestEnv.column("select exported from host_time_event order by id"));
    }

    @Test
    void expendituresAreSentToSapAndDeleted() throws Exception {
        start();
        expenditures(3);
        Path sent = TestEnv.send("ext.idoc", EXPENDITURES_REQUEST);

        assertTrue(sent.toString().contains("done"), sent.toString());
        String idoc = sentIdoc();
        assertTrue(idoc.contains("IDOC HRCC1UPEXTWT01 HRCC1UPEXTWT"), idoc);
        assertEquals(3, segments(idoc, "E1BPCC1UPEXTWT"));
        // With no settings, expenditures are deleted rather than marked. The sap_download row
        // keyed by the lower-cased request type is flagged updated.
        assertEquals(0, TestEnv.count("select count(*) from host_expenditure"));
        assertEquals(List.of("t"), TestEnv.column("select updated from sap_download where upload_structure = 'hrcc1requpextwt'"));
    }

    /** A destination's SAP that answers every request, but refuses the IDocs sent to it. */
    private static void refuseIdocs(ServerSocket sap) {
        // Answers one message per accepted connection: a SEND_IDOCS request gets FAILED and
        // anything else gets OK, both with the same fixed id. The loop ends on the first
        // exception, such as accept failing once the test's try-with-resources closes the socket.
        // As a daemon, the thread does not hold the JVM open.
        Thread thread = new Thread(() -> {
            while (true) {
                try (StandInProtocol.Link link = new StandInProtocol.Link(sap.accept())) {
                    StandInProtocol.Message request = link.receive();
                    link.send(new StandInProtocol.Message(request.kind.equals(StandInProtocol.SEND_IDOCS)
                        ? StandInProtocol.FAILED : StandInProtocol.OK, "REFUSED00000000000000001", null, null));
                } catch (Exception closed) {
                    return;
                }
            }
        }, "refusing-sap");
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void anIdocThatSapRefusesFailsTheRequestAndLeavesTheRowsUnsent() throws Exception {
        // One above TestEnv.SYSNR; portOfSystemNumber maps it to the port this socket listens on.
        String sysnr = "" + (Integer.parseInt(TestEnv.SYSNR) + 1);
        try (ServerSocket sap = new ServerSocket(StandInProtocol.portOfSystemNumber(sysnr))) {
            refuseIdocs(sap);
            // With one send attempt, a single FAILED answer fails the request, and both rows stay
            // unexported.
            start("jco.client.sysnr", sysnr, "how.many.idoc.send.attempts", "1");
            timeEvents(2);
            Path sent = TestEnv.send("tev.idoc", TIME_EVENTS_REQUEST);

            assertTrue(sent.toString().contains("failed"), sent.toString());
            assertEquals(List.of("f", "f"), TestEnv.column("select exported from host_time_event"));
        }
    }

    @Nested
    class Rules {

        @Test
        void withNoRowsADummyCarryingOnlyTheSourceSystemIsSent() throws Exception {
            start();
            TestEnv.send("tev.idoc", TIME_EVENTS_REQUEST);

            String idoc = sentIdoc();
            assertEquals(1, segments(idoc, "E1BPCC1UPTEVEN"));
            assertTrue(idoc.contains("SOURCE_SYS=HRSYS") && !idoc.contains("PERNO="), idoc);
        }

        @Test
        void withDummiesOffNothingIsSent() throws Exception {
            // The request still ends done, but nothing reaches the outbox, so sentIdoc, which
            // asserts exactly one IDoc, is not used here.
            start("have.to.send.dummy.idoc", "false");
            Path sent = TestEnv.send("tev.idoc", TIME_EVENTS_REQUEST);

            assertTrue(sent.toString().contains("done"), sent.toString());
            assertEquals(0, TestEnv.outbox().size());
        }

        @Test
        void rowsAreMarkedOrDeletedOnlyWhenTheirFlagIsOn() throws Exception {
            // Time events stay unmarked because their update flag is off. Expenditures survive
            // because delete is off, and they are marked because update is on.
            start("trans.exported.update", "false", "expend.exported.delete", "false", "expend.exported.update", "true");
            timeEvents(2);
            expenditures(2);
            TestEnv.send("tev.idoc", TIME_EVENTS_REQUEST);
            TestEnv.send("ext.idoc", EXPENDITURES_REQUEST);

            assertEquals(List.of("f", "f"), TestEnv.column("select exported from host_time_event"));
            assertEquals(List.of("t", "t"), TestEnv.column("select exported from host_expenditure"));
        }

        /**
         * The fillers cut every value to its field, so only an IDoc built otherwise can fail the
         * check: one with a value longer than its field.
         */
        @Test
        void theSyntaxIsCheckedOnlyWhenItsMessageTypeAsksForIt() throws Exception {
            // Built directly with the JCo factory, so no filler cuts TERMINALID to its field.
            IDocDocument idoc = JCoIDoc.getIDocFactory().createIDocDocument(IDocTextFormat.metaData(), "HRCC1UPTEVEN01");
            idoc.setMessageType("HRCC1UPTEVEN");
            IDocSegment segment = idoc.getRootSegment().addChild("E1BPCC1UPTEVEN");
            segment.setValue("TERMINALID", "TERM");
            Properties props = new Properties();
            // The check is switched on per message type, by a key made of an underscore, the
            // message type and IDOC_SYNTAX_HAS_TO_BE_CHECKED.
            props.setProperty("_HRCC1UPTEVEN.IDOC_SYNTAX_HAS_TO_BE_CHECKED", "true");
            Logger logger = Logger.getLogger("test");

            // TERM fits its field, while TERMINAL1 is longer and fails. With empty Properties the
            // same long value passes, because nothing asks for the check.
            assertTrue(AxsSapSender.isAGoodIdoc(idoc, logger, props));
            segment.setValue("TERMINALID", "TERMINAL1");
            assertFalse(AxsSapSender.isAGoodIdoc(idoc, logger, props));
            assertTrue(AxsSapSender.isAGoodIdoc(idoc, logger, new Properties()));
        }
    }
}

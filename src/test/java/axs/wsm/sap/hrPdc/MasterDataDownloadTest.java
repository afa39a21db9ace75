/*
 * Tests the IDoc listener end to end. Each test starts an HrPdcListenerLauncher on a clean
 * database, with optional setting overrides, and drops IDoc text files into the SAP system's inbox
 * through TestEnv.send. It then checks the rows, download flags, audit entries and job runs that
 * reach PostgreSQL. idoc and row build the file content from each bean type's field-name map, so
 * every mapped field is present. awaitTidsDone waits for the transaction bookkeeping tables to
 * empty before the tests assert on them. stop shuts the launcher down after each test so the next
 * one can register again.
 */
package axs.wsm.sap.hrPdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.wsm.beans.SapUtils;
import axs.wsm.data.init.DataManager;
import axs.wsm.sap.TestEnv;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.AfterIdocProcessingHandler;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocDocument;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * SAP master data sent over tRFC from the SAP stand-in's inbox into the host's bean tables.
 */
class MasterDataDownloadTest {

    private HrPdcListenerLauncher launcher;

    /**
     * Every call empties the tables and starts a fresh launcher; settings are key/value pairs
     * passed on to taskProperties.
     */
    private void start(String... settings) throws Exception {
        TestEnv.usePostgres();
        launcher = TestEnv.startLauncher(TestEnv.taskProperties(settings));
    }

    @AfterEach
    void stop() {
        if (launcher != null) {
            launcher.stopAll();
        }
    }

    /** An IDoc file of one message type: one segment per row, "FIELD=value" pairs. */
    private static String idoc(String messageType, String[]... rows) {
        // The header is "IDOC " + type + "01 " + type, so HRCC1DNATTAB gives "IDOC HRCC1DNATTAB01
        // HRCC1DNATTAB".
        StringBuilder sb = new StringBuilder("IDOC " + messageType + "01 " + messageType + "\n");
        for (String[] row : rows) {
            // The segment name takes the message type from its sixth character on: HRCC1DNATTAB
            // gives "DNATTAB" and the segment E1BPCC1DNATTAB. Every segment gets SOURCE_SYS=HRSYS.
            sb.append("SEGMENT E1BPCC1").append(messageType.substring(5)).append("\nSOURCE_SYS=HRSYS\n");
            for (String field : row) {
                sb.append(field).append('\n');
            }
        }
        return sb.toString();
    }

    /** A segment that fills every field of the bean type with a one-character value. */
    private static String[] row(short beanType, String value, String... overrides) {
        List<String> fields = new java.util.ArrayList<>();
        // Field names come from the bean type's name map, so each row carries every field the host
        // maps for that type.
        for (String name : SapUtils.getNameMap(beanType).keySet()) {
            if (!name.equals("SOURCE_SYS")) {
                // SOURCE_SYS is left out because idoc already writes it, ORDER_ is written as
                // ORDER, and LANGU_ISO gets EN instead of the one-character value.
                fields.add((name.equals("ORDER_") ? "ORDER" : name) + "=" + (name.equals("LANGU_ISO") ? "EN" : value));
            }
        }
        // Overrides are added after the generated pairs, so a row with "LANGU_ISO=IT" lists
        // LANGU_ISO twice, with the override second.
        fields.addAll(List.of(overrides));
        return fields.toArray(new String[0]);
    }

    private static String table(short beanType) {
        return DataManager.metaData[beanType].tableName;
    }

    private static void awaitTidsDone() throws Exception {
        // Both counts are read on each poll; these tables can still hold rows when send returns,
        // so the data assertions go first and the bookkeeping ones wait here.
        TestEnv.waitFor(() -> TestEnv.count("select count(*) from sap_task_rfc_tid") == 0
            && TestEnv.count("select count(*) from sap_task_hrpdc") == 0, 20000);
    }

    /**
     * Each CSV line pairs a message type with the bean type whose table and name map it fills.
     */
    @ParameterizedTest
    @CsvSource({"HRCC1DNBALAN, 120", "HRCC1DNTEVGR, 113", "HRCC1DNATTAB, 114", "HRCC1DNOBJID, 115",
        "HRCC1DNCOSTC, 116", "HRCC1DNINORD, 117", "HRCC1DNWBSEL, 118", "HRCC1DNEXTWT, 119"})
    void masterDataReachTheHostTable(String messageType, short beanType) throws Exception {
        start();
        // Rows with values "1" and "2" differ in every field, so they make two records and the
        // table count must be 2.
        Path sent = TestEnv.send(messageType + ".idoc", idoc(messageType, row(beanType, "1"), row(beanType, "2")));

        assertTrue(sent.toString().contains("done"), sent.toString());
        assertEquals(2, TestEnv.count("select count(*) from " + table(beanType)));
        // sap_download is looked up by the lower-cased message type; "t" is how PostgreSQL prints
        // true as text.
        assertEquals(List.of("t"), TestEnv.column("select updated from sap_download where upload_structure = '"
            + messageType.toLowerCase() + "'"));
        awaitTidsDone();
        assertEquals(0, TestEnv.count("select count(*) from sap_task_rfc_tid"));
        assertEquals(0, TestEnv.count("select count(*) from sap_task_objects"));
        // Exactly two audit entries, in id order, with these event types.
        assertEquals(List.of("67", "68"), TestEnv.column("select event_type from host_audit order by id"));
    }

    @Test
    void aChangedValueUpdatesTheRowWithTheSameExternalKey() throws Exception {
        start();
        TestEnv.send("attab1.idoc", idoc("HRCC1DNATTAB", row(SapUtils.ATTAB, "1", "ATT_ABS_REASON_TEXT=Holiday")));
        // Same value "1" in every other field but a different reason text, so the second send has
        // to update the existing row instead of adding one.
        TestEnv.send("attab2.idoc", idoc("HRCC1DNATTAB", row(SapUtils.ATTAB, "1", "ATT_ABS_REASON_TEXT=Leave")));

        assertEquals(List.of("Leave"), TestEnv.column("select ATT_ABS_REASON_TEXT from sap_attab"));
        awaitTidsDone();
    }

    @Test
    void anUnknownMessageTypeFailsTheRequest() throws Exception {
        start();
        // One request carries a known IDoc followed by an IDoc of a message type the listener has
        // no handler for.
        Path sent = TestEnv.send("unknown.idoc", idoc("HRCC1DNATTAB", row(SapUtils.ATTAB, "1"))
            + "IDOC HRCC1UPTEVEN01 HRCC1UPTEVEN\nSEGMENT E1BPCC1UPTEVEN\nSOURCE_SYS=HRSYS\n");

        assertTrue(sent.toString().contains("failed"), sent.toString());
        awaitTidsDone();
        assertEquals(0, TestEnv.count("select count(*) from sap_task_rfc_tid"));
        // the request's connection, which marked the first IDoc downloaded, is rolled back and closed
        assertEquals(List.of("f"), TestEnv.column("select updated from sap_download where upload_structure = 'hrcc1dnattab'"));
        // After the failure, no session on this database may be left idle in a transaction.
        assertEquals(0, TestEnv.count("select count(*) from pg_stat_activity where datname = current_database()"
            + " and state = 'idle in transaction'"));
        // A failed request leaves the listener running.
        assertTrue(launcher.isStarted());
    }

    /** An after-IDoc handler named in the settings: it records what it is handed. */
    public static class RecordingAfterIdocHandler extends AfterIdocProcessingHandler {
        /**
         * A CopyOnWriteArrayList, so appends from another thread are visible to the test that
         * reads it; nothing clears it between tests.
         */
        static final List<String> CALLS = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public IDocDocument processAfterIdoc(IDocDocument idoc, Connection c, SapDao dao) {
            // Records only whether a connection and DAO were passed, without using them, and
            // returns the IDoc unchanged.
            CALLS.add(idoc.getMessageType() + (c != null && dao != null ? " with connection and dao" : ""));
            return idoc;
        }
    }

    @Nested
    class Rules {

        @Test
        void anAfterIdocHandlerNamedInTheSettingsTakesPrecedence() throws Exception {
            start("after.idoc.handler.class.name", RecordingAfterIdocHandler.class.getName());
            TestEnv.send("attab.idoc", idoc("HRCC1DNATTAB", row(SapUtils.ATTAB, "1")));

            assertEquals(List.of("HRCC1DNATTAB with connection and dao"), RecordingAfterIdocHandler.CALLS);
            // With this handler configured, updated stays false, while the default run in
            // masterDataReachTheHostTable sets it to true.
            assertEquals(List.of("f"), TestEnv.column("select updated from sap_download where upload_structure = 'hrcc1dnattab'"));
        }

        @Test
        void theLanguageFilterKeepsTheConfiguredLanguagesOnly() throws Exception {
            // Only the EXTWT filter key is set here; the other segments keep what taskProperties
            // loads.
            start("E1BPCC1DNEXTWT_ENABLE_LANGU_FILTER", "false");
            TestEnv.send("attab.idoc", idoc("HRCC1DNATTAB", row(SapUtils.ATTAB, "1"),
                row(SapUtils.ATTAB, "1", "LANGU_ISO=IT"), row(SapUtils.ATTAB, "1", "LANGU_ISO=DE")));
            TestEnv.send("objid.idoc", idoc("HRCC1DNOBJID", row(SapUtils.OBJID, "1"),
                row(SapUtils.OBJID, "1", "LANGU_ISO=IT")));
            TestEnv.send("extwt.idoc", idoc("HRCC1DNEXTWT", row(SapUtils.EXTWT, "1"),
                row(SapUtils.EXTWT, "1", "LANGU_ISO=IT")));

            // ATTAB keeps EN and IT but not DE, OBJID keeps only EN, and EXTWT, with its filter
            // off, keeps both rows.
            assertEquals(List.of("EN", "IT"), TestEnv.column("select LANGU_ISO from sap_attab order by LANGU_ISO"));
            assertEquals(List.of("EN"), TestEnv.column("select LANGU_ISO from sap_objid"));
            assertEquals(2, TestEnv.count("select count(*) from sap_extwt"));
        }

        @Test
        void rowsNotSentAreDeletedUnlessTheirShareIsAboveTheMaximum() throws Exception {
            start("delete.missing.max.percentage", "0.5");
            TestEnv.send("costc1.idoc", idoc("HRCC1DNCOSTC", row(SapUtils.COSTC, "1"), row(SapUtils.COSTC, "2"),
                row(SapUtils.COSTC, "3"), row(SapUtils.COSTC, "4")));
            // 2 of 4 missing: a share of 0.5 is allowed
            TestEnv.send("costc2.idoc", idoc("HRCC1DNCOSTC", row(SapUtils.COSTC, "1"), row(SapUtils.COSTC, "2")));
            // Rows 3 and 4 were deleted, leaving only the two rows sent.
            assertEquals(List.of("1", "2"), TestEnv.column("select COSTCENTER from sap_costc order by 1"));
            // 2 of 3 missing (0.67) is too many: nothing is deleted
            TestEnv.send("costc3.idoc", idoc("HRCC1DNCOSTC", row(SapUtils.COSTC, "5")));
            assertEquals(List.of("1", "2", "5"), TestEnv.column("select COSTCENTER from sap_costc order by 1"));
        }

        @Test
        void theWhereFilterNarrowsTheRowsThatMayBeDeleted() throws Exception {
            // A maximum of 1 allows any share to be deleted, so only the where filter limits what
            // goes.
            start("delete.missing.where.filter", "COMP_CODE = 'A'", "delete.missing.max.percentage", "1");
            TestEnv.send("costc1.idoc", idoc("HRCC1DNCOSTC", row(SapUtils.COSTC, "A"), row(SapUtils.COSTC, "B")));
            TestEnv.send("costc2.idoc", idoc("HRCC1DNCOSTC", row(SapUtils.COSTC, "C")));

            // row fills COMP_CODE with the same letter as COSTCENTER. A and B are both missing
            // from the second file, but only A matches COMP_CODE = 'A', so only A is deleted.
            assertEquals(List.of("B", "C"), TestEnv.column("select COSTCENTER from sap_costc order by 1"));
        }

        @Test
        void theJobNamedForAttabRunsAfterTheDownload() throws Exception {
            start();
            TestEnv.send("attab.idoc", idoc("HRCC1DNATTAB", row(SapUtils.ATTAB, "1")));
            TestEnv.send("costc.idoc", idoc("HRCC1DNCOSTC", row(SapUtils.COSTC, "1")));

            // One job run in total: the ATTAB download is followed by IMPORT_ATTAB, and the COSTC
            // download adds none.
            assertEquals(List.of("IMPORT_ATTAB"), TestEnv.column("select name from host_job_run"));
        }

        @Test
        void persoStopsAtTheLicenceLimitAfterSkippingRecordsOutOfRange() throws Exception {
            start();
            // Both records have the same start, but past ended long ago while current is still
            // open, so only current falls inside the date range.
            String[] past = row(SapUtils.PERSO, "1", "FROM_DATE=20000101", "TO_DATE=20001231");
            String[] current = row(SapUtils.PERSO, "2", "FROM_DATE=20000101", "TO_DATE=20991231");

            TestEnv.send("perso1.idoc", idoc("HRCC1DNPERSO", past, past));
            // A file with only out-of-range records leaves the same two audit types as a normal
            // download.
            assertEquals(List.of("67", "68"), TestEnv.column("select event_type from host_audit order by id"));

            TestEnv.send("perso2.idoc", idoc("HRCC1DNPERSO", past, current));
            // Adding one in-range record hits the licence limit: one audit entry says so, no PERSO
            // row is stored, and the job still runs after each of the two downloads.
            List<String> audit = TestEnv.column("select description from host_audit where event_type = 69");
            assertEquals(1, audit.size());
            assertTrue(audit.get(0).contains("licence limit"), audit.get(0));
            assertEquals(0, TestEnv.count("select count(*) from sap_perso"));
            assertEquals(List.of("IMPORT_PERSO", "IMPORT_PERSO"), TestEnv.column("select name from host_job_run"));
        }
    }
}

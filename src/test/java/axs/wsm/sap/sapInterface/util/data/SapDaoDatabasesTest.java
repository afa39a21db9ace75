/*
 * Runs one DAO round trip against three databases: PostgreSQL through TestEnv, and in-memory H2 in
 * Oracle and SQL Server modes prepared from the project's schema files. For each, a launcher that
 * is built but not started picks the DAO, whose simple class name must match the CSV row. The test
 * buffers an IDoc under a TID, reads it back and removes it. It then writes and gathers a TID
 * status and inserts two sap_costc rows that must receive distinct ids. All work runs on one
 * pooled connection, which is rolled back and closed at the end.
 */
package axs.wsm.sap.sapInterface.util.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import axs.gui.util.SapTaskSettings;
import axs.wsm.core.HostStandIn;
import axs.wsm.data.DBManager;
import axs.wsm.sap.CoreSapParam;
import axs.wsm.sap.TestEnv;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocTextFormat;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The IDoc buffer, the TID rows and insertIdocValue through the DAO that HrPdcListenerLauncher
 * picks for PostgreSQL, Oracle and SQL Server (the last two on H2 in their modes).
 */
public class SapDaoDatabasesTest {

    private static final String IDOC = "IDOC HRCC1DNCOSTC01 HRCC1DNCOSTC\n"
        + "SEGMENT E1BPCC1DNCOSTC\nSOURCE_SYS=HRSYS\nCOMP_CODE=1000\nCOSTCENTER=4711\n";

    @ParameterizedTest
    @CsvSource({
        "postgres, PostgreSqlSapDao",
        "jdbc:h2:mem:ora;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1, OraSapDao",
        "jdbc:h2:mem:mss;MODE=MSSQLServer;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1, MsSqlSapDao"})
    void bufferRoundTripAndInsertThroughTheSelectedDao(String url, String daoClass) throws Exception {
        // In the H2 URLs, DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last
        // connection closes, and NON_KEYWORDS=VALUE lets VALUE serve as an identifier.
        if (url.equals("postgres")) {
            TestEnv.usePostgres();
        } else {
            DBManager.configure(url, "sa", "");
            prepareH2();
        }
        SapTaskSettings settings = TestEnv.settings(TestEnv.taskProperties());
        // The launcher is built but not started; it only serves to pick the DAO for the configured
        // database.
        HrPdcListenerLauncher launcher = new HrPdcListenerLauncher(new CoreSapParam(settings, "DAO", 42));
        SapDao dao = TestEnv.dao(launcher);
        assertEquals(daoClass, dao.getClass().getSimpleName());

        IDocDocumentList list = IDocTextFormat.read(Arrays.asList(IDOC.split("\n")), IDocTextFormat.metaData());

        Connection con = HrPdcListenerLauncher.getPooledConnection();
        try {
            dao.addSapItemToBuffer(con, "TID-DAO-1", list);
            // The ResultSet starts before its first row, so next() must run before getDocList
            // rebuilds the IDoc list from that row.
            ResultSet row = dao.getSapItem(con, "TID-DAO-1");
            assertTrue(row.next());
            IDocDocumentList back = dao.getDocList(con, row);
            assertEquals(1, back.size());
            assertEquals("4711", back.iterator().next().getRootSegment()
                .getFirstChild("E1BPCC1DNCOSTC").getString("COSTCENTER"));

            dao.removeSapItemFromBuffer(con, "TID-DAO-1");
            assertFalse(dao.getSapItem(con, "TID-DAO-1").next());
            // Removal also leaves sap_task_objects empty.
            assertEquals(0, count(con, "sap_task_objects"));

            dao.insertNewTid(con, "TID-DAO-1");
            dao.updateExistingTidStatus(con, "TID-DAO-1", "EXECUTED");
            ResultSet tids = dao.gatherOrderedTids(con);
            assertTrue(tids.next());
            assertEquals("EXECUTED", tids.getString("status"));

            // No id is passed in either insert, so the two distinct non-null ids counted below
            // must come from the DAO.
            dao.insertIdocValue(con, "sap_costc", new String[] {"name", "COSTCENTER"},
                new String[] {"10004711", "4711"});
            dao.insertIdocValue(con, "sap_costc", new String[] {"name", "COSTCENTER"},
                new String[] {"10004712", "4712"});
            try (Statement st = con.createStatement();
                 ResultSet ids = st.executeQuery("select count(distinct id) from sap_costc where id is not null")) {
                ids.next();
                assertEquals(2, ids.getInt(1));
            }
        } finally {
            // Rolling back before closing discards what the test wrote on this connection.
            con.rollback();
            DBManager.close(con);
        }
    }

    private static int count(Connection con, String table) throws Exception {
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The project's Oracle schema file, or the tables of the SQL Server one with H2's own next-value alias. */
    private static void prepareH2() throws Exception {
        // drop all objects wipes the in-memory database, so a rerun on the same URL starts from an
        // empty schema.
        try (Connection con = DBManager.getConnection(); Statement st = con.createStatement()) {
            if (DBManager.isOracleSQL()) {
                st.execute("drop all objects");
                TestEnv.runScript(con, "/sap_task_schema_oracle.sql");
            } else {
                st.execute("drop all objects");
                String script = new String(SapDaoDatabasesTest.class
                    .getResourceAsStream("/sap_task_schema_sqlserver.sql").readAllBytes(), StandardCharsets.UTF_8);
                // Only the script text before the first line starting with GO is run. The script
                // must contain such a line, or indexOf returns -1 and substring throws.
                HostStandIn.runStatements(con, script.substring(0, script.indexOf("\nGO")));
                // H2 calls the static nextval by its full class name and passes the current
                // connection as its first argument.
                st.execute("create alias SAP_TASK_NEXTVAL for \"" + SapDaoDatabasesTest.class.getName() + ".nextval\"");
            }
            // sap_costc gets an integer primary key, which insertIdocValue has to fill.
            st.execute("create table sap_costc (id int primary key, name varchar(64), COSTCENTER varchar(10))");
        }
    }

    /** H2's stand-in for SQL Server's SAP_TASK_NEXTVAL procedure. */
    public static int nextval(Connection con) throws Exception {
        // Each call draws the next value from system_sap_task_id_seq.
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select next value for system_sap_task_id_seq")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}

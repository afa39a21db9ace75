// Stand-in for the host application server that runs the SAP task.
package axs.wsm.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host application server's database manager: plain DriverManager connections
 * (auto-commit on) to the one configured database.
 */
public final class DBManager {

    private static final Logger logger = Logger.getLogger("host.db");

    private static volatile String url;
    private static volatile String user;
    private static volatile String password;

    private DBManager() {
    }

    /**
     * Sets the database every later getConnection() opens.
     */
    public static synchronized void configure(String url, String user, String password) {
        DBManager.url = url;
        DBManager.user = user;
        DBManager.password = password;
    }

    public static Connection getConnection() throws SQLException {
        String u = url;
        if (u == null) {
            throw new SQLException("DBManager is not configured");
        }
        return DriverManager.getConnection(u, user, password);
    }

    /**
     * Closes con; null is ignored and a failure is only logged.
     */
    public static void close(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (SQLException e) {
            logger.error("closing connection", e);
        }
    }

    public static boolean isPostgreSQL() {
        return urlIs("jdbc:postgresql:", "PostgreSQL");
    }

    public static boolean isOracleSQL() {
        return urlIs("jdbc:oracle:", "Oracle");
    }

    public static boolean isSQLServer() {
        return urlIs("jdbc:sqlserver:", "MSSQLServer");
    }

    /** The URL is the database's own driver's, or an H2 URL in that database's mode. */
    private static boolean urlIs(String prefix, String h2Mode) {
        String u = url;
        if (u == null) {
            return false;
        }
        String upper = u.toUpperCase(Locale.ROOT);
        return upper.startsWith(prefix.toUpperCase(Locale.ROOT))
            || upper.contains(("MODE=" + h2Mode).toUpperCase(Locale.ROOT));
    }
}

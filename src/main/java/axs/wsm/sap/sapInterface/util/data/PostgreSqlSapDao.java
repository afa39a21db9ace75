/*
 * Inserts one row of string values into a named table over the caller's JDBC connection, leaving
 * the id column out of the generated statement. insertIdocValue checks the connection and gets a
 * prepared statement from prepareInsValue. That method builds its SQL with composeInsert and binds
 * each value by position. insertIdocValue then executes the statement once and closes it.
 * Large-object access goes through a PostgresLargeObjectManager built on the given connection,
 * which stores bytes in sap_task_objects under ids drawn from the shared sequence.
 */
package axs.wsm.sap.sapInterface.util.data;

import axs.wsm.sap.CoreSapParam;
import axs.wsm.sap.SapTaskConfigEnvironmentException;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * This class provides a way to interact with a specific database, Postgres type.
 */ 

public class PostgreSqlSapDao extends BaseSqlSapDao {


	
	public PostgreSqlSapDao (CoreSapParam param) throws SapTaskConfigEnvironmentException {
		super (param);
	}
	

	@Override
	public void insertIdocValue(Connection cn, String table, String[] keys, String[] values) throws Exception {
		HrPdcListenerLauncher.checkConn (cn, "inserting Idoc value");
		
		
		// Values bind in array order, so values[i] must belong to the column keys[i].
		PreparedStatement ps = prepareInsValue (cn, table, keys, values); 
		getLogger().debug("Gonna execute SQL statement " + ps);
		try {
			ps.executeUpdate();
		} finally {
			// Closing in finally releases the statement even when executeUpdate throws.
			ps.close();
		}
	}
	
	@Override
	protected DbLargeObjectManager getAnewDbLargeObjectAPI(Connection cn) {
		return new PostgresLargeObjectManager (Preconditions.checkNotNull (cn, "Null connection"));
	}

	/**
	 * For table T and names {"a","b"} this yields "insert into T (a, b) values (?, ?)"; null names
	 * yields null.
	 */
	private String composeInsert(String tableName, String[] names) throws Exception{
		String insert = null;
		String columns = "";
		String values = "";
		
		if (names != null) {
		
			for (int i=0; i < names.length; i++) {
				columns =  columns + names[i] + ", ";
				values = values + "?, ";
			}
			if (!columns.equals("")) {
				// Drops the trailing ", " left by the loop from both lists.
				columns =  columns.substring(0, columns.length()-2);
				values =  values.substring(0, values.length()-2);
			}
			// In Postgres no need to add an ID!
			insert = "insert into " + tableName + " (" + columns + ") values (" + 
					 values + ")";
		} // end of names not null 
		
		
		return insert;
	} // end of composeInsert
	
	private PreparedStatement prepareInsValue(Connection cn, String table, String[] keys, String[] values) throws Exception {
		PreparedStatement ps = cn.prepareStatement(composeInsert(table, keys));
		
		for (int i=0; i < values.length; i++) {
			// JDBC parameters are 1-based, so value i fills placeholder i+1.
			ps.setString(i+1, values[i]);
		}
				
		return ps;
	}		
	
}

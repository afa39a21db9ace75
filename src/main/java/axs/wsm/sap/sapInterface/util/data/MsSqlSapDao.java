/*
 * Adapts the buffered SAP data access to SQL Server: it supplies MsSqlLargeObjectManager and
 * inserts IDoc field values into a named table. insertIdocValue draws a new id from the
 * large-object sequence. composeInsert then builds the INSERT text with that id inlined, and
 * prepareInsValue binds the values as strings in order.
 */
package axs.wsm.sap.sapInterface.util.data;

import axs.wsm.sap.CoreSapParam;
import axs.wsm.sap.SapTaskConfigEnvironmentException;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class MsSqlSapDao extends BaseSqlSapDao {

    public MsSqlSapDao(final CoreSapParam param) throws SapTaskConfigEnvironmentException {
        super(param);
    }

    @Override
    public void insertIdocValue(final Connection cn, final String idocToSendStructName, final String[] warehouseDbColumns, final String[] values) throws Exception {
        HrPdcListenerLauncher.checkConn(cn, "inserting Idoc value");
        // The id comes from the same sequence as large-object oids and becomes the row's id
        // column.
        final int oid = getAnewDbLargeObjectAPI(cn).getNextOid();
        final PreparedStatement ps = prepareInsValue(cn, oid, idocToSendStructName, warehouseDbColumns, values);
        getLogger().debug("Gonna execute SQL statement " + ps);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    @Override
    protected DbLargeObjectManager getAnewDbLargeObjectAPI(final Connection cn) {
        // A null connection fails here with a NullPointerException carrying "Null connection".
        return new MsSqlLargeObjectManager(Preconditions.checkNotNull(cn, "Null connection"));
    }

    /**
     * Example: oid 7, table T, columns {"a","b"} gives "insert into T (id, a, b) values ( 7, ?,
     * ?)"; null columns return null.
     */
    private String composeInsert(int oid, String tableName, String[] columns) throws Exception {
	String insert = null;
	String columnList = "";
	String placeholders = "";    	
	if(columns != null){ 
	    for (int i = 0; i < columns.length; i++) {
		columnList = columnList + columns[i] + ", ";
		placeholders = placeholders + "?, ";
	    }
	    if (!columnList.equals("")) {
                // removes trailing comma-space lexemes
                columnList = columnList.substring(0, columnList.length() - 2);
                placeholders = placeholders.substring(0, placeholders.length() - 2);
            }
	    insert = "insert into " + tableName + " (id, " + columnList + ") values ( " + oid + ", " + placeholders + ")";
	}
	return insert;
    }

    private PreparedStatement prepareInsValue(final Connection cn, final int oid, final String tableName, final String[] colNames, final String[] values) throws Exception {

        final PreparedStatement ps = cn.prepareStatement(composeInsert(oid, tableName, colNames));
        // Values are bound from parameter 1 in array order, so values must line up with colNames
        // one for one.
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 1, values[i]);
        }
        return ps;
    }
}

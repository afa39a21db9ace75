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
        return new MsSqlLargeObjectManager(Preconditions.checkNotNull(cn, "Null connection"));
    }

    /**
     * For oid 7, table "t" and columns {"a","b"}, this returns "insert into t (id, a, b) values (
     * 7, ?, ?)". It returns null when columns is null.
     */
    private String composeInsert(int oid, String tableName, String[] columns) throws Exception {
	String toRet = null;
	String colscomma = "";
	String valsqm = "";    	
	if(columns != null){ 
	    for (int i = 0; i < columns.length; i++) {
		colscomma = colscomma + columns[i] + ", ";
		valsqm = valsqm + "?, ";
	    }
	    if (!colscomma.equals("")) {
                // removes trailing comma-space lexemes
                colscomma = colscomma.substring(0, colscomma.length() - 2);
                valsqm = valsqm.substring(0, valsqm.length() - 2);
            }
	    toRet = "insert into " + tableName + " (id, " + colscomma + ") values ( " + oid + ", " + valsqm + ")";
	}
	return toRet;
    }

    private PreparedStatement prepareInsValue(final Connection cn, final int oid, final String tableName, final String[] colNames, final String[] values) throws Exception {

        final PreparedStatement toRet = cn.prepareStatement(composeInsert(oid, tableName, colNames));
        // Values are bound positionally, so their count and order must match colNames.
        for (int i = 0; i < values.length; i++) {
            toRet.setString(i + 1, values[i]);
        }
        return toRet;
    }
}

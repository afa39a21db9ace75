/*
 * Buffers incoming IDoc lists and tracks transaction IDs (TIDs) in JDBC tables, leaving only the
 * large-object handling to a database-specific subclass. An IDoc list is turned into bytes with
 * Java object serialization and stored as a large object under a new oid. Its sap_task_hrpdc row
 * records that oid in idoc_list. getDocList later reads the object back, and
 * removeSapItemFromBuffer deletes both the object and the row. The buffer and TID statements are
 * scoped by the config bean id from param. Row lookup and cleanup synchronize on the
 * TidStatusManager that param shares. Every public method that touches the database first passes
 * the connection to checkConn.
 */
package axs.wsm.sap.sapInterface.util.data;

import axs.wsm.sap.CoreSapParam;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.SapTaskConfigEnvironmentException;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.transmission.TidCmdQueueHandler;
import axs.wsm.sap.sapInterface.transmission.TidCommandConstants;
import axs.wsm.sap.sapInterface.transmission.TidStatusManager;

import com.sap.conn.idoc.IDocDocumentList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class BaseSqlSapDao implements SapDao {

	/**
	 * The tid/conf_id clause binds tid as parameter 1 and conf_id as parameter 2, the order
	 * executeUpdateWithTidConfId relies on.
	 */
	private static final String REPOS_WHERE_TID_CONF_ID = " WHERE tid = ? AND conf_id = ?";
	private static final String UPDATE_EXEC_TRIAL = "UPDATE sap_task_hrpdc SET how_many_exec = ? "
			+ REPOS_WHERE_TID_CONF_ID;
	private static final String RESET_SAP_ITEM_NUM_OF_EXEC = "UPDATE sap_task_hrpdc SET how_many_exec = 0 "
			+ REPOS_WHERE_TID_CONF_ID;
	private static final String CLEAN_HANDLE_REQUEST = "DELETE FROM sap_task_hrpdc" + REPOS_WHERE_TID_CONF_ID;
	private static final String GET_SAP_ITEM = "SELECT * FROM sap_task_hrpdc" + REPOS_WHERE_TID_CONF_ID;
	private static final String GET_SAP_ITEMS = "SELECT * FROM sap_task_hrpdc WHERE conf_id = ? ORDER BY received_event ASC";
	/**
	 * No column list is given, so the values fill the table's columns in order:
	 * prepareAndSaveRequest binds received time, oid, conf id, tid, then execution count.
	 */
	private static final String PREPARE_AND_SAVE_REQUEST = "INSERT INTO sap_task_hrpdc VALUES (?, ?, ?, ?, ?)";
	private static final String RFC_WHERE_TID_CONF_ID = " WHERE tid = ? AND conf_id = ?";
	private static final String REMOVE_EXISTING_TID = "DELETE FROM sap_task_rfc_tid" + RFC_WHERE_TID_CONF_ID;
	private static final String GATHER_ORDERED_TIDS = "SELECT * FROM sap_task_rfc_tid WHERE conf_id = ? ORDER BY time";
	private static final String UPDATE_EXISTING_TID_COMMAND = "UPDATE sap_task_rfc_tid SET command = ? , "
			+ "cmd_descr = ? " + RFC_WHERE_TID_CONF_ID;
	private static final String UPDATE_EXISTING_TID_STATUS = "UPDATE sap_task_rfc_tid SET status = ? "
			+ RFC_WHERE_TID_CONF_ID;
	/**
	 * Also positional: insertNewTid binds tid, status, time, command, command description, then
	 * conf id.
	 */
	private static final String INSERT_NEW_TID = "INSERT INTO sap_task_rfc_tid VALUES (?, ?, ?, ?, ?, ?)";

    // execution count of a request that was never handled yet
    private static final int NEVER_HANDLED = 0;

	private final Logger logger = Logger.getLogger("sap.task.db_dao");

	private final SapParam param;

	/**
	 * 
	 * @param param
	 * @throws SapTaskConfigEnvironmentException 
	 */
	public BaseSqlSapDao(final CoreSapParam param) throws SapTaskConfigEnvironmentException {
		// The SapParam wraps the core param together with this DAO; its config bean id scopes the
		// queries and its TidStatusManager is the lock used below.
		this.param = new SapParam(param, this);
	}

	/**
	 * to be invoked only when an IDOC was already handled!! we are going to both delete tuple and large objects
	 */
	@Override
	public void removeSapItemFromBuffer(Connection cn, String tid) throws Exception {
		// Only removes anything if a buffered row exists for the tid, because the row is where the
		// large object's oid comes from.
		HrPdcListenerLauncher.checkConn(cn, "removing Sap Item from buffer");

		DbLargeObjectManager lobjm = getAnewDbLargeObjectAPI(cn);
		logger.debug("A large object manager was created: " + lobjm + " for deleting");

		ResultSet rs = getSapItem(cn, tid);
		try {
			// isBeforeFirst is false for an empty result, so a missing row lands here; rs is null
			// only when tid was null.
			if (rs == null || !rs.isBeforeFirst()) logger.warn("there was no need to delete the IDOC relating to TID = " + tid + " from queue because it was already missing");
			else if (rs != null && rs.isBeforeFirst() && rs.next()) {
				Timestamp ts = rs.getTimestamp("received_event");
				logger.debug("the IDOC having TID = " + tid + " was downloaded on " + new Date(ts.getTime()));
				// The oid read from idoc_list lets cleanHandledRequest delete the stored list
				// along with the row.
				cleanHandledRequest(tid, lobjm, rs.getInt("idoc_list"), cn);
				logger.debug("the IDOC having TID = " + tid + " was REMOVED from queue");
			}
			else logger.warn("No need to remove IDOC from queue");
		} finally {
			// Closing rs also closes its statement, because getSapItem set closeOnCompletion.
			if (rs != null) rs.close();
		}
	}

	/**
	 * 
	 * @param cn
	 * @return an instance of an implementation of large object API specific 
	 * to particular RDBMS in use
	 */
	protected abstract DbLargeObjectManager getAnewDbLargeObjectAPI(final Connection cn);

	@Override
	public IDocDocumentList getDocList(Connection cn, ResultSet rs) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "getting Idoc List");
		ByteArrayInputStream stream = null;
		IDocDocumentList idocList = null;

		DbLargeObjectManager lobjm = getAnewDbLargeObjectAPI(cn);				
		logger.debug("A large object manager was passed: " + lobjm);

		// rs must already be positioned on a row; idoc_list holds the oid under which
		// addSapItemToBuffer stored the serialized list.
		int oidIdocList = rs.getInt("idoc_list");
		logger.debug("oidIdocList: " + oidIdocList);
		logger.debug("lobjm (className): " + lobjm.getClass().getName());

		stream = getStream(oidIdocList, lobjm);
		idocList = getListOfIdocs(stream);

		return idocList;
	}

	/**
	 * Loads the whole large object into memory; returns null when the manager finds no row for the
	 * oid.
	 */
	private ByteArrayInputStream getStream(int oid, DbLargeObjectManager lobjm) throws SQLException {
		ByteArrayInputStream bais = null;
		byte[] buf = lobjm.getLargeObject(oid);
		if (buf != null) {
			logger.debug("getStream: buf[] lenght = " + buf.length);
			bais = new ByteArrayInputStream(buf);
		}
		else logger.debug("getStream: buf[] is null!");

		return bais;
	}

	@Override
	public void addSapItemToBuffer(Connection cn, String tid, IDocDocumentList idocList) throws Exception {
		try {
			logger.debug("Adding Sap item to buffer...");
			HrPdcListenerLauncher.checkConn(cn, "adding Sap Item to buffer");
			// Serialization runs before anything touches the database, so a list that cannot be
			// serialized fails without storing a row.
			ByteArrayOutputStream baos = getStreamedObject(idocList);
			if (tid == null) logger.debug("the TID passed by client was not considered because null (AXS default TID handling)");
			else logger.debug("gonna enqueue request having TID = " + tid);
			// A null tid is passed on unchanged to the tid column of the new row.
			prepareAndSaveRequest(cn, baos, tid);
		} catch (Exception e) {
			logger.error("Unable to enqueue request," + e.getMessage());
			throw e;
		}
		return;
	}

	/**
	 * The ResultSet is handed back open and the caller closes it, which closes its statement too. A
	 * null tid returns null without querying.
	 */
	@Override
	public ResultSet getSapItem(final Connection cn, final String tid) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "getting Sap Item");
		ResultSet rs = null;
		PreparedStatement ps = null;
		// The same TidStatusManager lock guards cleanHandledRequest, so a lookup never runs while
		// this DAO is deleting a row for another thread.
		synchronized (getTsm()) {
			if (tid == null) logger.debug("It was asked to delete a TID being NULL");
			else {
				ps = cn.prepareStatement(GET_SAP_ITEM);
				ps.setString(1, tid);
				ps.setInt(2, param.getConfigBeanId());
				loggerGonnaExecuteSql(ps);
				rs = ps.executeQuery();
				// ps is never closed here; closeOnCompletion closes it once the caller closes rs.
				ps.closeOnCompletion();
			}
		}
		return rs;
	}

	@Override
	public ResultSet getSapItems(Connection cn) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "getting Sap Items");
		logger.debug("will get IDOC requests from DB");
		// Rows come back ordered by received_event ascending, oldest request first.
		return executeQueryWithConfId(cn, GET_SAP_ITEMS);
	}

	@Override
	public void updateExistingTidCommand(Connection cn, String tid, int command) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "updating existing tid (" + tid + ") command");
		PreparedStatement ps = cn.prepareStatement(UPDATE_EXISTING_TID_COMMAND);
		try {
			ps.setInt(1, command);
			// cmd_descr keeps the readable description of the numeric command next to it.
			ps.setString(2, TidCmdQueueHandler.getOperationDescription(command));
			ps.setString(3, tid);
			ps.setInt(4, param.getConfigBeanId());
			loggerGonnaExecuteSql(ps);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public void removeExistingTid(Connection cn, String tid) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "removing existing tid: " + tid);
		// execute delete from sap_task_rfc_tid
		executeUpdateWithTidConfId(cn, REMOVE_EXISTING_TID, tid);
	}

	@Override
	public ResultSet gatherOrderedTids(Connection cn) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "gathering ordered tids");
		return executeQueryWithConfId(cn, GATHER_ORDERED_TIDS);
	}

	/**
	 * A new TID row starts with status "CHECKED" and command TO_EXECUTE. The timestamp written is returned
	 * so the caller need not re-read it.
	 */
	@Override
	public Timestamp insertNewTid(Connection cn, String tid) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "inserting new tid: " + tid);
		PreparedStatement ps = cn.prepareStatement(INSERT_NEW_TID);
		try {
			ps.setString(1, tid);
			ps.setString(2, "CHECKED");
			// The time is captured once so that the value written and the value returned are
			// identical.
			long current = System.currentTimeMillis();
			Timestamp time = new Timestamp(current);
			ps.setTimestamp(3, time);
			final int command = TidCommandConstants.TO_EXECUTE;
			ps.setInt(4, command);
			ps.setString(5, TidCmdQueueHandler.getOperationDescription(command));
			ps.setInt(6, param.getConfigBeanId());
			loggerGonnaExecuteSql(ps);
			int result = ps.executeUpdate();
			logger.debug(" ---> Insert result = " + result);
			return time;
		} finally {
			ps.close();
		}
	}

	@Override
	public void resetSapItemNumOfExec(Connection cn, String tid) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "resetting sap Item number of executions");
		// how_many_exec is set back to 0, the same value a freshly enqueued request gets.
		executeUpdateWithTidConfId(cn, RESET_SAP_ITEM_NUM_OF_EXEC, tid);
	}

	@Override
	public void updateSapItemNumOfExecTrials(Connection cn, String tid, int execTrials)
			throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "updating sap item number of execution trials");
		PreparedStatement ps = cn.prepareStatement(UPDATE_EXEC_TRIAL);
		try {
			// The count is bound before tid and conf id, which is why executeUpdateWithTidConfId
			// cannot be reused here.
			ps.setInt(1, execTrials);
			ps.setString(2, tid);
			ps.setInt(3, param.getConfigBeanId());
			loggerGonnaExecuteSql(ps);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private void cleanHandledRequest(String tid, DbLargeObjectManager lobjm, int oidIdocList, Connection cn) throws SQLException {
        // The large object goes first. deleteLargeObjects only logs its failures, so the row is
        // still deleted when removing the object fails.
        synchronized (getTsm()) {
            deleteLargeObjects(lobjm, oidIdocList);
            executeUpdateWithTidConfId(cn, CLEAN_HANDLE_REQUEST, tid);
            logger.debug("Large Objects references were deleted");
        }
	} 

	private void deleteLargeObjects(DbLargeObjectManager lobjm, int oidIdocList) throws SQLException {
		try {
			lobjm.delete(oidIdocList);							
			logger.debug("Large objects where deleted for references: " + oidIdocList + " (idoc list)");					
		} catch (Exception e) {
			logger.error("While trying to delete large objects", e);
		}
	}

	@Override
	public void notifyAboutDownloadedIdoc(Connection cn, String sapStructName) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "notifying about downloaded Idoc");
		// Marks every sap_download row with this upload structure as updated; this statement is
		// not scoped by conf id.
		String query = "update sap_download " +
				"set " +
				"updated = true " +	
				"where upload_structure = ?";
		executeUpdateWithSapStructName(cn, query, sapStructName);
	}

	private ByteArrayOutputStream getStreamedObject(Object obj)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream flushes its buffered bytes into baos before baos is
		// returned.
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		oos.close();
		return baos;
	}

	protected Logger getLogger() {
		return logger;
	}

	private TidStatusManager getTsm() {
		return param.getTsm();
	}

	@Override
	public SapParam getParam() {
		return param;
	}

	@Override
	public void updateExistingTidStatus(final Connection cn, final String tid,
			final String status) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "updating existing TID status");
		PreparedStatement ps = cn.prepareStatement(UPDATE_EXISTING_TID_STATUS);
		try {
			ps.setString(1, status);
			ps.setString(2, tid);
			ps.setInt(3, param.getConfigBeanId());
			loggerGonnaExecuteSql(ps);
			final int updateResult = ps.executeUpdate();
			logger.debug("updateExistingTidStatus() --> updateResult = " + updateResult);
		} finally {
			ps.close();
		}
	}

	@Override
	public ResultSet getTransactions(Connection cn) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "gathering transactions from DB");
		// The SELECT text comes from the settings and runs as a plain Statement; the caller owns
		// the returned ResultSet.
		return executeQuery(cn, param.getSettings().getTransExportDataSelect());
	}

	@Override
	public ResultSet getExpenditures(Connection cn) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "gathering expenditures from DB");
		return executeQuery(cn, param.getSettings().getExpendExportDataSelect());
	}

	@Override
	public void markSentToSap(Connection cn, int timeId, String sqlCommand) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "marking transactions as sent to SAP");
		// sqlCommand must contain exactly one parameter, which receives timeId.
		PreparedStatement ps = cn.prepareStatement(sqlCommand);
		try {
			ps.setInt(1, timeId);
			loggerGonnaExecuteSql(ps);		
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public void removeSentToSap(Connection cn, int timeId, String sqlCommand) throws Exception {
		HrPdcListenerLauncher.checkConn(cn, "removing transactions being sent to SAP");
		PreparedStatement ps = cn.prepareStatement(sqlCommand);
		try {
			ps.setInt(1, timeId);
			loggerGonnaExecuteSql(ps);		
			// execute accepts any kind of statement, and its result is ignored.
			ps.execute();
		} finally {
			ps.close();
		}
	}

	private ResultSet executeQuery(Connection cn, String sqlCommand) throws SQLException {
		Statement s = cn.createStatement();
		loggerGonnaExecuteSql(sqlCommand);
		return s.executeQuery(sqlCommand);
	}

	/**
	 * querySql must have conf_id as its only parameter; ps stays open so the returned ResultSet
	 * remains readable.
	 */
	private ResultSet executeQueryWithConfId(final Connection cn, final String querySql) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(querySql);
		ps.setInt(1, param.getConfigBeanId());
		loggerGonnaExecuteSql(ps);
		return ps.executeQuery();
	}

	/**
	 * updateSql must take tid first and conf id second; returns the number of affected rows.
	 */
	private int executeUpdateWithTidConfId(Connection cn, String updateSql, String tid) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(updateSql);
		try {
			ps.setString(1, tid);
			ps.setInt(2, param.getConfigBeanId());
			loggerGonnaExecuteSql(ps);
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private int executeUpdateWithSapStructName(Connection cn, String updateSql, String sapStructName) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(updateSql);
		try {
			ps.setString(1, sapStructName);
			loggerGonnaExecuteSql(ps);
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Reads exactly one serialized object and casts it; a class missing from the classpath gives
	 * ClassNotFoundException.
	 */
	private IDocDocumentList getListOfIdocs(ByteArrayInputStream stream) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(stream);
		IDocDocumentList idocList = (IDocDocumentList) ois.readObject();
		logger.debug("Got IDOC LIST");
		return idocList;
	}

	/**
	 * The large object is stored before the row that references its oid is inserted, on the same
	 * connection; whether both commit together depends on the caller's transaction settings.
	 */
	private void prepareAndSaveRequest(Connection cn, final ByteArrayOutputStream baos, final String tid) throws Exception {
		int oid = 0;		
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());		
		PreparedStatement ps = null;
		try {
			logger.debug("getting LOM...");
			DbLargeObjectManager lobjm = getAnewDbLargeObjectAPI(cn);

			// The subclass decides where oids come from, e.g. a database sequence.
			oid = lobjm.getNextOid();

			logger.debug("getting large object for idoclist");
			lobjm.store(oid, bais);

			ps = cn.prepareStatement(PREPARE_AND_SAVE_REQUEST);
			long current = System.currentTimeMillis();
			ps.setTimestamp(1, new Timestamp(current));
			ps.setInt(2, oid);
			ps.setInt(3, param.getConfigBeanId());
			ps.setString(4, tid);
			ps.setInt(5, NEVER_HANDLED);
			loggerGonnaExecuteSql(ps);
			int result = ps.executeUpdate();			
			logger.debug("done! -> " + result + " IDOC(s) request was(were) saved in " + "sap_task_hrpdc");
		} catch (Exception e) {
			logger.error("While trying to enqueue an IDOC request," + e.getMessage());
			throw e;
		} 
		finally {
			bais.close();
			if (ps != null) ps.close();
		}
	}

	private void loggerGonnaExecuteSql(PreparedStatement ps) {
		// What toString shows, including whether bound values appear, depends on the JDBC driver.
		loggerGonnaExecuteSql(ps.toString());
	}

	private void loggerGonnaExecuteSql(String sqlCommand) {
		logger.debug("Gonna execute SQL statement: " + sqlCommand);
	}
}

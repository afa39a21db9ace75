/*
 * Runs one handling session for SAP IDoc requests queued in the database.
 * execImmediateHandlingSession holds the TID status manager lock throughout. It opens a connection
 * only when no TID is waiting to commit, reads the queued items and scans them for the TID that
 * the manager reports as the oldest to execute. At most one request is handled per session.
 * Handling rebuilds the IDoc list from the row and passes it to the request handler. It then moves
 * the TID to EXECUTED, or to PUT_BACK_FAILURE on failure, and records the handler's connection
 * against the TID. On success the row's execution counter is raised. The session's connection is
 * closed in every case.
 */
package axs.wsm.sap.sapInterface.programs;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.transmission.TidCmdQueueHandler;
import axs.wsm.sap.sapInterface.transmission.TidCommandConstants;
import axs.wsm.sap.sapInterface.transmission.TidStatusManager;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.IdocRequestHandler;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocDocumentList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class IdocHandler {

	private final Logger logger = Logger.getLogger("sap.task.idochandler");
	private final Logger excLogger = Logger.getLogger("sap.task.exception.idochandling");

	/**
	 * Connection for one session only: initDb sets it and closeDbConn clears it, so it is null
	 * between sessions.
	 */
	private Connection cn = null;
	private final SapParam param;
	private final IdocRequestHandler reqHand;

	public IdocHandler( SapParam param, final IdocRequestHandler reqHand ){
		this.param = param;
		this.reqHand = reqHand;
	}

	public void execImmediateHandlingSession() throws Exception{
		final TidStatusManager tsm = param.getTsm();
		synchronized ( tsm ) {
			logger.debug("starting to exec an IMMEDIATE handling session");

			try {
				logger.debug("Idoc Request Handler: looking for SAP requests...");
				// While any TID is still waiting to commit, the session handles nothing, but the
				// finally block still runs closeDbConn.
				if ( tsm.getHowManyTidToCommit() == 0 ){
					initDb();
					handleRequestsGotFromQueue( param.getDao().getSapItems( cn ) );
					logger.debug("Finished handling requests got from DB");
				}
			} catch (Exception anyex) {
				excLogger.error("ERROR while handling IDOCs ," + anyex.getMessage());
				throw anyex;
			} finally {
				closeDbConn();
			}
		}
	}

	private void setCn(Connection cn) {
		this.cn = cn;
		logger.debug("DB is ON: an unpooled connection was set: " + this.cn);
	}

	private void handleRequestsGotFromQueue( final ResultSet r ) throws Exception {
		final TidStatusManager tsm = param.getTsm();
		synchronized ( tsm ) {
			final int howManyIdocHandlingAttempts = param.getSettings().getHowManyIdocHandlingAttempts();
			logger.debug("found prop how.many.idoc.handling.attempts -> " + howManyIdocHandlingAttempts);
			String tid;
			int howManyExecs;
			// Rows are scanned until the oldest TID turns up. For example, with 3 attempts
			// allowed, a row with how_many_exec 2 is handled and stored as 3, while a row with 3
			// is only logged and skipped.
			while ( r.next() ) {
				final Timestamp receivedEvent = r.getTimestamp("received_event");
				logger.debug(" <-> a SAP request (dated " + receivedEvent + ") was found inside queue");
				tid  = r.getString("tid");
				if ( isNextTidToBeHandled( tid, tsm ) ) {
					howManyExecs = r.getInt("how_many_exec");
					logger.debug("TID = " + tid + " was executed " + howManyExecs + " times (allowed " + howManyIdocHandlingAttempts + ")");
					if ( howManyExecs < howManyIdocHandlingAttempts ) {
						final Timestamp dateOfSuccessfulExecution = handleRequest( r, tid);
						// Reached only when handleRequest returns normally; a failure rethrows
						// past this line, so the stored count is not raised.
						updateTrials( tid, ++howManyExecs, tsm );
						logger.debug("Successful attempt done at " + dateOfSuccessfulExecution );
						// Only one request is handled per session; the remaining rows wait for a
						// later session.
						break;
					} else {
						logger.debug("FATAL -> The max number of execution trials was exceeded for " +
								"current IDOC request -> GONNA STOP SAP SERVICE");
					}
				} else {
					logger.debug("TID = " + tid + " was not the next to be executed");
				}
			} // end while >> scrolled all DB records
		}
	}

	private boolean isNextTidToBeHandled(String tid, TidStatusManager tsm) {
		boolean isNextTidToBeHandled  = false;
		if ( tid != null ) {
			// equals is called on the non-null row value, so a null oldest TID from the manager
			// yields false.
			isNextTidToBeHandled = tid.equals( tsm.getOldestTidToBeExecuted() );
		}
		if ( isNextTidToBeHandled ) {
			logger.debug("The next transaction to be executed is that having TID = " + tid);
		}
		return isNextTidToBeHandled;
	}

	private void initDb() throws Exception{

		logger.debug("will init DB to handle enqueued requests");
		// closeDbConn hands this connection back through closeTransactionAndConnection at the end
		// of the session.
		setCn( HrPdcListenerLauncher.getPooledConnection() );
		logger.debug("db conn (unpooled) was set");
	}

	private void updateTrials( final String tid, final int incrementedTrials, final TidStatusManager tsm ) throws Exception {

		if ( cn != null ) {
			synchronized ( tsm ) {
				param.getDao().updateSapItemNumOfExecTrials( cn, tid, incrementedTrials );
			}
		} else {
			// With no session connection the count cannot be written, so this fails the session
			// instead of silently skipping the update.
			throw new Exception( "unable to update number of handling trials for TID = " + tid );
		}
	}

	private void closeDbConn() {
		logger.debug("will close the DB connection");

		HrPdcListenerLauncher.closeTransactionAndConnection(cn);
		setCn(null);
	}

	private Timestamp handleRequest( ResultSet res, String tid ) throws Exception {
		final Timestamp receivedEvent = res.getTimestamp("received_event");
		logger.info("An Idoc list was found (" + receivedEvent + ") -> gonna handle it ... - BEGINNING of request handling");

		// The DAO builds the list from the current row of the result set, so the cursor must still
		// point at this TID's row.
		final IDocDocumentList documentList = param.getDao().getDocList( cn, res );
		logger.debug("IDocDocumentList il size = " + documentList.size());

		logger.debug("gonna handle request having TID = " + tid);
		Connection conn = null;
		try {
			logger.info("Gonna handle request ...");
			conn = reqHand.handleRequest( documentList, tid );
			handleTid( tid );
			logger.info("All last Idocs were processed");
		} catch (Exception ex) {
			handleExceptionWhileExecRequest( tid, ex );
		} finally {
			// Runs on both success and failure, so the manager always receives the handler's
			// connection. That connection is null when the handler threw.
			updateTidConn( tid, conn, param.getTsm() );
		}
		return receivedEvent;
	}

	private static void updateTidConn( final String tid, final Connection conn, final TidStatusManager tsm ) throws Exception, SQLException {
		handleTIDconn( tid, conn, tsm );
	}

	private void handleExceptionWhileExecRequest( final String tid, final Exception ex ) throws Exception, SQLException {
		final TidStatusManager tsm = param.getTsm();
		// PUT_BACK_FAILURE is set only when the TID's command contains EXECUTE. The exception is
		// rethrown in either case.
		if ( TidCmdQueueHandler.hasEXECUTE( tsm.getTidCommand( tid ) ) ) {
			tsm.setTidStatus( tid, "PUT_BACK_FAILURE", param.getDao() );
		} else {
			logger.error("anomalous status/command configuration");
		}

		logger.error("While handling a put back IDOC request, TID handling," + ex.getMessage());
		throw ex;
	}

	private void handleTid( String tid ) throws Exception, SQLException  {
		logger.debug("handling TID = " + tid );
		final TidStatusManager tsm = param.getTsm();
		final SapDao dao = param.getDao();
		// A command that is exactly EXECUTE moves to TO_COMMIT. A combined command containing
		// EXECUTE keeps whatever remains once EXECUTE is removed. Any other command throws.
		if ( TidCmdQueueHandler.isEXECUTE( tsm.getTidCommand( tid ) ) ){
			tsm.setTidStatus( tid, "EXECUTED", TidCommandConstants.TO_COMMIT, dao );
		} else if ( TidCmdQueueHandler.hasEXECUTE( tsm.getTidCommand( tid ) ) ){
			tsm.setTidStatus( tid, "EXECUTED",  TidCmdQueueHandler.getCmdMinusExecuted( tid, TidCommandConstants.EXECUTE, tsm), dao);
		} else {
			final String msg ="unknown configuration -> status = " +
					tsm.getTidStatus( tid ) + " command = " + tsm.getTidCommand( tid ) ;
			logger.error("While trying to handle request" + msg );
			throw new Exception( msg );
		}
	}

	private static void handleTIDconn( final String tid, final Connection conn, final TidStatusManager tsm ) throws Exception, SQLException {
		tsm.updateTidConn( tid,  conn  );
	}
}

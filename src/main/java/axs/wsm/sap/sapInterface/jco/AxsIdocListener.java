/*
 * Receives IDocs from SAP through a JCo IDoc server, stores each request in a database buffer
 * under its transaction ID (TID) and then runs a handling session over that buffer. The tRFC
 * callbacks checkTID, commit, rollback and confirmTID move each TID through a status and a command
 * held by the shared TidStatusManager, and each callback does that work while locking the manager,
 * so callbacks and request handling never interleave on it. Construction gathers TIDs saved
 * earlier and starts a separate thread that works through the TID command queue, and checkTID
 * waits for that and for pending commits first. A status and command pair that a callback does not
 * expect marks the TID TO_BE_RECOVERED and flags the manager inconsistent. start and stop drive
 * the underlying server.
 */
package axs.wsm.sap.sapInterface.jco;

import axs.util.thread.ThreadUtils;
import axs.wsm.sap.DaemonSapTask;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.idocs.HrPdcRequestHandlerFactory;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.programs.IdocHandler;
import axs.wsm.sap.sapInterface.transmission.TidCmdQueueHandler;
import axs.wsm.sap.sapInterface.transmission.TidCommandConstants;
import axs.wsm.sap.sapInterface.transmission.TidStatusManager;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.IdocRequestHandler;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.RequestHandlerFactory;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocServer;
import com.sap.conn.idoc.jco.JCoIDocServerContext;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.sql.Connection;
import java.util.Date;

import org.apache.log4j.Logger;

public class AxsIdocListener {

	/**
	 * Starts at construction time, so until the first request is handled the idle time is measured
	 * from when the listener was created.
	 */
	private long lastRequest = System.currentTimeMillis();
	/**
	 * When false, checkTid reports every TID as not being handled without touching its state, and
	 * handleRequest throws so SAP receives an error.
	 */
	private boolean hasToHandleNewRequests = true;
	private final TidCmdQueueHandler tcqh; 
	private final TidStatusManager tsm; 
	private final RequestHandlerFactory rhf; 
	/**
	 * Becomes true only after saved TIDs were gathered and the command thread started; checkTID
	 * busy-waits on it.
	 */
	private boolean formerTidHandled = false;
	private final Logger logger  =Logger.getLogger("sap.task.idoclistener");
	private final Logger tidRfcLogger  =Logger.getLogger("sap.task.tid_rfc");
	private final IdocRequestHandler rh;
	/**
	 * True is what a JCo checkTID returns to accept a transaction, so a TID that nobody is
	 * handling is accepted and one already in progress is refused.
	 */
	private static final boolean NOT_BEING_HANDLED = true;
	private static final boolean BEING_HANDLED = false;
	private final JCoIDocServer server;
	private final SapDao dao; 
	private final SapParam param; 

	/**
	 * The handlers are registered here but the server only receives calls after start(); if the
	 * command thread cannot be started the constructor throws and no listener is returned.
	 */
	public AxsIdocListener(SapParam param) throws Exception {
		server = JCoIDoc.getServer(param.getServerName());

		// Set up the IDoc handler, the TID handler managing inbound
		// transactions and the function handler
		server.setIDocHandlerFactory(new AxsIDocHandlerFactory());
		server.setTIDHandler(new AxsServerTIDHandler());
		server.setCallHandlerFactory(new AxsFunctionHandlerFactory());
		// Renames the thread running the constructor.
		param.setCurrentThreadName("AXS IDOC listener");

		this.dao = param.getDao();
		this.param = param;
		this.tsm = param.getTsm();
		this.tcqh = param.getTcqh();

		try {
			logger.debug("going to load " +
					"Request Handler Class: " + HrPdcRequestHandlerFactory.class.getName() + "... ");
			this.rhf = new HrPdcRequestHandlerFactory();

			// Retrieves a request handler to deal with the coming IDOC 
			rh = rhf.getRequestHandler(param);

			// Must run after tsm, tcqh and dao are assigned, since gathering and the command
			// thread use all three.
			startHandlingTid();
		} catch (Exception e) {
			logger.error("While creating a new Idoc Listener," + 
					e.getMessage());
			throw e;
		}

	}


	/**
	 * Refuses new requests first, then disables the command queue handler and closes its status
	 * through the manager; the JCo server keeps running until stop() is called.
	 */
	public void stopListener() throws Exception {
		try {
			logger.warn("gonna stop listener ...");
			setHandleNewRequests(false);

			// stop handling TIDs
			if (tcqh != null) {
				tcqh.setEnabled(false);
				tcqh.hardlyCloseStatus(tsm);
			}
		} catch (Exception e) {
			logger.error("While trying to stop listener," + 
					e.getMessage());
			throw e;
		}
	}

	/**
	 * Elapsed time since the last handled request, for example 12,500 now minus 10,000 stored
	 * gives 2,500 ms.
	 */
	public long howManyMillisecondsFromLastRequest() {
		return System.currentTimeMillis() - getLastHandledRequest();
	}

	public void setHandleNewRequests(boolean hasToHandleNewRequests) {
		if (hasToHandleNewRequests == false) {
			logger.debug("It was asked to stop handling sap requests (new coming and current but enqueued)");
		}
		this.hasToHandleNewRequests = hasToHandleNewRequests;
	}

	/**
	 * Locks the same manager as the tRFC callbacks; the lock is reentrant, so recoverTid can reach
	 * here while checkTid already holds it.
	 */
	public static void removeIdocReqFromQueue(String tid, SapDao dao, Logger logger, TidStatusManager manager) throws Exception {

		synchronized (manager) {

			Connection connection = null;
			try {
				logger.debug("gonna remove (downloaded from SAP) IDOC (having TID = " + tid + ") "
						+ "from queue ...");

				// A fresh pooled connection per call, so the delete is committed or rolled back on
				// its own, apart from any TID transaction.
				connection = HrPdcListenerLauncher.getPooledConnection();

				// the buffer was the temporary storage where to put data downloaded from SAP
				dao.removeSapItemFromBuffer(connection, tid);
				logger.debug("execute commit");
				// The delete becomes durable only here; any failure before it reaches the rollback
				// below and the exception is rethrown.
				connection.commit();
				logger.info(" END OF REQUEST HANDLING\nAll last Idocs were processed: listening for more docs...");

			} catch (Exception e) {
				logger.debug("execute rollback");
				if (connection != null) {
					connection.rollback();
				}
				logger.error("While trying to remove a downloaded Idoc from queue," 
						+ e.getMessage());
				throw e;
			} finally {
				// Runs on both success and failure so the pooled connection is always released.
				HrPdcListenerLauncher.closeTransactionAndConnection(connection);
			}
		}
	}

	private boolean wereFormerTidHandled() {
		return formerTidHandled;
	}

	private void setFormerTidsHandled(boolean formerTidHandled) {
		if (formerTidHandled == false) {
			logger.debug("Former TIDs have still to be handled!");
		} else {
			logger.debug("former TIDs were gathered and " + 
					"definitely handled!");
		}
		this.formerTidHandled = formerTidHandled;
	}

	private TidCmdQueueHandler getTcqh() {
		return tcqh;
	}

	/**
	 * The buffered IDoc is removed before the TID is dropped from the manager; if the removal
	 * throws, the manager keeps the TID.
	 */
	public static void closeTransaction(String tid, TidStatusManager manager, SapDao dao, Logger logger) throws Exception {
		removeIdocReqFromQueue(tid, dao, logger, manager);
		manager.removeTid(tid, dao);

	}

	/**
	 * Decides whether SAP may send the TID: a new TID is registered, a TID flagged for recovery is
	 * reset, and the TID is accepted only when its status is then CHECKED or FAILED; for example a
	 * TID left EXECUTED returns false and SAP does not resend it.
	 */
	private boolean checkTid(String tid) {

		synchronized (tsm) {
			tidRfcLogger.debug("\n<------>");
			tidRfcLogger.debug("---> ON CHECK for TID = " + tid + "\n<<<<<<<<<<<<<<<<<<<<<<<<<<");
			boolean result = false;

			try {

				if (isEnabledToHandleNewRequests()) {
					String tidStatus = tsm.getTidStatus(tid);
					Integer tidCommand = tsm.getTidCommand(tid);
					logger.debug("on check tid (" + tid + ") -> status = " 
							+ tidStatus + " - command = " 
							+ TidCmdQueueHandler.getDescription(tidCommand));

					// A null status means the manager does not know this TID yet.
					if (isBrandNewTid(tidStatus)) {

						handleBrandNewTid(tid, tsm);

					} else if (TidStatusManager.isTO_BE_RECOVERED(tidStatus)
								&& TidCmdQueueHandler.isTO_RECOVER(tidCommand)
							) {
						recoverTid(tid);
					}

					// Read again because the branches above may have registered or reset the TID.
					tidStatus = tsm.getTidStatus(tid);
					logger.debug("on check tid (" + tid + ") -> status = " 
							+ tidStatus);

					if (TidStatusManager.isCHECKED(tidStatus)
							|| TidStatusManager.isFAILED(tidStatus)) {
						result = AxsIdocListener.NOT_BEING_HANDLED;
						logger.debug("on check tid (" + tid + ") -> the status = " + tidStatus + " was NOT being handled");
					} else {
						result = AxsIdocListener.BEING_HANDLED;
						logger.debug("on check tid (" + tid + ") -> the status = " + tidStatus + " was being handled");
					}

				} else {
					logger.debug("on check tid (" + tid + ") -> since was disabled to handle TIDs it was NOT being handled");
					result = AxsIdocListener.NOT_BEING_HANDLED;
				}

			} catch (Exception e) {
				// On any error the TID is dropped from the manager and accepted, so SAP resends it
				// as new.
				handleExceptionWhileChecking(tid, tsm, e);
				result = AxsIdocListener.NOT_BEING_HANDLED;
			}

			return result;
		}
	}

	/**
	 * Failures are only logged, so clearing in handleRequest's finally block never replaces the
	 * exception being sent to SAP.
	 */
	private void clearDocList(IDocDocumentList list) {
		if (list != null) {
			try {
				list.clear();
				logger.debug("Idoclist was cleaned");
			} catch (Exception e) {
				logger.error("While trying to clean IDOC list");
			}
		}
	}

	/**
	 * Order matters: saved TIDs are loaded before the command thread starts, and the flag is set
	 * only when both succeed; otherwise it stays false and the exception reaches the constructor.
	 */
	private void startHandlingTid() throws Exception  {
		try {
			getTsm().gatherAllSavedTids(dao);
			logger.info("Just finished to gather all formerly saved " + 
					"TIDs. Will get up Tid handler");
			getUpTidHandler();
			setFormerTidsHandled(true);
		} catch (Exception e) {
			logger.error("While waking up TID handling,"
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Loops until the flag is set, sleeping 100 ms per pass.
	 */
	private void waitForFormerTidsToBeRecovered(String tid) {
		// hard-wait for former tid to be recovered
		int count = 0;
		while (wereFormerTidHandled() == false) {
			count = waitForFormerTids(tid, count);
		}
	}

	private void completeToBeCommitted(String tid) {
		// wait until no TID is left to be committed
		int count = 0;
		// Waits until the manager reports no TID left waiting for its commit.
		while (getTsm().getHowManyTidToCommit() != 0) {
			count = waitForFormerTids(tid, count);
		}
	}

	/**
	 * Logs on the first pass and then every tenth: count goes 0, logs, 1 … 10, logs, resets to 0
	 * and becomes 1 again, so with 100 ms sleeps a line appears about once a second.
	 */
	private int waitForFormerTids(String tid, int count) {
		if (count == 0 || count == 10) {
			logger.debug("Still waiting for having finished handling" + 
					" former TIDs, before working on TID = " + tid);
			count = 0;
		}
		count++;

		DaemonSapTask.sleepForAwhile(100);

		return count;
	}

	private void handleBrandNewTid(String tid, TidStatusManager manager) throws Exception {
		// a brand new tid -> register it without a status
		manager.setTidStatus(tid, null,
				dao);
		logger.debug("TID = " + tid + " was a new tid");
	}

	/**
	 * Removes the buffered IDoc and the TID, then registers it again with a null status so it is
	 * treated like a brand-new TID from here on.
	 */
	private void recoverTid(String tid) throws Exception {
		// the status and the command were both flagged as to be recovered
		logger.debug("the status had to be recovered");
		closeTransaction(tid, tsm, dao, logger);
		// reset the status of this transaction
		tsm.setTidStatus(tid, null,
				dao);

		logger.debug("The TID = " + tid + " was removed from queue for recovering");
	}

	private void handleExecutedToCommit(String tid, String status, String command) throws Exception {
		// A database connection cached for the TID shows the IDoc was executed; only then is the
		// command switched to COMMIT.
		if (tsm.getTidDbConnection(tid) != null) {
			tsm.setTidCommand(tid, 
					TidCommandConstants.COMMIT,
					dao);
			logger.debug("TID = " + tid + " was already executed and was then requested to be committed");
		} else {
			logger.error("ANOMALOUS: It was asked to commit a transaction for " + 
					"which there is no CON in TID cache -> " + 
					"Whether it is not yet been executed or something " +
					"anomalous happened! -> the command will be re-executed");
			logger.error("anomalous on executed to commit -> will ignore it");
			handleAnomalousOnCommit(tid, status, command);
		}
	}

	/**
	 * The JCo commit callback cannot pass on exceptions, so failures here are only logged.
	 */
	private void handleExceptionOnCommit(String tid, String status, Integer command) {
		// an exception on commit is handled as an anomalous event
		try {
			tidRfcLogger.error("Exception ON COMMIT - TID = " + tid);
			handleAnomalousOnCommit(tid, status,
					TidCmdQueueHandler.getDescription(command));
		} catch (Exception e) {
			tidRfcLogger.error("While trying to handle exception on commit", e);
		}
	}

	/**
	 * The TO_BE_RECOVERED status with the TO_RECOVER command is the pair checkTid later looks for
	 * to clear and restart the TID when SAP retries.
	 */
	private void handleAnomalousOnCommit(String tid, String status, String command) throws Exception {
		// fire up an anomalous event
		logErrorOnAnomalousStatus(tid, tsm, "onCommit", "EXECUTED or ENQUEUED or PUT_BACK_FAILURE");
		tsm.setTidStatus(tid, "TO_BE_RECOVERED", TidCommandConstants.TO_RECOVER, dao);
		// flag the server as having got into problems
		tsm.setConsistent(false);
		tidRfcLogger.error("ANOMALOUS ON COMMIT (status was " + status + " - command " +
				"was " + command + ") -> WILL STOP IDOCJCO Server!");
	}

	private void handleAnomalousOnRollBack(String tid, String status, String command) throws Exception {
		// fire up an anomalous event
		logErrorOnAnomalousStatus(tid, tsm, "onRollBack", "");
		tsm.setTidStatus(tid, "TO_BE_RECOVERED", TidCommandConstants.TO_RECOVER, dao);
		// flag the server as having got into problems
		tsm.setConsistent(false);
		tidRfcLogger.error("ANOMALOUS ON ROLLBACK (status was " + status + " - command " +
				"was " + command + ") -> WILL STOP IDOCJCO Server!");
	}

	private void handleAnomalousOnConfirm(String tid, String status, String command) throws Exception {
		// fire up an anomalous event
		logErrorOnAnomalousStatus(tid, tsm, "onConfirm", "");
		tsm.setTidStatus(tid, "TO_BE_RECOVERED", TidCommandConstants.TO_RECOVER, dao);
		// flag the server as having got into problems
		tsm.setConsistent(false);
		tidRfcLogger.error("ANOMALOUS ON CONFIRM (status was " + status + " - command " +
				"was " + command + ") -> WILL STOP IDOCJCO Server!");
	}

	/**
	 * A cached connection yields EXECUTED awaiting commit; without one the TID is ENQUEUED with an
	 * EXECUTE command. handlingMode only appears in the log.
	 */
	private void handleTid(String handlingMode,
			String tid, TidStatusManager manager) throws Exception {
		logger.debug("handle TID = " + tid + " with handling mode = " + handlingMode);
		if (manager.getTidDbConnection(tid) != null) {
			manager.setTidStatus(tid, "EXECUTED", 
					TidCommandConstants.TO_COMMIT, dao);
		} else {
			manager.setTidStatus(tid, "ENQUEUED", 
					TidCommandConstants.EXECUTE, dao);
		}

	}

	/**
	 * The buffer row is committed by enqueueRequest before the status is set, so it persists even
	 * if the handling session that follows fails.
	 */
	private void handleIdocRequest(IDocDocumentList list, String tid) throws Exception {

		final String handlingMode = rh.getHandlingMode();

		synchronized (tsm) {
			try {

				// enqueue the coming item to the buffer 
				enqueueRequest(list, tid);
				logger.debug("current IDOC request (TID = " + tid + ") " +
						"was ENQUEUED in BUFFER");
				handleTid(handlingMode, tid, tsm);

				// handle the enqueued items
				new IdocHandler(param, rh).
				execImmediateHandlingSession();

				logger.debug("current IDOC request (TID = " + tid + ") " +
						"was GOT FROM BUFFER and EXECUTED");

			} catch (Exception e) {
				logger.error("while handling request," +
						e.getMessage());
				throw e;
			}
		}
	}



	/**
	 * Errors while dropping the TID are logged but not rethrown, so checkTid still returns a
	 * result.
	 */
	private void handleExceptionWhileChecking(String tid, TidStatusManager manager,
			Exception e) {
		tidRfcLogger.error("ON CHECK TID", e);

		try {
			// Remove it from the tids to be checked so that the request will be enqueued again by the SAP
			manager.removeTid(tid, dao);
		} catch (Exception e1) {
			tidRfcLogger.error("Handling Exception While Checking",
					e1);
		}
	}

	private void logErrorOnAnomalousStatus(String tid, TidStatusManager manager, String method,
			String expected) {
		// Reads the status again at logging time, so the log shows the manager's current value.
		String currentTidStatus = manager.getTidStatus(tid);
		logger.fatal("Received an " + method + " request by SAP for TID = " + tid + ", but it " +
				"happened in a non compatible status " + currentTidStatus);
		logger.error("It was asked to tRFC - Commit - for a TID (" + tid + ") having " +
				"status (" + currentTidStatus + ") different from the expected (" + expected + ")");
	}

	/**
	 * Both this and the confirm variant only log failures of the anomaly handling, since their
	 * callbacks cannot throw checked exceptions.
	 */
	private void handleExceptionOnRollBack(String tid, TidStatusManager manager, Exception e,
			String status, String command) {
		tidRfcLogger.error("ON ROLLBACK TID", e);
		try {


			handleAnomalousOnRollBack(tid, status, command);

		} catch (Exception e1) {
			tidRfcLogger.error("ON ROLLBACK TID, while setting the " +
					"status FAILED", e1);
		}
	}

	private void handleExceptionOnConfirm(String tid, TidStatusManager manager, Exception e,
			String status, String command) {
		tidRfcLogger.error("ON CONFIRM TID", e);
		try {

			handleAnomalousOnConfirm(tid, status, command);

		} catch (Exception e1) {
			tidRfcLogger.error("ON CONFIRM TID, while setting the " +
					"status FAILED", e1);
		}
	}

	private void logOnRollBack(String tid, String status) {
		logger.debug("It was asked to roll back a transaction (TID = " + tid + ") that was formerly " +
				"in status " + status);
	}

	/**
	 * Starts the command queue thread and checks right away that it is alive; if creation failed,
	 * or run ended before the check, a plain Exception is thrown.
	 */
	private void getUpTidHandler() throws Exception {
		logger.debug("Gonna get up clients TID commands queue handler");
		Thread th = null;
		try {
			th = 
				ThreadUtils.newThread(new Runnable() {

					public void run() {
						try {
							// enable the TID commands queue handler
							tcqh.setEnabled(true);
							getTcqh().startHandlingTidCmds(tsm, dao);
						} catch (Exception e) {
							logger.error("while trying to start TID commands handler!", e);
						}
					}
				});
			param.setThreadName(th, "TID commands handler");
			th.start();
			logger.debug("TID handler was started");
		} catch (RuntimeException e) {

			logger.error("While creating TID handler", e);
		}
		if (th != null && th.isAlive()) {
			logger.debug("TID COMMANDS HANDLER was successfully STARTED.");
		} else {
			logger.debug("TID COMMANDS HANDLER was not successfully STARTED " +
			"-> it is DOWN");
			// fail in case the TID handler could not be started
			throw new Exception();
		}
	}


	private TidStatusManager getTsm()  {
		return tsm;
	}

	// Enqueue the coming item to the buffer
	private void enqueueRequest(IDocDocumentList list, String tid) throws Exception {
		// Opens its own pooled connection and commits it, independent of the TID's transaction
		// state.
		Connection connection = null;
		try {
			logger.debug("Enqueuing request...");
			connection = HrPdcListenerLauncher.getPooledConnection();

			// the buffer will be the temporary storage where to put data downloaded from SAP
			dao.addSapItemToBuffer(connection, tid, list);

			logger.debug("execute commit");
			connection.commit();
		} catch (Exception e) {
			logger.error("Unable to enqueue request," + 
					e.getMessage());
			if (connection != null) {
				logger.debug("execute rollback");
				connection.rollback();
			}
			throw e;
		} finally {
			HrPdcListenerLauncher.closeTransactionAndConnection(connection);
		}
	}

	/**
	 * The argument is stored, while the log shows the time at which this method runs.
	 */
	private void setLastHandledRequest(long lastRequest) {
		logger.debug("last IDOC request was handled at " + new Date());
		this.lastRequest = lastRequest;
	}

	private long getLastHandledRequest() {
		return lastRequest;
	}

	private boolean isEnabledToHandleNewRequests() {
		return hasToHandleNewRequests;
	}

	private boolean isBrandNewTid(String tidStatus) {
		return tidStatus == null;
	}



	private class AxsIDocHandler implements JCoIDocHandler {

		/**
		 * Each request runs under the manager lock, so it cannot overlap a checkTID, commit,
		 * rollback or confirm callback.
		 */
		public void handleRequest(JCoServerContext serverCtx, IDocDocumentList documentList) {

			synchronized (tsm) {
				tidRfcLogger.debug("---> HANDLE REQUEST");
				logger.info("received IDOC ----------------------------------------------------------------------");
				logger.info("documentList.size(): " + documentList.size());

				// get the oldest TID never executed
				String tid = tsm.getOldestTidNeverExecuted();

				logger.info("gonna handle request having TID = " + tid + " ...");

				try {

					if (isEnabledToHandleNewRequests() == false) {
						logger.error("It was asked to stop handling IDOC requests -> SAP client will be notified through exception");
						// Jumps to the catch below, which marks the TID FAILED and sends an error
						// to SAP.
						throw new Exception();
					}

					handleIdocRequest(documentList, tid);
					logger.info("Idoc request for TID = " + tid + " was handled");
					
					// remember when the last request was handled
					setLastHandledRequest(System.currentTimeMillis());

				} catch (Throwable e) {

					String message = 
						"While trying to handle request -> this exception will be risen to client and " +
					"TID = " + tid + " will be removed from those checked so that the client will " +
					"be able to re-submit the request";
					tidRfcLogger.error(message, 
							e);

					try {
						// Set the status to failed so that the same TID could be 
						// removed by the checkTID method
						tsm.setTidStatus(tid, "FAILED", 
								TidCommandConstants.TO_ROLL_BACK, dao);
					} catch (Exception e1) {
						tidRfcLogger.error("Error setting tid status to FAILED", e1);	
					}
					// Thrown after the try above, so that it reaches SAP: the server rolls the TID
					// back and SAP can re-submit the request.
					throw new RuntimeException("AXS Interface ", e);


				} finally {
					// Clears the document list whether the request succeeded or failed.
					clearDocList(documentList);
				}
			}
		}			
	}


	private class AxsServerTIDHandler implements JCoServerTIDHandler {

		// Called by SAP to know whether the TID can be processed:
		// true if it is not being handled, false otherwise
		public boolean checkTID(JCoServerContext context,
				String tid) {
			// Both waits run before any lock is taken, so the command thread can keep using the
			// manager meanwhile.
			waitForFormerTidsToBeRecovered(tid);
			completeToBeCommitted(tid);
			return checkTid(tid);
		}

		/**
		 * Only EXECUTED with TO_COMMIT leads to a commit, with the command first set to COMMIT and
		 * then applied by the queue handler; every other pair is treated as anomalous.
		 */
		public void commit(JCoServerContext context,
				String tid) {
			synchronized (tsm) {
				tidRfcLogger.debug("---> ON COMMIT for TID = " + tid);

				String status = tsm.getTidStatus(tid);
				Integer command = tsm.getTidCommand(tid);
				logger.debug("on commit tid (" + tid + ") -> status = " 
						+ status + " - command = " 
						+ TidCmdQueueHandler.getDescription(command));
				try {


					if (TidStatusManager.isEXECUTED(status)
							&& TidCmdQueueHandler.isTO_COMMIT(command)) {

						handleExecutedToCommit(tid, status, TidCmdQueueHandler.getDescription(command));
						tcqh.actuallyCommit(tid, dao, tsm);

					} else {
						handleAnomalousOnCommit(tid, status, TidCmdQueueHandler.getDescription(command));
					} 

				} catch (Exception e) {
					logger.error("ON COMMIT TID", e);
					handleExceptionOnCommit(tid, status, command);
				}
			}
		}

		/**
		 * Each accepted case marks the TID ROLLED_BACK with a combined rollback and to-confirm
		 * command; a TID that is already rolled back in one of the four confirm forms is left
		 * alone.
		 */
		public void rollback(JCoServerContext context,
				String tid) {

			synchronized (tsm) {
				tidRfcLogger.debug("---> ON ROLLBACK for TID = " + tid);
				// a missing status means the TID is not in the queue
				String status = tsm.getTidStatus(tid);
				// A missing status returns before any change.
				if (status== null) {
					logger.debug("TID = " + tid + " was absent from queue");
					return;
				}
				Integer command = tsm.getTidCommand(tid);
				logger.debug("on rollback tid (" + tid + ") -> status = " 
						+ status + " - command = " 
						+ TidCmdQueueHandler.getDescription(command));
				try {

					// Packs ROLL_BACK and TO_CONFIRM into one command value; the hasROLLBACK and
					// hasTO_CONFIRM checks below test its parts.
					int rollBackToConfirm = 
						TidCmdQueueHandler.composeTidCommands(TidCommandConstants.ROLL_BACK, TidCommandConstants.TO_CONFIRM);
					logOnRollBack(tid, status);

					// CHECKED with TO_EXECUTE: SAP cancels before the IDoc was executed.
					if (TidStatusManager.isCHECKED(status)
							&& TidCmdQueueHandler.isTO_EXECUTE(command)) {

						tsm.setTidStatus(tid, "ROLLED_BACK", 
								rollBackToConfirm, dao); 
					} else if 
						(TidStatusManager.isEXECUTED(status)
								&& TidCmdQueueHandler.isTO_COMMIT(command)) {

						// the commit command is replaced by the rollback
						tsm.setTidStatus(tid, "ROLLED_BACK", 
								rollBackToConfirm, dao);

					} else if (TidStatusManager.isCONFIRMED(status) 
							&& TidCmdQueueHandler.isTO_DELETE(command)) {
						// already confirmed and to be deleted -> nothing to do
					} else if (TidStatusManager.isFAILED(status)
							&& TidCmdQueueHandler.isTO_ROLLBACK(command)) {
						
						tsm.setTidStatus(tid, "ROLLED_BACK", 
								rollBackToConfirm, dao);
					} else if (
							!(
									TidStatusManager.isROLLED_BACK(status)
									&& TidCmdQueueHandler.hasTO_CONFIRM(command)
									&& TidCmdQueueHandler.hasROLLBACK(command)
							) 
							&&

							!(
									TidStatusManager.isROLLED_BACK(status)
									&& TidCmdQueueHandler.isTO_CONFIRM(command)
							)
							&&

							!(
									TidStatusManager.isROLLED_BACK(status)
									&& TidCmdQueueHandler.hasCONFIRM(command)
									&& TidCmdQueueHandler.hasROLLBACK(command)
							)
							&&

							!(
									TidStatusManager.isROLLED_BACK(status)
									&& TidCmdQueueHandler.isCONFIRM(command)
							)
					) {

						// A TID waiting for recovery is rolled back normally; anything else is
						// anomalous.
						if (TidStatusManager.isTO_BE_RECOVERED(status)
								&& TidCmdQueueHandler.isTO_RECOVER(command)) {
							tsm.setTidStatus(tid, "ROLLED_BACK", 
									rollBackToConfirm, dao); 
						} else {
							handleAnomalousOnRollBack(tid, status, TidCmdQueueHandler.getDescription(command));
						}
					}

				} catch (Exception e) {
					handleExceptionOnRollBack(tid, tsm, e, status,
							TidCmdQueueHandler.getDescription(command));
				}
			}
		}

		/**
		 * Moves a committed or rolled-back TID to CONFIRM; already confirmed or CONFIRMED with
		 * TO_DELETE cases are left as they are.
		 */
		public void confirmTID(JCoServerContext context,
				String tid) {

			synchronized (tsm) {
				tidRfcLogger.debug("---> ON CONFIRM for TID = " + tid);
				String status = tsm.getTidStatus(tid);
				// a missing status means the TID is not in the queue
				if (status== null) {
					logger.debug("TID = " + tid + " was absent from queue");
					return;
				}

				Integer command = tsm.getTidCommand(tid);
				logger.debug("on confirm tid (" + tid + ") -> status = " 
						+ status + " - command = " 
						+ TidCmdQueueHandler.getDescription(command));
				try {
					if (TidStatusManager.isCOMMITTED(status) && 
							TidCmdQueueHandler.isCONFIRM(command)) {
						// already confirmed -> nothing to do
					} else if (TidStatusManager.isCOMMITTED(status) && 
							TidCmdQueueHandler.isTO_CONFIRM(command)) {
						// for this tid, the confirmation of commit -> must be done -> it is
						tsm.setTidCommand(tid, TidCommandConstants.CONFIRM, dao);

					} else if (TidStatusManager.isEXECUTED(status) && 
							TidCmdQueueHandler.isCOMMIT(command)) {
						// put it in the command queue
						tcqh.addTidCommand(tid, TidCommandConstants.CONFIRM, tsm,
								dao);

					} else if ((TidStatusManager.isROLLED_BACK(status) && 
							TidCmdQueueHandler.isTO_CONFIRM(command))) {

						// for this tid, the confirmation of delete 
						// must be done -> it is
						tsm.setTidCommand(tid, TidCommandConstants.CONFIRM, dao);

					} else if ((TidStatusManager.isROLLED_BACK(status) && 
							TidCmdQueueHandler.hasROLLBACK(command) &&
							TidCmdQueueHandler.hasTO_CONFIRM(command))) {
						// rollback and to-confirm were both set: keep the rollback
						// and add the confirmation
						int rollBackConfirm = TidCmdQueueHandler.composeTidCommands(
								TidCmdQueueHandler.getCmdMinusExecuted(tid, TidCommandConstants.TO_CONFIRM, tsm)
								, TidCommandConstants.CONFIRM);
						tsm.setTidCommand(tid, rollBackConfirm, dao);
					} else if (
							!(TidStatusManager.isROLLED_BACK(status) && TidCmdQueueHandler.isCONFIRM(command))	
							&& !(TidStatusManager.isCONFIRMED(status) && TidCmdQueueHandler.isTO_DELETE(command))

					) {
						handleAnomalousOnConfirm(tid, status, TidCmdQueueHandler.getDescription(command));
					} 

				} catch (Exception e) {
					handleExceptionOnConfirm(tid, tsm, e, status,
							TidCmdQueueHandler.getDescription(command));
				}
			}

			// Not reached when the TID was absent, since that path returns early.
			tidRfcLogger.debug("\n>>>>>>>>>>>>>>>>>>>>>>>>>>\n");


		}

	}


	/**
	 * One handler serves every server context; its lock on the manager keeps concurrent requests
	 * one at a time.
	 */
	private class AxsIDocHandlerFactory implements JCoIDocHandlerFactory {  

		private JCoIDocHandler handler = new AxsIDocHandler(); 

		public JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx) {
			return handler; 
		}

	}

	private class AxsFunctionHandlerFactory implements JCoServerFunctionHandlerFactory {

		// a single function handler instance is shared by all the calls
		private JCoServerFunctionHandler handler = new AxsServerFunctionHandler();

		/**
		 * Nothing is kept per session, so a closed session needs no cleanup.
		 */
		public void sessionClosed(JCoServerContext serverCtx,
				String message, boolean error) {
		}

		public JCoServerFunctionHandler getCallHandler(
				JCoServerContext serverCtx, String functionName) {
			return handler;
		}

	}



	/**
	 * Any RFC function SAP calls on this server is answered with an ABAP exception after logging.
	 */
	private class AxsServerFunctionHandler implements JCoServerFunctionHandler {

		// remote function calls are not supported
		public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException {

			logger.error("A function (" + function + ") was invoked by SAP but AXS " +
			"does not support resmote function invoking" +
			" It was asked (by SAP) to handle a function -> this is UNSUPPORTED");

			throw new AbapException("");
		}
	}

	/**
	 * Returns the thread that calls it, not a thread owned by the listener.
	 */
	public Thread getThread() {
		return Thread.currentThread();
	}

	/**
	 * IDoc and tRFC callbacks start arriving only after this call.
	 */
	public void start() {
		server.start();
	}

	public void stop() {
		final JCoServerState state = server.getState();
		logger.debug("call stop method, the state of server is " + state );

		// A server already stopped or stopping is left alone, so a second call does nothing.
		switch (state) {
		case STOPPED:
		case STOPPING:
			break;
		default: {
			server.stop();
		}
		break;
		}

	}
}

/*
 * Answers an SAP upload request for time events. It loads pending transactions, compiles an upload
 * IDoc from them, checks it with AxsSapSender, sends it to the source system, and then marks and
 * deletes the exported records. When no transactions are pending, it can send a dummy IDoc instead
 * if the settings allow it. processIdoc catches every exception, so a caller learns of a failure
 * only from a null return.
 */
package axs.wsm.sap.hrPdc.idocs.uploadRequests;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.SapTaskLogEvent;
import axs.wsm.sap.hrPdc.idocs.uploads.E1bpcc1upteven;
import axs.wsm.sap.hrPdc.idocs.uploads.UploadIdoc;
import axs.wsm.sap.sapInterface.idocs.Idoc;
import axs.wsm.sap.sapInterface.idocs.IdocUtils;
import axs.wsm.sap.sapInterface.transmission.AxsSapSender;

import com.sap.conn.idoc.IDocDocument;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class E1bpdnrqevt extends UploadRequestIdoc {

	private static final String IDOC_NAME = "E1BPDNRQEVT";
	private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNRQTEV";
	public static final String MSG_TYPE = "HRCC1REQUPTEVEN";	

	public E1bpdnrqevt(SapParam param) {
		super(param);
		name = IDOC_NAME;
	}

	/**
	 * Returns this instance on success. It returns null when the compiled IDoc fails the check or
	 * when any step throws. The source system is read from the E1BPCC1DNRQTEV segment of the
	 * incoming request.
	 */
	@Override
	public Idoc processIdoc(IDocDocument idocDocument, String tid, Connection conn) {
		E1bpdnrqevt idoc = this;
		boolean isGoodIdoc = false;
		boolean transFound = false;
		logger.debug(" ------------------->   Starting to process Idoc " + name);
		// Audit entries are written before the work, after a normal finish, and in the catch path.
		SapTaskLogEvent.auditLog(idocDocument, null, (byte) 67);
		try {
			E1bpcc1upteven transactionsPart = new E1bpcc1upteven(conn, getParam());
			String sourceSys = IdocUtils.getSourceSys(idocDocument, SEGMENT_STRUCTURE_NAME);
			IDocDocument uploadIdoc = null;
			if (transactionsPart.thereAreTransactions()) {
				if (!transFound)
					transFound = true;
				uploadIdoc = compileIdoc(idocDocument, transactionsPart, sourceSys, false);
				if (isGoodIdoc = AxsSapSender.isAGoodIdoc(uploadIdoc, logger, getProps())) {
					logger.debug("the handed over TID (" + tid + ") is for applications Server like ->" +
							" a new one will be created to send an IDOC full of transactions (Client like application)");
					sendIdocAndSetExportedTransaction(transactionsPart, uploadIdoc);
				}
				else {
					idoc = null;
					logger.error("Unable to send IDOC:\n " + uploadIdoc + "\n");
				}
			}
			// This branch is reached only when no transactions exist, and the request then counts
			// as good even if no dummy is sent. A failed check with transactions present does not
			// fall through to the dummy path.
			if (!transFound) {
				handleDummy(idocDocument, tid, transactionsPart, sourceSys);
				isGoodIdoc = true;
			}
			SapTaskLogEvent.auditLog(idocDocument, null, (byte) 68);
		} catch (Exception e) {
			idoc = null;
			logger.fatal("UNABLE TO CORRECTLY PROCESS IDOC " + name, e);
			SapTaskLogEvent.auditLog(idocDocument, null, (byte) 69);
		}
		String outcome = isGoodIdoc ? "SUCCESSFULLY" : "UNSUCCESSFULLY";
		logger.info("Idoc (named " + name + ") Upload request for Time events was " + outcome + " processed!");
		return idoc;
	}

	private void handleDummy(IDocDocument idocDocument, String tid, E1bpcc1upteven transactionsPart, String sourceSys)
			throws Exception {
		logger.debug("There were NO TRANSACTIONS to be handled!");
		if (isSendDummy()) {
			logger.debug("the handed over TID (" + tid + ") is for applications Server like ->"
					+ " a new one will be created to send a DUMMY IDOC  (Client like application)");
			sendDummyIdoc(idocDocument, transactionsPart, sourceSys);
		}
		else
			logger.debug("since sending dummy idocs was disabled -> will not create a new TID -> no need to confirm");
	}

	private void sendDummyIdoc(IDocDocument idocDocument, E1bpcc1upteven transactionsPart, String sourceSys)
			throws Exception {
		logger.debug("Gonna set DUMMY IDOC ...");
		IDocDocument uploadIdoc = compileIdoc(idocDocument, transactionsPart, sourceSys, true);
		sendIdocAndSetExportedTransaction(transactionsPart, uploadIdoc);
		logger.debug("A DUMMY IDOC was sent!");
	}

	/**
	 * Records are marked and deleted only after sendIdoc returns, so a failed send skips both
	 * steps. Both flags start false: if the send throws while marking is enabled, the error reads
	 * "records were NOT marked (they had to)". The finally block empties the ids and the holder
	 * whether or not the send worked.
	 */
	private void sendIdocAndSetExportedTransaction(E1bpcc1upteven transactionsPart, IDocDocument uploadIdoc)
			throws Exception {
	
		logger.debug("IDOC was checked and was OK. Gonna send it...");
		boolean markOk = false;
		boolean deleteOk = false;
		try {
			logger.debug("will send current IDOC");
			getSender().sendIdoc(transactionsPart.getSourceSys().getValue(), uploadIdoc);
			logger.debug("gonna mark/delete exported transactions");
			logHowMany(transactionsPart);
            markOk = transactionsPart.markExportedTransactions();
            deleteOk = transactionsPart.deleteExportedTransactions();
            logSentIdoc(transactionsPart, markOk, deleteOk);
		} catch (Exception e) {
			logger.error("Unable to send idoc: " + transactionsPart + "\n" + 
		                   whatHappenedToRecords(transactionsPart.isMarkExported(), markOk,   "marked")   + " - " +
		                   whatHappenedToRecords(transactionsPart.isDeleteExported(), deleteOk, "deleted"));
			transactionsPart.closeIdoc();
			throw e;
		} finally {
			transactionsPart.emptyOutTransactionsIds();
			transactionsPart.cleanTransactionsHolder();
		}
	
	}
	/**
	 * Writes the count to the separate sap.task.tid_rfc logger, not to the listener logger.
	 */
	private void logHowMany(UploadIdoc transactionsPart) throws Exception {
		Logger.getLogger("sap.task.tid_rfc").debug(transactionsPart.getHowMany() + " transactions were loaded");
	}



}

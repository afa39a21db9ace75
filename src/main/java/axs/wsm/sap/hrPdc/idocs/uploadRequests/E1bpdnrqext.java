/*
 * Answers an SAP upload request for external wage types. It loads pending expenditures, compiles
 * an upload IDoc, checks it, sends it to the source system, and then marks and deletes the
 * exported records. With nothing pending, it sends a dummy IDoc only when the settings enable it.
 * All exceptions stay inside processIdoc, which signals failure by returning null.
 */
package axs.wsm.sap.hrPdc.idocs.uploadRequests;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.SapTaskLogEvent;
import axs.wsm.sap.hrPdc.idocs.uploads.E1bpcc1upextwt;
import axs.wsm.sap.hrPdc.idocs.uploads.UploadIdoc;
import axs.wsm.sap.sapInterface.idocs.Idoc;
import axs.wsm.sap.sapInterface.idocs.IdocUtils;
import axs.wsm.sap.sapInterface.transmission.AxsSapSender;

import com.sap.conn.idoc.IDocDocument;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class E1bpdnrqext extends UploadRequestIdoc {

	private static final String IDOC_NAME = "E1BPDNRQEXT";
	private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNRQEXT";
	public static final String MSG_TYPE = "HRCC1REQUPEXTWT";	

	public E1bpdnrqext(SapParam param) {
		super(param);
		name = IDOC_NAME;
	}

	/**
	 * The source system comes from the E1BPCC1DNRQEXT segment. The result is this instance when
	 * processing succeeds, and null when AxsSapSender rejects the compiled IDoc or an exception is
	 * caught.
	 */
	@Override
	public Idoc processIdoc(IDocDocument idocDocument, String tid, Connection conn) {
		E1bpdnrqext idoc = this;
		boolean isGoodIdoc = false;
		boolean extFound = false;
		logger.debug(" ------------------->   Starting to process Idoc " + name);
		// Audit entries mark the start, a normal end and, in the catch block, a failure.
		SapTaskLogEvent.auditLog(idocDocument, null, (byte) 67);
		try {
			E1bpcc1upextwt expenditurePart = new E1bpcc1upextwt(conn, getParam());
			String sourceSys = IdocUtils.getSourceSys(idocDocument, SEGMENT_STRUCTURE_NAME);
			IDocDocument uploadIdoc = null;
			if (expenditurePart.thereAreExtwt()) {
				if (!extFound)
					extFound = true;
				uploadIdoc = compileIdoc(idocDocument, expenditurePart, sourceSys, false);
				if (isGoodIdoc = AxsSapSender.isAGoodIdoc(uploadIdoc, logger, getProps())) {
					logger.debug("the handed over TID (" + tid + ") is for applications Server like ->" +
							" a new one will be created to send an IDOC full of transactions (Client like application)");
					sendIdocAndSetExportedExpenditures(expenditurePart, uploadIdoc);
				}
				else {
					idoc = null;
					logger.error("Unable to send IDOC:\n " + uploadIdoc + "\n");
				}
			}
			// Only an empty expenditure set reaches the dummy path, and that case is reported as
			// good whether or not a dummy goes out. A rejected IDoc built from real records does
			// not.
			if (!extFound) {
				handleDummy(idocDocument, tid, expenditurePart, sourceSys);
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

	private void handleDummy(IDocDocument idocDocument, String tid, E1bpcc1upextwt expenditurePart, String sourceSys)
			throws Exception {
		logger.debug("There were NO EXPENDITURE to be handled!");
		if (isSendDummy()) {
			logger.debug("the handed over TID (" + tid + ") is for applications Server like ->"
					+ " a new one will be created to send a DUMMY IDOC  (Client like application)");
			sendDummyIdoc(idocDocument, expenditurePart, sourceSys);
		}
		else
			logger.debug("since sending dummy idocs was disabled -> will not create a new TID -> no need to confirm");
	}

	private void sendDummyIdoc(IDocDocument idocDocument, E1bpcc1upextwt expenditurePart, String sourceSys)
			throws Exception {
		logger.debug("Gonna set DUMMY IDOC ...");
		IDocDocument uploadIdoc = compileIdoc(idocDocument, expenditurePart, sourceSys, true);
		sendIdocAndSetExportedExpenditures(expenditurePart, uploadIdoc);
		logger.debug("A DUMMY IDOC was sent!");
	}

	/**
	 * Sending comes first: the mark and delete steps run only after sendIdoc returns. For example,
	 * if marking succeeds and deletion then throws, the error shows "records were marked" and
	 * "records were NOT deleted". The ids and the holder are emptied in finally on both paths.
	 */
	private void sendIdocAndSetExportedExpenditures(E1bpcc1upextwt expenditurePart, IDocDocument uploadIdoc)
			throws Exception {
	
		logger.debug("IDOC was checked and was OK. Gonna send it...");
		boolean markOk = false;
		boolean deleteOk = false;
		try {
			logger.debug("will send current IDOC");
			getSender().sendIdoc(expenditurePart.getSourceSys().getValue(), uploadIdoc);
			logger.debug("gonna mark/delete exported transactions");
			logHowMany(expenditurePart);
            markOk = expenditurePart.markExportedExpenditures();
            deleteOk = expenditurePart.deleteExportedExpenditures();
            logSentIdoc(expenditurePart, markOk, deleteOk);
		} catch (Exception e) {
			logger.error("Unable to send idoc: " + expenditurePart + "\n" + 
		                   whatHappenedToRecords(expenditurePart.isMarkExported(), markOk,   "marked")   + " - " +
		                   whatHappenedToRecords(expenditurePart.isDeleteExported(), deleteOk, "deleted"));
			expenditurePart.closeIdoc();
			throw e;
		} finally {
			expenditurePart.emptyOutExpendituresIds();
			expenditurePart.cleanExpendituresHolder();
		}
	
	}
	/**
	 * The count goes to the sap.task.tid_rfc logger, so it appears with the TID messages.
	 */
	private void logHowMany(UploadIdoc expenditurePart) throws Exception {
		Logger.getLogger("sap.task.tid_rfc").debug(expenditurePart.getHowMany() + " extwt were loaded");
	}

}

package axs.wsm.sap.sapInterface.transmission.idocRequestHandlers;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.idocs.Idoc;
import axs.wsm.sap.sapInterface.idocs.IdocFactory;
import axs.wsm.sap.sapInterface.util.AxsConsts;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Processes every idoc of a request on one pooled connection and returns that connection to the
 * caller, which owns it from then on.
 */
public class IdocRequestHandler {

	protected final Logger logger = Logger.getLogger(AxsConsts.IDOCLISTENER_LOGGER);

	/**
	 * Handling mode in which requests are directly enqueued.
	 */
	public static final String AXS_REQ_HANDLER_ENQUEING_MODE_PROP = "ENQUEUE";

	private final IdocFactory idocFactory;
	private AfterIdocProcessingHandlerI afterIdocHandler;
	private SapParam param;

	public IdocRequestHandler(IdocFactory _idocFactory,
			AfterIdocProcessingHandlerI _afterIdocHandler, SapParam _param) {
		this(_idocFactory, _param);
		setAfterIdoc(_afterIdocHandler);
	}

	public IdocRequestHandler(IdocFactory _idocFactory, SapParam _param) {
		idocFactory = _idocFactory;
		param = _param;
	}

	/**
	 * Fills in the logger only when the handler has none, so a logger it already has is kept.
	 */
	private void setAfterIdoc(AfterIdocProcessingHandlerI _afterIdocHandler) {
		setAfterIdocHandler(_afterIdocHandler);
		if (_afterIdocHandler != null
				&& _afterIdocHandler.getLogger() == null) {
			_afterIdocHandler.setlogger(logger);
		}
	}

	/**
	 * Simply handles request for received idoc document: for each idoc in the
	 * passed list the processSingleDoc method called.
	 * 
	 * @param documentList
	 *            The IDOCs to process
	 * @param sapTid
	 *            The transaction ID handled by SAP
	 * @return the DB connection shared by all the processed idocs
	 * @throws Exception
	 *             if no DB connection is available or processing of any doc
	 *             of passed list fails (the connection is then rolled back and closed)
	 */
	public Connection handleRequest(IDocDocumentList documentList, String sapTid)
			throws Exception {
		IDocDocumentIterator it = documentList.iterator();

		// WARNING only one DB connection for all idocs below!!!
		logger.debug("only one DB connection, shared by all the IDOCs in list");
		// On success this method never commits or closes the connection; the caller must do so
		// after the last idoc.
		Connection c = HrPdcListenerLauncher.getPooledConnection();
		if (c == null) {
			logger.debug("Immediately "
					+ "before starting to handle request for TID = " + sapTid
					+ " I was unable to open a connection to DB"
					+ " (needed by the request handler)");
			// The exception carries no message; the TID and cause appear only in the debug log
			// above.
			throw new Exception();
		}
		logger.debug("Handling request for received IDOC. (documentList.size() = "
				+ documentList.size() + ")");
		logger.debug("THE TID DB CONNECTION WAS CREATED  " + c);

		while (it.hasNext()) {
			// for each idoc in list
			IDocDocument doc = it.next();
			logger.debug("Creating the db conn that will remain hanging until an "
					+ "explicit command by SAP");
			logger.info("Processing document no. " + doc.getIDocNumber() + "...");
			// A null result for any idoc aborts the whole request, and later idocs in the list are
			// not processed.
			Idoc idoc = processSingleDoc(doc, sapTid, c);
			if (idoc == null) {
				logger.error("Unable to correctly process Idoc having type "
						+ doc.getMessageType() + " and number "
						+ doc.getIDocNumber() + "Request is considered as handled anyway!");
				// The caller never gets the connection, so its work is undone and it is closed here.
				HrPdcListenerLauncher.quietRollback(c, logger);
				HrPdcListenerLauncher.closeTransactionAndConnection(c);
				throw new Exception();
			}
		}
		logger.info("Request was handled!");
		return c;
	}

	protected Idoc processSingleDoc(IDocDocument doc, String tid,
			Connection con) {
		logger.info("Processing document no. " + doc.getIDocNumber()
				+ ". Looking for a suitable Idoc handler...");
		String msgType = doc.getMessageType();
		// The lookup is by message type; no matching Idoc leaves the result null, so the request
		// fails.
		Idoc idoc = idocFactory.getIdoc(msgType, param);
		Idoc toBeExecuted = null;
		if (idoc != null) {
			logger.info("A suitable Idoc was found: " + idoc
					+ " - processing message of type... " + msgType);
			toBeExecuted = idoc.processIdoc(doc, tid, con);
		} else {
			logger.info("Unable to find a suitable Idoc. Message of type "
					+ msgType + " cannot be processed.");
		}

		// Runs only after the idoc succeeded. An exception from it turns that success into a
		// failure, and its returned document is ignored.
		if (toBeExecuted != null && afterIdocHandler != null) {
			try {
				afterIdocHandler.processAfterIdoc(doc, con, param.getDao());
			} catch (Exception e) {
				logger.error("Error while trying to process after idoc handling", e);
				toBeExecuted = null;
			}

		}
		return toBeExecuted;
	}

	/**
	 * Unlike the constructor, this does not give the handler a logger when it has none.
	 */
	protected void setAfterHandler(
			AfterIdocProcessingHandlerI _afterIdocHandler) {
		setAfterIdocHandler(_afterIdocHandler);
	}

	public String getHandlingMode() {
		// Always ENQUEUE, whatever param holds.
		return AXS_REQ_HANDLER_ENQUEING_MODE_PROP;
	}

	protected void setAfterIdocHandler(
			AfterIdocProcessingHandlerI afterIdocHandler) {
		this.afterIdocHandler = afterIdocHandler;
	}
}

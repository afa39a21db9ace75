package axs.wsm.sap.sapInterface.transmission.idocRequestHandlers;

import axs.wsm.sap.sapInterface.util.AxsConsts;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocDocument;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Base class for after idoc processing handler. A default logger is set.
 * Subclasses should override the processAfterIdoc method, which here does
 * nothing and returns null. After idoc processing runs with the same
 * connection used to process the idocs of the request.
 */
public class AfterIdocProcessingHandler implements AfterIdocProcessingHandlerI,
		Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so this is null after deserialization; IdocRequestHandler then supplies its own
	 * logger through setlogger.
	 */
	protected transient Logger logger = null;

	public AfterIdocProcessingHandler() {
		try {
			logger = Logger.getLogger(AxsConsts.AFTER_IDOC_HANDLER_LOGGER);
		} catch (Exception e) {
			// A null logger here is later replaced by the request handler's logger.
			logger = null;
		}
	}

	public AfterIdocProcessingHandler(Logger _logger) {
		logger = _logger;
	}

	@Override
	public IDocDocument processAfterIdoc(IDocDocument generalIdocData, Connection c, SapDao dao)
			throws Exception {
		// The caller ignores the return value; only a thrown exception affects the idoc's outcome.
		return null;
	}

	@Override 
	public void setlogger(Logger _logger) {
		logger = _logger;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}

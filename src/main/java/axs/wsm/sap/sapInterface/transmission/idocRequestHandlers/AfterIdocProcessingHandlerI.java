package axs.wsm.sap.sapInterface.transmission.idocRequestHandlers;

import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocDocument;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Called after an idoc has been successfully processed. Warning: the database
 * connection passed is the one shared by all idocs of the current request.
 */
public interface AfterIdocProcessingHandlerI extends Serializable {

	/*
	 * Performs every statement that needs to be run after idoc handling. An
	 * exception makes the idoc be considered as not processed.
	 */
	public abstract IDocDocument processAfterIdoc(IDocDocument generalIdocData,
			Connection c, SapDao dao) throws Exception;

	/**
	 * May return null; the request handler then sets its own logger through setlogger.
	 */
	public abstract Logger getLogger();

	public abstract void setlogger(Logger logger);

}

package axs.wsm.sap.sapInterface.transmission;

import axs.gui.util.SapTaskSettings;
import axs.wsm.sap.DaemonSapTask;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapConnInterface.SapIdocConnPoolHandler;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoDestination;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * The AxsSapSender class is responsible for sending IDocs to SAP.
 * </p>
 */
public class AxsSapSender 
	{

	private static final String IDOC_SYNTAX_HAS_TO_BE_CHECKED = "IDOC_SYNTAX_HAS_TO_BE_CHECKED";	
	/**
	 * This pause follows every failed attempt, including the last one.
	 */
	private static final long MAX_DELAY = 2000; // millis
	
	private final Logger logger = Logger.getLogger("sap.task.idochandler");
	private final SapIdocConnPoolHandler connPool;
	private final SapTaskSettings sett;
	
	/**
	 * 
	 * @param p The SAP parameters providing the connection pool and the settings
	 */
	public AxsSapSender(SapParam p)
		{
		connPool = p.getConnPool();
		sett = p.getSettings();
			
		}
	
	
	/**
	 * Sends an IDoc through a pooled SAP connection, using a newly created TID.
	 * 
	 * @param description
	 * @param document
	 * @throws Exception 
	 */
	public synchronized void sendIdoc(String description, IDocDocument document) throws Exception
		{

		logger.debug("Gonna send an Idoc ...");
		
		// Because the method is synchronized, sends through the same sender run one at a time.
		String tid = null;		
		JCoDestination destination = null;
		
		try
			{

			destination = connPool.getPooledIdocConnection(true);

			if(destination == null)
				throw new Exception("Unable to get a connection to SAP server!");
				
			logger.debug("Got a new JCoDestination");
					
			// A fresh TID is created for each call and shared by all its retries.
			tid = destination.createTID();
			
			logger.debug("A NEW TID (" + tid + ") was created for a CLIENT LIKE application (will be used to send a document)");
		
			// Send the document.
			sendDocument(destination, document, tid);
			
			}
		catch(Exception e)
			{
			
			logger.error("While trying to send an IDOC," + e.getMessage());
			
			// The exception is rethrown after logging, so the caller sees the original failure.
			throw e;
			
			}
		

		}
	

	/** 
	 * 
	 * Sets the values of the CONTROL record fields - see TABLE EDIDC to know the CONTROL record usage.
	 * 
	 * @param document
	 * @throws Exception
	 *  
	 */
	public void setIdocControlPart(IDocDocument document) throws Exception
		{

		// Only the recipient and sender partner fields and the sender port are set here.
		document.setRecipientPartnerType(sett.getRecipientPartnerType());

		document.setRecipientPartnerNumber(sett.getRecipientPartnerNumber());
		
		document.setSenderPort(sett.getSenderPort());
				
		document.setSenderPartnerType(sett.getSenderPartnerType());

		document.setSenderPartnerNumber(sett.getSenderPartnerNumber());
		
		

		}	
	
	
	
	
	
	/**
	 * 
	 * Asks the IDoc if its syntax is OK using JCO.
	 * NOTE that if the given properties do not set the following entry to true, then <b>true is returned</b>
	 * 
	 * <code>_" + messageType + "."+IDOC_SYNTAX_HAS_TO_BE_CHECKED</code> 
	 * 
	 * @param idoc
	 * @param logger
	 * @param props The properties
	 * @return true if no check is requested or if its syntax is OK, false otherwise.
	 */
	public static boolean isAGoodIdoc(IDocDocument idoc, Logger logger, Properties props)
		{
		
		// The key is "_" + message type + ".IDOC_SYNTAX_HAS_TO_BE_CHECKED"; for type ORDERS that
		// is "_ORDERS.IDOC_SYNTAX_HAS_TO_BE_CHECKED". A missing entry or any value other than
		// "true" (in any case) skips the check.
		if(!(Boolean.valueOf((String)props.get("_" + idoc.getMessageType()+ "."+IDOC_SYNTAX_HAS_TO_BE_CHECKED))))
			return true;
		
		boolean ret = false;
		
		try
			{

			// Idoc syntax check

			logger.info("Checking IDoc syntax...");
			
			idoc.checkSyntax();
					
			logger.info(" done.");
			
			ret = true;
			
			}
		catch(Throwable t)
			{
			logger.error(" (IDOC) Syntax error: " + t);
			ret = false;
			}

		return ret;
		
		}
	
	
	/**
	 * Sends the IDoc and return if the operation succeeded.
	 * If an error occurs while trying to send a document, it retries up to the configured number of attempts.
	 * <p>
	 * One TID (assigned by caller) is used for all retrials.
	 * </p>
	 * <p>
	 * Note this method throws an exception whenever the IDoc could not be sent
	 * </p>
	 * 
	 * @param d the SAP destination
	 * @param doc the IDoc document
	 * @param tid The sap transaction number assigned to this Idoc
	 * @return true whenever the IDoc was correctly sent
	 * @throws Exception 
	 */
	private boolean sendDocument(JCoDestination d, IDocDocument doc, String tid) throws Exception
		{
		
		logger.debug("Got a new (explicitly created by JCO client) JCO Transaction ID (" + tid + ")");
		
		boolean success = false;
		
		boolean stop = false;

		int nSendRetrials = 0;
		
		int howManyIdocSendAttempts = sett.getHowManyIdocSendAttempts();		
		
		do
			{

			try
				{
				
				// The limit is tested before each try. With a limit of 0 or less nothing is sent,
				// the loop ends and the method throws.
				if(nSendRetrials >= howManyIdocSendAttempts)
					{

					stop = true;

					logger.error("Since I failed trying to send IDOC having TID = " + tid + " for " + howManyIdocSendAttempts + " time(s), I gave up and threw it away");

					continue;

					} 

				logger.info("Sending IDoc (trial #" + (nSendRetrials+1) + " of " + howManyIdocSendAttempts +")...");

				// Send IDoc

				sendIdoc(d, doc, tid);

				// Confirm TID

				logger.debug("Idoc was sent. Gonna confirm TID = " + tid);

				// The TID is confirmed only after the send call returns. Every retry reuses the
				// same TID.
				d.confirmTID(tid);

				logger.info("IDoc was SENT and TID was CONFIRMED!. Tid was: " + tid);

				success = true;

				}
			catch(Throwable t)
				{
				
				// The counter grows only on failure. With 3 attempts, the fourth pass gives up
				// after three sends and at least 6000 ms of pauses.
				nSendRetrials++;
				
				logger.error("ERROR while trying to send an IDOC to SAP",t);
				
				// Give the sap server some time to recover, whenever is down				
				DaemonSapTask.sleepForAwhile(MAX_DELAY);

				}
			

			
			}
		while(!success && !stop);
		
		
		if(!success)
			{
			
			logger.error("UNABLE TO SEND IDOC having TID = " + tid );

			throw new Exception();
			
			}
		
		logger.debug("IDOC (TID = " + tid + ") was correctly SENT" );
		
		return success;
	
		}
	
	
	/**
	 *  Helper method, does the actual send.
	 *  
	 * @param d
	 * @param doc
	 * @param tid
	 * @throws Exception when the IDoc could not be sent, so that the TID is not confirmed
	 */
	private void sendIdoc(JCoDestination d, IDocDocument doc, String tid) throws Exception
		{
		
		try
			{
			
			final char enableValidationCheck = '0';
			
			JCoIDoc.send(doc, enableValidationCheck, d, tid);

			}
		catch (Throwable t)
			{
			
			logger.error("While trying to send IDOC", t);
			
			throw t;

			}
		
	
		}

	
	
	
	
	}

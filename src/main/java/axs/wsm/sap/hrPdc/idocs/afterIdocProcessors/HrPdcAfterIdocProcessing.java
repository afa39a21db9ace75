/*
 * Runs after an IDoc has been handled and returns the same IDoc unchanged. For every message type
 * except HRCC1REQUPTEVEN, it first asks the SapDao to record, over the given connection, that the
 * structure of that message type was downloaded. The logger is inherited; it is either passed to
 * the constructor or looked up on first use.
 */
package axs.wsm.sap.hrPdc.idocs.afterIdocProcessors;

import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.AfterIdocProcessingHandler;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocDocument;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class HrPdcAfterIdocProcessing extends AfterIdocProcessingHandler implements Serializable
{
    
	private static final long serialVersionUID = 1L;

	public HrPdcAfterIdocProcessing ()  { }
    
    public HrPdcAfterIdocProcessing (Logger log)  
    {
        this.logger = log;
    }
    
    
    /**
     * The type check upper-cases first, so HRCC1REQUPTEVEN in any case is skipped. A null message
     * type would throw NullPointerException here.
     */
    public IDocDocument processAfterIdoc (IDocDocument idoc, Connection con, SapDao dao) throws Exception
    {
        if (this.logger == null)
        {
            setLogger();
        }
        
        logger.debug("After IDOC processing for idoc named >" + idoc.getMessageType() + "<");
        if(!idoc.getMessageType().toUpperCase().equals("HRCC1REQUPTEVEN")) {
            logger.info("Gonna process after Idoc (# " + idoc.getIDocNumber() + ", MSG TYPE: " + idoc.getMessageType() + ")");         
            this.notifySapStructureDownloaded(idoc.getMessageType().toUpperCase(), con, dao);   
        }

        logger.info("Processing after Idoc handling was successful");
        return idoc;
    }
    
    
    private void setLogger()
    {
        logger = Logger.getLogger("sap.task.afteridochandler");
    }
    
   
    /**
     * The DAO receives the type in lower case, so HRCC1DNCOSTC becomes hrcc1dncostc. An
     * SQLException is logged and rethrown, so the caller still sees the failure. Other exceptions
     * pass through without being logged here.
     */
    private void notifySapStructureDownloaded(String messageType, Connection con, SapDao dao) throws Exception
    {
        messageType = messageType.toLowerCase();
        
        try
        {
            dao.notifyAboutDownloadedIdoc(con, messageType);
            this.logger.debug("committed -> SAP structure " + messageType + " was just downloaded!");
            
        }
        catch(SQLException ex)
        {
            this.logger.error("while trying to notify that a Sap Structure was Downloaded," + ex.getMessage());
                  
            throw ex;
        }
    }
}

/*
 * Maps an incoming message type string to a new Idoc object for that type, or returns null when
 * the type is missing or not recognised. Nine download types become E1bpcc1dn beans and two
 * request types become upload request objects, and each object is built with the SapParam passed
 * in. The factory keeps no per-call state, so one instance can serve every call.
 * HrPdcRequestHandlerFactory creates that one instance and hands it to each request handler it
 * builds.
 */
package axs.wsm.sap.hrPdc.idocs;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dnattab;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dnbalan;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dncostc;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dnextwt;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dninord;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dnobjid;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dnperso;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dntevgr;
import axs.wsm.sap.hrPdc.idocs.downloads.E1bpcc1dnwbsel;
import axs.wsm.sap.hrPdc.idocs.uploadRequests.E1bpdnrqevt;
import axs.wsm.sap.hrPdc.idocs.uploadRequests.E1bpdnrqext;
import axs.wsm.sap.sapInterface.idocs.Idoc;
import axs.wsm.sap.sapInterface.idocs.IdocFactory;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class HrPdcIdocFactory implements IdocFactory, Serializable
{
    private static final long serialVersionUID = 1L;
	/**
	 * The logger is static, so it is not part of the serialized form of the factory.
	 */
	private static final Logger logger = Logger.getLogger("sap.task.idochandler");

	/**
	 * Builds a new instance on every call, so no Idoc is shared between messages. Matching ignores
	 * case, so "hrcc1dnperso" and "HRCC1DNPERSO" both yield an E1bpcc1dnperso. The first branch
	 * that matches wins. Each literal here must stay equal to the MSG_TYPE constant of the class
	 * it builds.
	 */
	public Idoc getIdoc(String msgType, SapParam param)
	{
		Idoc idoc = null;
		// A null type skips all logging and returns null directly.
		if (msgType != null)
		    {
		        logger.debug(" ");
		        logger.debug(" ");
		        logger.debug("-------------------------------------------------------");
		        logger.debug("HrPdcIdocFactory - Got a msg type to handle: " + msgType);

		        if(msgType.equalsIgnoreCase("HRCC1DNPERSO"))
		        {
		            logger.debug("MINI MASTER DATA");
		            idoc = new E1bpcc1dnperso(param);
		        }
		        
		        else if(msgType.equalsIgnoreCase("HRCC1DNBALAN"))
		        {
		            logger.debug("BALANCES");
		            idoc = new E1bpcc1dnbalan(param);
		        }

		        else if(msgType.equalsIgnoreCase("HRCC1DNTEVGR"))
		        {
		            logger.debug("TIME EVENT TYPE GROUP");
		            idoc = new E1bpcc1dntevgr(param);
		        }
		        
		        else if(msgType.equalsIgnoreCase("HRCC1DNATTAB"))
		        {
		            logger.debug("ATTENDANCE ABSENCE REASON");
		            idoc = new E1bpcc1dnattab(param);
		        }
		        
		        else if(msgType.equalsIgnoreCase("HRCC1DNOBJID"))
		        {
		            logger.debug("OBJECTS");
		            idoc = new E1bpcc1dnobjid(param);
		        }
		        
		        else if(msgType.equalsIgnoreCase("HRCC1DNCOSTC"))
		        {
		            logger.debug("COST CENTERS");
		            idoc = new E1bpcc1dncostc(param);
		        }
		        
		        else if(msgType.equalsIgnoreCase("HRCC1DNINORD"))
		        {
		            logger.debug("INTERNAL ORDERS");
		            idoc = new E1bpcc1dninord(param);
		        }
		        
		        else if(msgType.equalsIgnoreCase("HRCC1DNWBSEL"))
		        {
		            logger.debug("PROJECTS");
		            idoc = new E1bpcc1dnwbsel(param);
		        }
		        
		        else if(msgType.equalsIgnoreCase("HRCC1DNEXTWT"))
		        {
		            logger.debug("PERMITTED EMPLOYEE EXPENDITURES");
		            idoc = new E1bpcc1dnextwt(param);
		        }
		        
		        else if (msgType.equalsIgnoreCase("HRCC1REQUPTEVEN"))
		        {
		            logger.debug("TRANSACTIONS REQUEST");
		            idoc = new E1bpdnrqevt(param);
		        }
		        
		        else if (msgType.equalsIgnoreCase("HRCC1REQUPEXTWT"))
		        {
		            logger.debug("EXPENDITURES REQUEST");
		            idoc = new E1bpdnrqext(param);
		        }
		        
		        // When no branch matched, idoc is still null here, so this logs "- null" and the
		        // method returns null; callers must handle that.
		        logger.debug("A new Msg (" + msgType + ") was created! - " + idoc);
		        logger.debug("-------------------------------------------------------");
		        logger.debug(" ");
		    }
		return idoc;
	}
}

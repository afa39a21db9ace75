/*
 * Writes an audit log entry for an IDoc document, tagged with its message type.
 */
package axs.wsm.sap;

import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.descriptor.LogEvent;
import axs.wsm.sap.sapInterface.util.AxsConsts;

import com.sap.conn.idoc.IDocDocument;

import org.apache.log4j.Logger;

public class SapTaskLogEvent implements AxsConsts 
{
    private final static Logger logger = Logger.getLogger("sap.task.idoclistener");
    
    public static void auditLog(IDocDocument iDocDoc, String message, byte type) {
        try {
            // Any exception, including one from a null document, is logged and swallowed, so
            // callers never see it.
            baseAuditLog(iDocDoc, message, type);
        } catch (Exception ex) {
            logger.error("fail in auditLog(..)", ex);
        }

    }

    private static void baseAuditLog(IDocDocument iDocDoc, String message, byte type) {
        LogEvent logE = LogEvent.createLogEvent(type);
        String messageType = iDocDoc.getMessageType();
        // For type "X" and message "ok" the description is "[message type: X][ok]"; a null message
        // leaves only the first bracket.
        message = "[message type: "+messageType+"]" + (message != null ? "["+message+"]" : "");
        logE.setDescription(message);
        logE.setObject(messageType);
        DaoAbstractFactory.getFactory().audit().write(logE, null, null);
    }

}

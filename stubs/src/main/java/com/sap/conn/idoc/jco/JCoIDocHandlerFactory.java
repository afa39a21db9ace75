// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc.jco;

/**
 * Gives an IDoc server the handler of each IDoc call.
 */
public interface JCoIDocHandlerFactory {

    JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx);
}

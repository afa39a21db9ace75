// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.server.JCoServerContext;

/**
 * Handles the IDocs of one transaction; a RuntimeException means the IDocs were not taken.
 */
public interface JCoIDocHandler {

    void handleRequest(JCoServerContext serverCtx, IDocDocumentList documentList);
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc.jco;

import com.sap.conn.jco.server.JCoServer;

/**
 * A server that also takes IDocs sent by SAP over tRFC.
 */
public interface JCoIDocServer extends JCoServer {

    void setIDocHandlerFactory(JCoIDocHandlerFactory factory);
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * Told about errors (java.lang.Error) in a server.
 */
public interface JCoServerErrorListener {

    /**
     * @param serverCtx null when no call was going on
     */
    void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverCtx, Error error);
}

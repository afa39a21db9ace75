// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * Told about exceptions of a server, e.g. a lost or refused gateway connection.
 */
public interface JCoServerExceptionListener {

    /**
     * @param serverCtx null when no call was going on
     */
    void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverCtx,
            Exception error);
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * Told about every state change of a server.
 */
public interface JCoServerStateChangedListener {

    void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}

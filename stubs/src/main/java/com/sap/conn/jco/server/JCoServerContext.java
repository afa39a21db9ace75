// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * The call being handled by a server.
 */
public interface JCoServerContext extends JCoServerContextInfo {
}

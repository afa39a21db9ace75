// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * What listeners are told about the call a problem occurred in.
 */
public interface JCoServerContextInfo {
}

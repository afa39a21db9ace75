// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

/**
 * A function SAP calls on a server; its toString() is the function name.
 */
public interface JCoFunction {
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

/**
 * Handles a function SAP calls; an AbapException refuses the call.
 */
public interface JCoServerFunctionHandler {

    void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException;
}

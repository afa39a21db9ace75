// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * Gives a server the handler of each function call.
 */
public interface JCoServerFunctionHandlerFactory {

    JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName);

    void sessionClosed(JCoServerContext serverCtx, String message, boolean error);
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * A server registered at the SAP gateway under a program id, serving SAP's calls.
 */
public interface JCoServer {

    /**
     * Reads the server's properties again, then registers at the gateway and serves calls on a
     * background thread until stop(). Registration is retried every 2 seconds while started.
     * @throws IllegalStateException when the server's properties are missing
     */
    void start();

    /**
     * Unregisters from the gateway; does not wait for a call being handled.
     */
    void stop();

    JCoServerState getState();

    String getProgramID();

    void addServerExceptionListener(JCoServerExceptionListener listener);

    void addServerErrorListener(JCoServerErrorListener listener);

    void addServerStateChangedListener(JCoServerStateChangedListener listener);

    void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory);

    void setTIDHandler(JCoServerTIDHandler handler);
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

/**
 * A failed connector operation: unknown destination or server, SAP system not reachable, or a
 * request SAP refused.
 */
public class JCoException extends Exception {

    private static final long serialVersionUID = 1L;

    public JCoException(String message) {
        super(message);
    }

    public JCoException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

/**
 * Thrown by a server function handler to refuse a call; the message goes back to SAP.
 */
public class AbapException extends Exception {

    private static final long serialVersionUID = 1L;

    public AbapException(String message) {
        super(message);
    }
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

/**
 * A failed IDoc operation, e.g. an unknown IDoc type or segment type.
 */
public class IDocException extends Exception {

    private static final long serialVersionUID = 1L;

    public IDocException(String message) {
        super(message);
    }

    public IDocException(String message, Throwable cause) {
        super(message, cause);
    }
}

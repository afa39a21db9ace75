// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

/**
 * The segment has no field of that name.
 */
public class IDocFieldNotFoundException extends IDocException {

    private static final long serialVersionUID = 1L;

    public IDocFieldNotFoundException(String message) {
        super(message);
    }
}

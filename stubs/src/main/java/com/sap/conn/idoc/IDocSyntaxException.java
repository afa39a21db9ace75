// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

/**
 * An IDoc that does not match its IDoc type: a segment the type does not have, or a value longer
 * than its field.
 */
public class IDocSyntaxException extends IDocException {

    private static final long serialVersionUID = 1L;

    public IDocSyntaxException(String message) {
        super(message);
    }
}

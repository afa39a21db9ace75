// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoException;

/**
 * Gives the server of a name; the same object as JCoIDoc.getServer(name).
 */
public final class JCoServerFactory {

    private JCoServerFactory() {
    }

    /**
     * @throws JCoException when no server data provider is registered or it does not know the name
     */
    public static JCoServer getServer(String name) throws JCoException {
        return JCoIDoc.getServer(name);
    }
}

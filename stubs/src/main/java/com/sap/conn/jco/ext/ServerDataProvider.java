// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the properties of a server by name.
 */
public interface ServerDataProvider {

    /** Program id the server registers at the gateway. */
    String JCO_PROGID = "jco.server.progid";
    /** Gateway host. */
    String JCO_GWHOST = "jco.server.gwhost";
    /** Gateway service: a port number, or sapgwNN meaning port 33NN. */
    String JCO_GWSERV = "jco.server.gwserv";
    String JCO_CONNECTION_COUNT = "jco.server.connection_count";
    String JCO_REP_DEST = "jco.server.repository_destination";

    /**
     * @return the properties of the server, or null when the name is unknown
     */
    Properties getServerProperties(String serverName);

    void setServerDataEventListener(ServerDataEventListener eventListener);

    boolean supportsEvents();
}

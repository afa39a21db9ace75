// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

/**
 * A destination: the SAP system stand-in at the destination's host, port 3300 + system number.
 * Every call is one short TCP request.
 */
public final class JCoDestination {

    private final String name;
    private final String host;
    private final int port;
    private final JCoAttributes attributes;

    JCoDestination(String name, String host, int port, JCoAttributes attributes) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.attributes = attributes;
    }

    String host() {
        return host;
    }

    int port() {
        return port;
    }

    /**
     * @return true while the destination data provider still knows this destination's name
     */
    public boolean isValid() {
        DestinationDataProvider provider = Environment.destinationDataProvider();
        return provider != null && provider.getDestinationProperties(name) != null;
    }

    /**
     * One round trip to the SAP system.
     * @throws JCoException when it cannot be reached or does not answer
     */
    public void ping() throws JCoException {
        StandInProtocol.call(this, new StandInProtocol.Message(StandInProtocol.PING, null, null, null));
    }

    /**
     * @return a new transaction id (24 characters) made by the SAP system
     */
    public String createTID() throws JCoException {
        return StandInProtocol.call(this,
                new StandInProtocol.Message(StandInProtocol.CREATE_TID, null, null, null)).tid;
    }

    /**
     * Tells the SAP system that the transaction is over.
     */
    public void confirmTID(String tid) throws JCoException {
        StandInProtocol.call(this, new StandInProtocol.Message(StandInProtocol.CONFIRM_TID, tid, null, null));
    }

    public JCoRepository getRepository() throws JCoException {
        return new JCoRepository(name);
    }

    public JCoAttributes getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "JCoDestination " + name + " (" + host + ":" + port + ")";
    }
}

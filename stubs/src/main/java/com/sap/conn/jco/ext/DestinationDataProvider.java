// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the logon properties of a destination by name.
 */
public interface DestinationDataProvider {

    /** Host of the SAP system (its gateway listens at 3300 + system number). */
    String JCO_ASHOST = "jco.client.ashost";
    /** System number, two digits. */
    String JCO_SYSNR = "jco.client.sysnr";
    String JCO_CLIENT = "jco.client.client";
    String JCO_USER = "jco.client.user";
    String JCO_PASSWD = "jco.client.passwd";
    String JCO_LANG = "jco.client.lang";

    /**
     * @return the properties of the destination, or null when the name is unknown
     */
    Properties getDestinationProperties(String destinationName);

    void setDestinationDataEventListener(DestinationDataEventListener eventListener);

    boolean supportsEvents();
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/**
 * Builds destinations from the registered destination data provider.
 */
public final class JCoDestinationManager {

    private JCoDestinationManager() {
    }

    /**
     * @throws JCoException when no provider is registered, the provider does not know the name, or
     *         the host or system number is missing or wrong
     */
    public static JCoDestination getDestination(String name) throws JCoException {
        DestinationDataProvider provider = Environment.destinationDataProvider();
        if (provider == null) {
            throw new JCoException("no destination data provider is registered");
        }
        Properties properties = provider.getDestinationProperties(name);
        if (properties == null) {
            throw new JCoException("destination " + name + " is unknown");
        }
        String host = properties.getProperty(DestinationDataProvider.JCO_ASHOST, "").trim();
        String systemNumber = properties.getProperty(DestinationDataProvider.JCO_SYSNR, "").trim();
        if (host.isEmpty()) {
            throw new JCoException("destination " + name + " has no " + DestinationDataProvider.JCO_ASHOST);
        }
        int port;
        try {
            port = StandInProtocol.portOfSystemNumber(systemNumber);
        } catch (IllegalArgumentException e) {
            throw new JCoException("destination " + name + ": " + e.getMessage());
        }
        return new JCoDestination(name, host, port, new JCoAttributes(host, systemNumber,
                properties.getProperty(DestinationDataProvider.JCO_CLIENT),
                properties.getProperty(DestinationDataProvider.JCO_USER),
                properties.getProperty(DestinationDataProvider.JCO_LANG)));
    }
}

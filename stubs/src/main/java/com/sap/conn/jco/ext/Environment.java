// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.ext;

/**
 * Holds the one destination data provider and the one server data provider of the process.
 */
public final class Environment {

    private static DestinationDataProvider destinationDataProvider;
    private static ServerDataProvider serverDataProvider;

    private Environment() {
    }

    /**
     * @throws IllegalStateException when a destination data provider is registered already
     */
    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) {
            throw new IllegalStateException("a destination data provider is registered already");
        }
        destinationDataProvider = provider;
    }

    /**
     * @throws IllegalStateException when a server data provider is registered already
     */
    public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
        if (serverDataProvider != null) {
            throw new IllegalStateException("a server data provider is registered already");
        }
        serverDataProvider = provider;
    }

    /**
     * Internal to the stand-in.
     * @return the registered destination data provider, or null
     */
    public static synchronized DestinationDataProvider destinationDataProvider() {
        return destinationDataProvider;
    }

    /**
     * Internal to the stand-in.
     * @return the registered server data provider, or null
     */
    public static synchronized ServerDataProvider serverDataProvider() {
        return serverDataProvider;
    }
}

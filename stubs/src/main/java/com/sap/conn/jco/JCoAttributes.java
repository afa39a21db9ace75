// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

/**
 * Connection attributes of a destination, shown by toString() (never the password).
 */
public final class JCoAttributes {

    private final String host;
    private final String systemNumber;
    private final String client;
    private final String user;
    private final String language;

    JCoAttributes(String host, String systemNumber, String client, String user, String language) {
        this.host = host;
        this.systemNumber = systemNumber;
        this.client = client;
        this.user = user;
        this.language = language;
    }

    @Override
    public String toString() {
        return "host=" + host + ", sysnr=" + systemNumber + ", client=" + client + ", user=" + user
                + ", language=" + language;
    }
}

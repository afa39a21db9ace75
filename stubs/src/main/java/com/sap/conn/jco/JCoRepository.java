// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

/**
 * Function metadata repository of a destination; the project only fetches it.
 */
public final class JCoRepository {

    private final String destinationName;

    JCoRepository(String destinationName) {
        this.destinationName = destinationName;
    }

    @Override
    public String toString() {
        return "JCoRepository of destination " + destinationName;
    }
}

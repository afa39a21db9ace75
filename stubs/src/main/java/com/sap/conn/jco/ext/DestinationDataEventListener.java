// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.ext;

/**
 * Listener a destination data provider may be given; the stand-in never calls it.
 */
public interface DestinationDataEventListener {
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * Life cycle of a server: STOPPED, STARTED by start(), ALIVE while registered at the gateway,
 * STOPPING and STOPPED again after stop(); DEAD when its serving thread ended unexpectedly.
 */
public enum JCoServerState {
    STOPPED,
    STARTED,
    ALIVE,
    STOPPING,
    DEAD
}

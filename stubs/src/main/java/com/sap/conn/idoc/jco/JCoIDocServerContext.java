// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc.jco;

import com.sap.conn.jco.server.JCoServerContext;

/**
 * The IDoc call being handled by an IDoc server.
 */
public interface JCoIDocServerContext extends JCoServerContext {
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

/**
 * Data type of an IDoc field; all fields of this project's IDocs are character fields.
 */
public enum IDocDatatype {
    STRING
}

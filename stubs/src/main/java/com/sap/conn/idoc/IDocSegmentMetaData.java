// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.io.Serializable;

/**
 * Metadata of a segment type; its record metadata is named after the segment type.
 */
public final class IDocSegmentMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDocRecordMetaData record;

    IDocSegmentMetaData(IDocRecordMetaData record) {
        this.record = record;
    }

    public IDocRecordMetaData getRecordMetaData() {
        return record;
    }

    String type() {
        return record.getName();
    }
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * IDoc metadata: the IDoc types with their default message type and segment types, and the
 * segment types with their fields. Read from the classpath resource idoc-metadata.txt.
 */
public final class IDocRepository implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, String> messageTypes;
    private final LinkedHashMap<String, List<String>> segmentTypes;
    private final LinkedHashMap<String, IDocSegmentMetaData> segments;

    IDocRepository(LinkedHashMap<String, String> messageTypes, LinkedHashMap<String, List<String>> segmentTypes,
            LinkedHashMap<String, IDocSegmentMetaData> segments) {
        this.messageTypes = messageTypes;
        this.segmentTypes = segmentTypes;
        this.segments = segments;
    }

    /** @return the IDoc type's default message type, or null for an unknown IDoc type */
    String messageTypeOf(String idocType) {
        return messageTypes.get(idocType);
    }

    /** @return the segment types an IDoc type has under its root */
    List<String> segmentTypesOf(String idocType) {
        return segmentTypes.get(idocType);
    }

    /** @return the segment type's metadata, or null for an unknown segment type */
    IDocSegmentMetaData segmentMetaData(String segmentType) {
        return segments.get(segmentType);
    }

    @Override
    public String toString() {
        return "IDocRepository of IDoc types " + messageTypes.keySet();
    }
}

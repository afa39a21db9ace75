// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Name and character fields (with their lengths) of a segment type, or of an IDoc type's root
 * (which has no fields).
 */
public final class IDocRecordMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final LinkedHashMap<String, Integer> lengths;

    IDocRecordMetaData(String name, LinkedHashMap<String, Integer> lengths) {
        this.name = name;
        this.lengths = lengths;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the field's length in characters
     */
    public int getInternalLength(String field) throws IDocFieldNotFoundException {
        return length(field);
    }

    public IDocDatatype getDatatype(String field) throws IDocFieldNotFoundException {
        length(field);
        return IDocDatatype.STRING;
    }

    int length(String field) throws IDocFieldNotFoundException {
        Integer length = lengths.get(field);
        if (length == null) {
            throw new IDocFieldNotFoundException("segment " + name + " has no field " + field);
        }
        return length;
    }

    /** Field names in their metadata order. */
    Set<String> fieldNames() {
        return Collections.unmodifiableSet(lengths.keySet());
    }

    Map<String, Integer> lengths() {
        return lengths;
    }
}

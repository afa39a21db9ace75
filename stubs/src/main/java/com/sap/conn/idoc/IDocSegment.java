// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A segment of an IDoc: field values and child segments. Values are stored as given, even when
 * longer than the field; IDocDocument.checkSyntax() reports those.
 */
public final class IDocSegment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDocDocument document;
    private final IDocSegment parent;
    private final IDocSegmentMetaData metaData;
    private final HashMap<String, String> values = new HashMap<>();
    private final ArrayList<IDocSegment> children = new ArrayList<>();

    IDocSegment(IDocDocument document, IDocSegment parent, IDocSegmentMetaData metaData) {
        this.document = document;
        this.parent = parent;
        this.metaData = metaData;
    }

    public IDocSegmentMetaData getSegmentMetaData() {
        return metaData;
    }

    /**
     * @return the child segments of that segment type, in their order (none: an empty array)
     */
    public IDocSegment[] getChildren(String segmentType) {
        List<IDocSegment> found = new ArrayList<>();
        for (IDocSegment child : children) {
            if (child.type().equals(segmentType)) {
                found.add(child);
            }
        }
        return found.toArray(new IDocSegment[0]);
    }

    /**
     * @return the first child segment of that segment type, or null
     */
    public IDocSegment getFirstChild(String segmentType) {
        for (IDocSegment child : children) {
            if (child.type().equals(segmentType)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Appends a new child segment.
     * @throws IDocException for a segment type the repository does not know
     */
    public IDocSegment addChild(String segmentType) throws IDocException {
        IDocSegment child = newSegment(this, segmentType);
        children.add(child);
        return child;
    }

    /**
     * Adds a new segment to this segment's parent, right after this segment.
     * @throws IDocException for the root segment, or a segment type the repository does not know
     */
    public IDocSegment addSibling(String segmentType) throws IDocException {
        if (parent == null) {
            throw new IDocException("the root segment of " + document + " has no siblings");
        }
        IDocSegment sibling = newSegment(parent, segmentType);
        parent.children.add(parent.children.indexOf(this) + 1, sibling);
        return sibling;
    }

    /**
     * Removes this segment, with its children, from its parent.
     * @throws IDocException for the root segment
     */
    public void remove() throws IDocException {
        if (parent == null) {
            throw new IDocException("the root segment of " + document + " cannot be removed");
        }
        parent.children.remove(this);
    }

    /**
     * @return the field's value, "" when not set
     */
    public String getString(String field) throws IDocFieldNotFoundException {
        metaData.getRecordMetaData().length(field);
        String value = values.get(field);
        return value == null ? "" : value;
    }

    /**
     * Sets the field's value as given (null clears it).
     */
    public void setValue(String field, String value) throws IDocFieldNotFoundException {
        metaData.getRecordMetaData().length(field);
        if (value == null) {
            values.remove(field);
        } else {
            values.put(field, value);
        }
    }

    String type() {
        return metaData.type();
    }

    List<IDocSegment> children() {
        return children;
    }

    /** @return the value set for the field, or null */
    String value(String field) {
        return values.get(field);
    }

    private IDocSegment newSegment(IDocSegment newParent, String segmentType) throws IDocException {
        IDocSegmentMetaData segmentMetaData = document.repository().segmentMetaData(segmentType);
        if (segmentMetaData == null) {
            throw new IDocException("unknown segment type " + segmentType);
        }
        return new IDocSegment(document, newParent, segmentMetaData);
    }

    @Override
    public String toString() {
        return "segment " + type() + " " + values;
    }
}

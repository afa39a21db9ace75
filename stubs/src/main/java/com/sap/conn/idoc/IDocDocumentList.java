// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The IDocs of one transaction; serializable with everything in it.
 */
public final class IDocDocumentList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<IDocDocument> documents = new ArrayList<>();

    public int size() {
        return documents.size();
    }

    public IDocDocumentIterator iterator() {
        return new IDocDocumentIterator(documents);
    }

    public void add(IDocDocument document) {
        documents.add(document);
    }

    public void clear() {
        documents.clear();
    }

    @Override
    public String toString() {
        return "IDocDocumentList " + documents;
    }
}

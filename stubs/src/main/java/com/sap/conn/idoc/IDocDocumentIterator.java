// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the documents of an IDocDocumentList.
 */
public final class IDocDocumentIterator {

    private final List<IDocDocument> documents;
    private int next;

    IDocDocumentIterator(List<IDocDocument> documents) {
        this.documents = documents;
    }

    public boolean hasNext() {
        return next < documents.size();
    }

    /**
     * @throws NoSuchElementException when there is no next document
     */
    public IDocDocument next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return documents.get(next++);
    }
}

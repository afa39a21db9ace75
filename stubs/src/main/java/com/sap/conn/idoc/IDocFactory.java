// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

/**
 * Makes new IDocs.
 */
public final class IDocFactory {

    /**
     * @return a new IDoc of the IDoc type, with the type's default message type and an empty root
     * @throws IDocException when the repository does not know the IDoc type
     */
    public IDocDocument createIDocDocument(IDocRepository repository, String idocType) throws IDocException {
        String messageType = repository.messageTypeOf(idocType);
        if (messageType == null) {
            throw new IDocException("unknown IDoc type " + idocType);
        }
        return new IDocDocument(repository, idocType, messageType);
    }
}

// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An IDoc: IDoc type, message type, IDoc number (given by SAP), the control fields the project
 * sets, and the root segment. Made by IDocFactory.
 */
public final class IDocDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDocRepository repository;
    private final String idocType;
    private final IDocSegment root;
    private String messageType;
    private String idocNumber = "";
    String senderPort;
    String senderPartnerType;
    String senderPartnerNumber;
    String recipientPartnerType;
    String recipientPartnerNumber;

    IDocDocument(IDocRepository repository, String idocType, String messageType) {
        this.repository = repository;
        this.idocType = idocType;
        this.messageType = messageType;
        this.root = new IDocSegment(this, null,
                new IDocSegmentMetaData(new IDocRecordMetaData(idocType, new LinkedHashMap<>())));
    }

    IDocRepository repository() {
        return repository;
    }

    public String getIDocType() {
        return idocType;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * @return the number SAP gave the IDoc, "" when it has none yet
     */
    public String getIDocNumber() {
        return idocNumber;
    }

    void setIDocNumber(String idocNumber) {
        this.idocNumber = idocNumber;
    }

    public void setRecipientPartnerType(String value) {
        recipientPartnerType = value;
    }

    public void setRecipientPartnerNumber(String value) {
        recipientPartnerNumber = value;
    }

    public void setSenderPort(String value) {
        senderPort = value;
    }

    public void setSenderPartnerType(String value) {
        senderPartnerType = value;
    }

    public void setSenderPartnerNumber(String value) {
        senderPartnerNumber = value;
    }

    public IDocSegment getRootSegment() {
        return root;
    }

    /**
     * @return the root's record metadata, named after the IDoc type
     */
    public IDocRecordMetaData getRecordMetaData() {
        return root.getSegmentMetaData().getRecordMetaData();
    }

    /**
     * @throws IDocSyntaxException on the first segment the IDoc type does not have (the project's
     *         IDoc types have their segments right under the root) or value longer than its field
     */
    public void checkSyntax() throws IDocSyntaxException {
        List<String> allowed = repository.segmentTypesOf(idocType);
        for (IDocSegment segment : root.children()) {
            if (!allowed.contains(segment.type())) {
                throw new IDocSyntaxException("IDoc type " + idocType + " has no segment " + segment.type());
            }
            if (!segment.children().isEmpty()) {
                throw new IDocSyntaxException("segment " + segment.type() + " of IDoc type " + idocType
                        + " has no child segment " + segment.children().get(0).type());
            }
            IDocRecordMetaData record = segment.getSegmentMetaData().getRecordMetaData();
            for (String field : record.fieldNames()) {
                String value = segment.value(field);
                if (value != null && value.length() > record.lengths().get(field)) {
                    throw new IDocSyntaxException("value '" + value + "' of field " + field + " of segment "
                            + segment.type() + " is longer than " + record.lengths().get(field));
                }
            }
        }
    }

    @Override
    public String toString() {
        return "IDoc " + idocType + " " + messageType + (idocNumber.isEmpty() ? "" : " #" + idocNumber) + " ("
                + root.children().size() + " segments)";
    }
}

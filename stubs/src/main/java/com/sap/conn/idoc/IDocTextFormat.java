// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal to the stand-in, not part of the connector's API: reads the IDoc metadata file
 * (classpath resource idoc-metadata.txt) and the plain text form of IDocs the SAP system stand-in
 * reads from its inbox and writes to its outbox. The text form, one block per IDoc:
 * <pre>
 * IDOC &lt;IDoc type&gt; [&lt;message type&gt; [&lt;IDoc number&gt;]]
 * CONTROL SNDPOR=.. SNDPRT=.. SNDPRN=.. RCVPRT=.. RCVPRN=..   (optional, any of the five)
 * SEGMENT &lt;segment type&gt;                                  (a child of the root segment)
 * &lt;FIELD&gt;=&lt;value&gt;
 * </pre>
 * Blank lines, lines starting with # and TID= lines are skipped.
 */
public final class IDocTextFormat {

    public static final String METADATA_RESOURCE = "idoc-metadata.txt";

    private static final IDocFactory FACTORY = new IDocFactory();
    private static final AtomicLong NEXT_NUMBER = new AtomicLong(System.currentTimeMillis());
    private static IDocRepository metaData;

    private IDocTextFormat() {
    }

    /**
     * @return the IDoc metadata of idoc-metadata.txt (read once)
     * @throws IDocException when the file is missing or wrong
     */
    public static synchronized IDocRepository metaData() throws IDocException {
        if (metaData == null) {
            InputStream in = IDocTextFormat.class.getResourceAsStream("/" + METADATA_RESOURCE);
            if (in == null) {
                throw new IDocException(METADATA_RESOURCE + " is not on the classpath");
            }
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                throw new IDocException("cannot read " + METADATA_RESOURCE, e);
            }
            metaData = readMetaData(lines);
        }
        return metaData;
    }

    private static IDocRepository readMetaData(List<String> lines) throws IDocException {
        LinkedHashMap<String, String> messageTypes = new LinkedHashMap<>();
        LinkedHashMap<String, List<String>> segmentTypes = new LinkedHashMap<>();
        LinkedHashMap<String, IDocSegmentMetaData> segments = new LinkedHashMap<>();
        String idocType = null;
        LinkedHashMap<String, Integer> fields = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] tokens = line.split("\\s+");
            String where = METADATA_RESOURCE + " line " + (i + 1) + ": ";
            if (tokens[0].equals("IDOC") && tokens.length == 3) {
                idocType = tokens[1];
                messageTypes.put(idocType, tokens[2]);
                segmentTypes.put(idocType, new ArrayList<>());
                fields = null;
            } else if (tokens[0].equals("SEGMENT") && tokens.length == 2 && idocType != null) {
                if (segments.containsKey(tokens[1])) {
                    throw new IDocException(where + "segment type " + tokens[1] + " is defined twice");
                }
                fields = new LinkedHashMap<>();
                segments.put(tokens[1], new IDocSegmentMetaData(new IDocRecordMetaData(tokens[1], fields)));
                segmentTypes.get(idocType).add(tokens[1]);
            } else if (tokens.length == 2 && fields != null && tokens[1].matches("\\d+")) {
                fields.put(tokens[0], Integer.valueOf(tokens[1]));
            } else {
                throw new IDocException(where + "not understood: " + line);
            }
        }
        return new IDocRepository(messageTypes, segmentTypes, segments);
    }

    /**
     * Builds the IDocs of a text; IDocs without a number get a new one.
     * @throws IDocException naming the line, for anything the metadata does not have or a text
     *         without IDocs (value lengths are left to checkSyntax, as SAP sends what it has)
     */
    public static IDocDocumentList read(List<String> lines, IDocRepository repository) throws IDocException {
        IDocDocumentList list = new IDocDocumentList();
        List<IDocDocument> documents = new ArrayList<>();
        IDocDocument document = null;
        IDocSegment segment = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("TID=")) {
                continue;
            }
            String[] tokens = line.split("\\s+");
            String where = "line " + (i + 1) + ": ";
            try {
                if (tokens[0].equals("IDOC") && tokens.length >= 2 && tokens.length <= 4) {
                    document = FACTORY.createIDocDocument(repository, tokens[1]);
                    if (tokens.length > 2) {
                        document.setMessageType(tokens[2]);
                    }
                    if (tokens.length > 3) {
                        document.setIDocNumber(tokens[3]);
                    }
                    number(document);
                    list.add(document);
                    documents.add(document);
                    segment = null;
                } else if (tokens[0].equals("CONTROL") && document != null) {
                    for (int t = 1; t < tokens.length; t++) {
                        setControl(document, tokens[t]);
                    }
                } else if (tokens[0].equals("SEGMENT") && tokens.length == 2 && document != null) {
                    segment = document.getRootSegment().addChild(tokens[1]);
                } else if (line.indexOf('=') > 0 && segment != null) {
                    int equals = line.indexOf('=');
                    segment.setValue(line.substring(0, equals).strip(), line.substring(equals + 1));
                } else {
                    throw new IDocException("not understood: " + line);
                }
            } catch (IDocException e) {
                throw new IDocException(where + e.getMessage(), e);
            }
        }
        if (documents.isEmpty()) {
            throw new IDocException("no IDOC line");
        }
        return list;
    }

    private static void setControl(IDocDocument document, String token) throws IDocException {
        int equals = token.indexOf('=');
        String key = equals < 0 ? token : token.substring(0, equals);
        String value = equals < 0 ? null : token.substring(equals + 1);
        switch (key) {
            case "SNDPOR": document.senderPort = value; break;
            case "SNDPRT": document.senderPartnerType = value; break;
            case "SNDPRN": document.senderPartnerNumber = value; break;
            case "RCVPRT": document.recipientPartnerType = value; break;
            case "RCVPRN": document.recipientPartnerNumber = value; break;
            default: throw new IDocException("unknown control field " + token);
        }
    }

    /**
     * Gives the IDoc a new 16-digit IDoc number unless it has one.
     */
    public static void number(IDocDocument document) {
        if (document.getIDocNumber() == null || document.getIDocNumber().isEmpty()) {
            document.setIDocNumber(String.format("%016d", NEXT_NUMBER.getAndIncrement()));
        }
    }

    /**
     * @return the text form of the IDocs (fields in metadata order, unset fields left out)
     */
    public static String write(IDocDocumentList list) {
        StringBuilder text = new StringBuilder();
        for (IDocDocumentIterator it = list.iterator(); it.hasNext();) {
            IDocDocument document = it.next();
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append("IDOC ").append(document.getIDocType()).append(' ').append(document.getMessageType());
            if (!document.getIDocNumber().isEmpty()) {
                text.append(' ').append(document.getIDocNumber());
            }
            text.append('\n');
            StringBuilder control = new StringBuilder();
            appendControl(control, "SNDPOR", document.senderPort);
            appendControl(control, "SNDPRT", document.senderPartnerType);
            appendControl(control, "SNDPRN", document.senderPartnerNumber);
            appendControl(control, "RCVPRT", document.recipientPartnerType);
            appendControl(control, "RCVPRN", document.recipientPartnerNumber);
            if (control.length() > 0) {
                text.append("CONTROL").append(control).append('\n');
            }
            appendChildren(text, document.getRootSegment());
        }
        return text.toString();
    }

    private static void appendControl(StringBuilder control, String key, String value) {
        if (value != null) {
            control.append(' ').append(key).append('=').append(value);
        }
    }

    private static void appendChildren(StringBuilder text, IDocSegment parent) {
        for (IDocSegment segment : parent.children()) {
            text.append("SEGMENT ").append(segment.type()).append('\n');
            for (String field : segment.getSegmentMetaData().getRecordMetaData().fieldNames()) {
                String value = segment.value(field);
                if (value != null) {
                    text.append(field).append('=').append(value).append('\n');
                }
            }
            appendChildren(text, segment);
        }
    }
}

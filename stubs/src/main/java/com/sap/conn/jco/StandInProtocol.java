// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Internal to the stand-in, not part of the connector's API: the wire protocol between the
 * connector and the SAP system stand-in (sapsystem.SapSystemStandIn). Both sides exchange
 * serialized {@link Message}s over TCP, each request answered by one reply.
 * <ul>
 * <li>A destination opens one connection per request: PING, CREATE_TID, SEND_IDOCS (tid, IDoc
 * list), CONFIRM_TID (tid); the reply is OK (CREATE_TID: with the tid) or FAILED (text).</li>
 * <li>A server keeps one connection: it sends REGISTER (text = program id) and gets OK; then SAP
 * sends IDOC_CALL (tid, IDoc list), CONFIRM_TID (tid) and FUNCTION_CALL (text = function name),
 * answered by OK, ALREADY_HANDLED (checkTID said no), REFUSED (text: the AbapException's message)
 * or FAILED (text).
 * Closing the connection unregisters the program id.</li>
 * </ul>
 */
public final class StandInProtocol {

    public static final String PING = "PING";
    public static final String CREATE_TID = "CREATE_TID";
    public static final String SEND_IDOCS = "SEND_IDOCS";
    public static final String CONFIRM_TID = "CONFIRM_TID";
    public static final String REGISTER = "REGISTER";
    public static final String IDOC_CALL = "IDOC_CALL";
    public static final String FUNCTION_CALL = "FUNCTION_CALL";

    public static final String OK = "OK";
    public static final String FAILED = "FAILED";
    public static final String ALREADY_HANDLED = "ALREADY_HANDLED";
    public static final String REFUSED = "REFUSED";

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    /** Read timeout of a destination's request. */
    private static final int REQUEST_TIMEOUT_MILLIS = 60000;
    private static final ObjectInputFilter ONLY_OWN_CLASSES =
            ObjectInputFilter.Config.createFilter("com.sap.conn.**;java.**;!*");

    private StandInProtocol() {
    }

    /**
     * One request or reply.
     */
    public static final class Message implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String kind;
        public final String tid;
        public final String text;
        public final Serializable data;

        public Message(String kind, String tid, String text, Serializable data) {
            this.kind = kind;
            this.tid = tid;
            this.text = text;
            this.data = data;
        }

        @Override
        public String toString() {
            return kind + (tid != null ? " TID=" + tid : "") + (text != null ? " " + text : "");
        }
    }

    /**
     * One TCP connection carrying messages.
     */
    public static final class Link implements Closeable {

        private final Socket socket;
        private final ObjectOutputStream out;
        private final ObjectInputStream in;

        public Link(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.flush();
            in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            in.setObjectInputFilter(ONLY_OWN_CLASSES);
        }

        public synchronized void send(Message message) throws IOException {
            out.writeObject(message);
            out.reset();
            out.flush();
        }

        public Message receive() throws IOException {
            try {
                return (Message) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException("not a message of the stand-in protocol", e);
            }
        }

        /**
         * @param millis 0 waits for ever
         */
        public void setReadTimeout(int millis) throws IOException {
            socket.setSoTimeout(millis);
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /**
     * Opens a connection with no read timeout.
     */
    public static Link connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            return new Link(socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * One request of a destination on its own connection.
     * @return the OK reply
     * @throws JCoException when SAP cannot be reached or the reply is not OK
     */
    public static Message call(JCoDestination destination, Message request) throws JCoException {
        Message reply;
        try (Link link = connect(destination.host(), destination.port())) {
            link.setReadTimeout(REQUEST_TIMEOUT_MILLIS);
            link.send(request);
            reply = link.receive();
        } catch (IOException e) {
            throw new JCoException(request.kind + " to " + destination + " failed: " + e, e);
        }
        if (!OK.equals(reply.kind)) {
            throw new JCoException(request.kind + " refused by SAP: " + reply);
        }
        return reply;
    }

    /**
     * @param systemNumber two digits, e.g. "00"
     * @return 3300 + system number
     */
    public static int portOfSystemNumber(String systemNumber) {
        if (systemNumber == null || !systemNumber.trim().matches("\\d{1,2}")) {
            throw new IllegalArgumentException("system number '" + systemNumber + "' is not 00 to 99");
        }
        return 3300 + Integer.parseInt(systemNumber.trim());
    }

    /**
     * @param service a port number, or sapgwNN meaning 33NN
     */
    public static int portOfGatewayService(String service) {
        String s = service == null ? "" : service.trim();
        if (s.toLowerCase().startsWith("sapgw")) {
            return portOfSystemNumber(s.substring(5));
        }
        if (s.matches("\\d{1,5}") && Integer.parseInt(s) > 0 && Integer.parseInt(s) < 65536) {
            return Integer.parseInt(s);
        }
        throw new IllegalArgumentException("gateway service '" + service + "' is neither a port nor sapgwNN");
    }
}

// SAP system stand-in program of this project (works with the project's SAP Java Connector stand-in).
package sapsystem;

import com.sap.conn.jco.StandInProtocol.Link;
import com.sap.conn.jco.StandInProtocol.Message;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A program registered at the stand-in's gateway: its connection, over which the stand-in calls
 * it. One call at a time; the replies are read by {@link #readReplies()} on the connection's own
 * thread, which ends when the program goes.
 */
final class ProgramRegistration {

    /** Put in the reply queue when the connection is gone. */
    private static final Message GONE = new Message("GONE", null, null, null);

    final String programId;
    private final Link link;
    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();

    ProgramRegistration(String programId, Link link) {
        this.programId = programId;
        this.link = link;
    }

    /**
     * Reads the program's replies until its connection closes.
     */
    void readReplies() {
        try {
            while (true) {
                replies.add(link.receive());
            }
        } catch (IOException e) {
            // the program closed its connection (unregistered) or it broke
        } finally {
            link.close();
            replies.add(GONE);
        }
    }

    /**
     * @return the program's reply
     * @throws IOException when the program's connection is gone before it replies
     */
    synchronized Message call(Message request) throws IOException {
        if (replies.peek() == GONE) {
            throw new IOException("program id " + programId + " is gone");
        }
        link.send(request);
        Message reply;
        try {
            reply = replies.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while waiting for program id " + programId);
        }
        if (reply == GONE) {
            replies.add(GONE);
            throw new IOException("connection to program id " + programId + " lost during the call");
        }
        return reply;
    }
}

// SAP system stand-in program of this project (works with the project's SAP Java Connector stand-in).
package sapsystem;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocTextFormat;
import com.sap.conn.jco.StandInProtocol;
import com.sap.conn.jco.StandInProtocol.Link;
import com.sap.conn.jco.StandInProtocol.Message;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A plain SAP system for the connector: one TCP port (3300 + system number) where IDoc servers
 * register their program id and destinations send their requests (ping, new TID, IDocs, confirm).
 * <p>
 * Every second it looks into its inbox folder: each file there (IDocs in the text form of
 * IDocTextFormat, or one line FUNCTION &lt;NAME&gt;) becomes one call to the first registered
 * program. An IDoc file is a tRFC call under the TID of its TID=&lt;tid&gt; line; a file without one
 * gets a new TID line first, so the same TID is used again when the file is sent again. The file
 * then moves to inbox/done (OK, or already handled) or inbox/failed (refused or failed), and an
 * OK transaction is confirmed to the program. A connection lost during the call leaves the file in
 * the inbox, to be sent again.
 * <p>
 * Every IDoc the program sends is written to outbox/&lt;TID&gt;.idoc in the same text form (a TID
 * sent again is not written twice), and its confirmation to outbox/&lt;TID&gt;.confirmed.
 */
public final class SapSystemStandIn {

    private static final long POLL_MILLIS = 1000;
    private static final int REQUEST_TIMEOUT_MILLIS = 60000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final int port;
    private final Path inbox;
    private final Path done;
    private final Path failed;
    private final Path outbox;
    private final IDocRepository repository;
    private final List<ProgramRegistration> programs = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private SapSystemStandIn(int port, Path inbox, Path outbox) throws IOException, IDocException {
        this.port = port;
        this.inbox = inbox;
        this.done = inbox.resolve("done");
        this.failed = inbox.resolve("failed");
        this.outbox = outbox;
        this.repository = IDocTextFormat.metaData();
        Files.createDirectories(done);
        Files.createDirectories(failed);
        Files.createDirectories(outbox);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !args[0].matches("\\d{1,5}")) {
            System.err.println("usage: java sapsystem.SapSystemStandIn <port (3300 + system number)> <inbox dir>"
                    + " <outbox dir>");
            System.exit(2);
        }
        new SapSystemStandIn(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2])).run();
    }

    private void run() throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            print("SAP system stand-in listening on port " + port + ", inbox " + inbox.toAbsolutePath()
                    + ", outbox " + outbox.toAbsolutePath());
            Thread poller = new Thread(this::pollInbox, "inbox");
            poller.setDaemon(true);
            poller.start();
            while (true) {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket),
                        "connection " + socket.getRemoteSocketAddress());
                connection.setDaemon(true);
                connection.start();
            }
        }
    }

    /**
     * One connection: a program registering (kept until it closes), or one destination request.
     */
    private void serve(Socket socket) {
        Link link = null;
        try {
            link = new Link(socket);
            link.setReadTimeout(REQUEST_TIMEOUT_MILLIS);
            Message request = link.receive();
            if (StandInProtocol.REGISTER.equals(request.kind)) {
                link.setReadTimeout(0);
                ProgramRegistration program = new ProgramRegistration(request.text, link);
                link.send(new Message(StandInProtocol.OK, null, null, null));
                programs.add(program);
                print("registered program id " + program.programId);
                program.readReplies();
                programs.remove(program);
                print("program id " + program.programId + " gone");
            } else {
                Message reply;
                try {
                    reply = answer(request);
                } catch (IOException | RuntimeException e) {
                    print(request.kind + " failed: " + e);
                    reply = new Message(StandInProtocol.FAILED, request.tid, e.toString(), null);
                }
                link.send(reply);
                link.close();
            }
        } catch (IOException | RuntimeException e) {
            print("connection from " + socket.getRemoteSocketAddress() + " failed: " + e);
            if (link != null) {
                link.close();
            }
        }
    }

    private Message answer(Message request) throws IOException {
        switch (request.kind) {
            case StandInProtocol.PING:
                return new Message(StandInProtocol.OK, null, null, null);
            case StandInProtocol.CREATE_TID:
                String tid = newTid();
                print("new TID " + tid);
                return new Message(StandInProtocol.OK, tid, null, null);
            case StandInProtocol.SEND_IDOCS:
                return receive(request.tid, request.data);
            case StandInProtocol.CONFIRM_TID:
                return confirmed(request.tid);
            default:
                return new Message(StandInProtocol.FAILED, request.tid, "unknown request " + request.kind, null);
        }
    }

    /**
     * IDocs the program sends: written to the outbox once per TID.
     */
    private Message receive(String tid, Object data) throws IOException {
        if (tid == null || !tid.matches("[A-Za-z0-9]+") || !(data instanceof IDocDocumentList)) {
            print("refused IDocs with TID " + tid + ": no TID or no IDocs");
            return new Message(StandInProtocol.FAILED, tid, "no TID or no IDocs", null);
        }
        IDocDocumentList documents = (IDocDocumentList) data;
        String text;
        synchronized (this) {
            Path file = outbox.resolve(tid + ".idoc");
            if (Files.exists(file)) {
                print("TID " + tid + " received again: already in " + file + ", ignored");
                return new Message(StandInProtocol.OK, tid, null, null);
            }
            for (IDocDocumentIterator it = documents.iterator(); it.hasNext();) {
                IDocTextFormat.number(it.next());
            }
            text = "TID=" + tid + "\n" + IDocTextFormat.write(documents);
            Files.createDirectories(outbox);
            Path temporary = outbox.resolve("." + tid + ".tmp");
            Files.write(temporary, text.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
        }
        print("received " + documents.size() + " IDoc(s) in TID " + tid + ", written to "
                + outbox.resolve(tid + ".idoc") + ":\n" + text);
        return new Message(StandInProtocol.OK, tid, null, null);
    }

    private synchronized Message confirmed(String tid) throws IOException {
        if (tid == null || !tid.matches("[A-Za-z0-9]+")) {
            return new Message(StandInProtocol.FAILED, tid, "no TID", null);
        }
        if (Files.exists(outbox.resolve(tid + ".idoc"))) {
            Files.write(outbox.resolve(tid + ".confirmed"),
                    ("confirmed " + LocalDateTime.now() + "\n").getBytes(StandardCharsets.UTF_8));
            print("TID " + tid + " confirmed by the program");
        } else {
            print("TID " + tid + " confirmed by the program (no IDocs were received in it)");
        }
        return new Message(StandInProtocol.OK, tid, null, null);
    }

    private void pollInbox() {
        boolean waitingShown = false;
        while (true) {
            try {
                List<Path> files;
                try (Stream<Path> entries = Files.list(inbox)) {
                    files = entries.filter(Files::isRegularFile)
                            .filter(f -> !f.getFileName().toString().startsWith("."))
                            .sorted().collect(Collectors.toList());
                }
                for (Path file : files) {
                    if (programs.isEmpty()) {
                        if (!waitingShown) {
                            print("inbox has files; waiting for a program to register");
                            waitingShown = true;
                        }
                        break;
                    }
                    waitingShown = false;
                    // Every file goes to the first program still registered, whatever program id
                    // it registered with, unlike an SAP system, where an RFC destination names the
                    // program id it calls.
                    send(file, programs.get(0));
                }
            } catch (IOException | RuntimeException e) {
                print("inbox: " + e);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends one inbox file to the program and moves it by outcome.
     */
    private void send(Path file, ProgramRegistration program) throws IOException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            refuse(file, "cannot read it: " + e);
            return;
        }
        String tid = null;
        String function = null;
        for (String line : lines) {
            String l = line.strip();
            if (l.startsWith("TID=")) {
                tid = l.substring(4).strip();
            } else if (l.startsWith("FUNCTION ") || l.equals("FUNCTION")) {
                function = l.substring(8).strip();
            }
        }
        if (function != null) {
            callFunction(file, lines, function, program);
            return;
        }
        IDocDocumentList documents;
        try {
            documents = IDocTextFormat.read(lines, repository);
        } catch (IDocException e) {
            refuse(file, e.getMessage());
            return;
        }
        if (tid == null || !tid.matches("[A-Za-z0-9]+")) {
            if (tid != null) {
                refuse(file, "TID '" + tid + "' is not letters and digits");
                return;
            }
            tid = newTid();
            lines.add(0, "TID=" + tid);
            Files.write(file, lines, StandardCharsets.UTF_8);
        }
        print("sending " + file.getFileName() + " (" + documents.size() + " IDoc(s)) in TID " + tid
                + " to program id " + program.programId);
        Message reply;
        try {
            reply = program.call(new Message(StandInProtocol.IDOC_CALL, tid, null, documents));
        } catch (IOException e) {
            print("TID " + tid + ": " + e.getMessage() + "; " + file.getFileName() + " stays in the inbox");
            return;
        }
        switch (reply.kind) {
            case StandInProtocol.OK:
                print("TID " + tid + ": OK, " + file.getFileName() + " moved to " + done);
                move(file, done);
                try {
                    program.call(new Message(StandInProtocol.CONFIRM_TID, tid, null, null));
                    print("TID " + tid + ": confirmed to program id " + program.programId);
                } catch (IOException e) {
                    print("TID " + tid + ": confirm not delivered: " + e.getMessage());
                }
                break;
            case StandInProtocol.ALREADY_HANDLED:
                print("TID " + tid + ": already handled by the program (checkTID false), " + file.getFileName()
                        + " moved to " + done);
                move(file, done);
                break;
            default:
                print("TID " + tid + ": failed: " + reply.text + ", " + file.getFileName() + " moved to "
                        + failed);
                move(file, failed);
        }
    }

    private void callFunction(Path file, List<String> lines, String function, ProgramRegistration program)
            throws IOException {
        for (String line : lines) {
            String l = line.strip();
            if (!l.isEmpty() && !l.startsWith("#") && !l.startsWith("FUNCTION")) {
                refuse(file, "a FUNCTION file has no other lines: " + l);
                return;
            }
        }
        if (function.isEmpty()) {
            refuse(file, "FUNCTION without a name");
            return;
        }
        print("calling function " + function + " (" + file.getFileName() + ") at program id "
                + program.programId);
        Message reply;
        try {
            reply = program.call(new Message(StandInProtocol.FUNCTION_CALL, null, function, null));
        } catch (IOException e) {
            print("function " + function + ": " + e.getMessage() + "; " + file.getFileName()
                    + " stays in the inbox");
            return;
        }
        if (StandInProtocol.OK.equals(reply.kind)) {
            print("function " + function + ": answered OK, " + file.getFileName() + " moved to " + done);
            move(file, done);
        } else if (StandInProtocol.REFUSED.equals(reply.kind)) {
            print("function " + function + ": refused by the program (AbapException '" + reply.text + "'), "
                    + file.getFileName() + " moved to " + failed);
            move(file, failed);
        } else {
            print("function " + function + ": failed: " + reply.text + ", " + file.getFileName() + " moved to "
                    + failed);
            move(file, failed);
        }
    }

    private void refuse(Path file, String why) throws IOException {
        print("refused " + file.getFileName() + ": " + why + "; moved to " + failed);
        move(file, failed);
    }

    private static void move(Path file, Path folder) throws IOException {
        Files.move(file, folder.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return 24 random upper-case hexadecimal digits
     */
    private String newTid() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder tid = new StringBuilder();
        for (byte b : bytes) {
            tid.append(String.format("%02X", b));
        }
        return tid.toString();
    }

    private static synchronized void print(String message) {
        System.out.println(TIME.format(LocalTime.now()) + " " + message);
        System.out.flush();
    }
}

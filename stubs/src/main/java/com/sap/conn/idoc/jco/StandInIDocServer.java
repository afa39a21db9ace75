// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.StandInProtocol;
import com.sap.conn.jco.StandInProtocol.Link;
import com.sap.conn.jco.StandInProtocol.Message;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The one server implementation (JCoServerFactory and JCoIDoc give the same object per name). A
 * started server keeps one connection to the gateway, registered under its program id, and
 * serves SAP's calls one after the other on its own thread (see StandInProtocol).
 */
final class StandInIDocServer implements JCoIDocServer {

    private static final long RETRY_MILLIS = 2000;

    private final String name;
    private final Set<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArraySet<>();
    private final Set<JCoServerErrorListener> errorListeners = new CopyOnWriteArraySet<>();
    private final Set<JCoServerStateChangedListener> stateListeners = new CopyOnWriteArraySet<>();
    private volatile JCoServerFunctionHandlerFactory callHandlerFactory;
    private volatile JCoServerTIDHandler tidHandler;
    private volatile JCoIDocHandlerFactory idocHandlerFactory;

    // guarded by this
    private JCoServerState state = JCoServerState.STOPPED;
    private String programId;
    private String gatewayHost;
    private String gatewayService;
    /** Counts the starts and stops: a serving thread of an older run stops at once. */
    private long run;
    private Link link;
    private int connections;

    StandInIDocServer(String name, Properties properties) {
        this.name = name;
        this.programId = properties.getProperty(ServerDataProvider.JCO_PROGID);
    }

    @Override
    public void start() {
        Properties properties;
        try {
            properties = JCoIDoc.serverProperties(name);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start server " + name + ": " + e.getMessage(), e);
        }
        JCoServerState old;
        long thisRun;
        synchronized (this) {
            if (state == JCoServerState.STARTED || state == JCoServerState.ALIVE) {
                return;
            }
            programId = properties.getProperty(ServerDataProvider.JCO_PROGID);
            gatewayHost = properties.getProperty(ServerDataProvider.JCO_GWHOST);
            gatewayService = properties.getProperty(ServerDataProvider.JCO_GWSERV);
            old = state;
            state = JCoServerState.STARTED;
            thisRun = ++run;
        }
        fireStateChange(old, JCoServerState.STARTED);
        // Each run gets one daemon thread, and that thread serves every call of SAP one after the
        // other; the real JCo server instead opens as many gateway connections as its configured
        // connection count and serves calls on them in parallel.
        Thread thread = new Thread(() -> serve(thisRun), "JCoServer " + name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        JCoServerState old;
        Link toClose;
        synchronized (this) {
            if (state == JCoServerState.STOPPED || state == JCoServerState.STOPPING) {
                return;
            }
            old = state;
            state = JCoServerState.STOPPING;
            run++;
            toClose = link;
            link = null;
        }
        fireStateChange(old, JCoServerState.STOPPING);
        if (toClose != null) {
            toClose.close();
        }
        synchronized (this) {
            state = JCoServerState.STOPPED;
        }
        fireStateChange(JCoServerState.STOPPING, JCoServerState.STOPPED);
    }

    @Override
    public synchronized JCoServerState getState() {
        return state;
    }

    @Override
    public synchronized String getProgramID() {
        return programId;
    }

    @Override
    public void addServerExceptionListener(JCoServerExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    @Override
    public void addServerErrorListener(JCoServerErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory) {
        callHandlerFactory = factory;
    }

    @Override
    public void setTIDHandler(JCoServerTIDHandler handler) {
        tidHandler = handler;
    }

    @Override
    public void setIDocHandlerFactory(JCoIDocHandlerFactory factory) {
        idocHandlerFactory = factory;
    }

    /**
     * Registers and serves until the run ends, registering again every 2 seconds after a lost or
     * refused connection.
     */
    private void serve(long thisRun) {
        String progId;
        String host;
        String service;
        synchronized (this) {
            progId = programId;
            host = gatewayHost;
            service = gatewayService;
        }
        while (isRun(thisRun)) {
            String connectionId;
            synchronized (this) {
                connectionId = String.valueOf(++connections);
            }
            Link current = null;
            try {
                current = StandInProtocol.connect(host, StandInProtocol.portOfGatewayService(service));
                if (!setLink(thisRun, current)) {
                    current.close();
                    return;
                }
                current.send(new Message(StandInProtocol.REGISTER, null, progId, null));
                Message reply = current.receive();
                if (!StandInProtocol.OK.equals(reply.kind)) {
                    throw new IOException("gateway " + host + ":" + service + " refused program id " + progId
                            + ": " + reply.text);
                }
                changeState(thisRun, JCoServerState.STARTED, JCoServerState.ALIVE);
                while (true) {
                    Message request = current.receive();
                    current.send(handle(request, progId, connectionId));
                }
            } catch (Exception e) {
                if (current != null) {
                    current.close();
                }
                if (!isRun(thisRun)) {
                    return;
                }
                changeState(thisRun, JCoServerState.ALIVE, JCoServerState.STARTED);
                for (JCoServerExceptionListener listener : exceptionListeners) {
                    try {
                        listener.serverExceptionOccurred(this, connectionId, null, e);
                    } catch (RuntimeException listenerFailure) {
                        listenerFailure.printStackTrace();
                    }
                }
            } catch (Error e) {
                if (current != null) {
                    current.close();
                }
                fireError(connectionId, null, e);
                changeState(thisRun, null, JCoServerState.DEAD);
                return;
            }
            try {
                Thread.sleep(RETRY_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Message handle(Message request, String progId, String connectionId) {
        Context ctx = new Context(progId, connectionId, request.tid);
        try {
            switch (request.kind) {
                case StandInProtocol.IDOC_CALL:
                    return handleIDocs(ctx, request.tid, (IDocDocumentList) request.data);
                case StandInProtocol.CONFIRM_TID:
                    JCoServerTIDHandler tids = tidHandler;
                    if (tids != null) {
                        tids.confirmTID(ctx, request.tid);
                    }
                    return new Message(StandInProtocol.OK, request.tid, null, null);
                case StandInProtocol.FUNCTION_CALL:
                    return handleFunction(ctx, request.text);
                default:
                    return new Message(StandInProtocol.FAILED, request.tid, "unknown request " + request.kind,
                            null);
            }
        } catch (RuntimeException e) {
            return new Message(StandInProtocol.FAILED, request.tid, e.toString(), null);
        } catch (Error e) {
            fireError(connectionId, ctx, e);
            return new Message(StandInProtocol.FAILED, request.tid, e.toString(), null);
        }
    }

    /**
     * checkTID; when true the IDoc handler, then commit, or rollback when the handler throws.
     */
    private Message handleIDocs(Context ctx, String tid, IDocDocumentList documents) {
        JCoServerTIDHandler tids = tidHandler;
        if (tids != null && !tids.checkTID(ctx, tid)) {
            return new Message(StandInProtocol.ALREADY_HANDLED, tid, null, null);
        }
        try {
            JCoIDocHandlerFactory factory = idocHandlerFactory;
            if (factory == null) {
                throw new IllegalStateException("server " + name + " has no IDoc handler factory");
            }
            factory.getIDocHandler(ctx).handleRequest(ctx, documents);
        } catch (RuntimeException e) {
            if (tids != null) {
                tids.rollback(ctx, tid);
            }
            return new Message(StandInProtocol.FAILED, tid, e.toString(), null);
        }
        if (tids != null) {
            tids.commit(ctx, tid);
        }
        return new Message(StandInProtocol.OK, tid, null, null);
    }

    private Message handleFunction(Context ctx, String functionName) {
        JCoServerFunctionHandlerFactory factory = callHandlerFactory;
        JCoServerFunctionHandler handler = factory == null ? null : factory.getCallHandler(ctx, functionName);
        if (handler == null) {
            return new Message(StandInProtocol.FAILED, null, "no handler for function " + functionName, null);
        }
        try {
            // The handler gets a function object that carries nothing but its name, through
            // toString(); the real JCo hands over a JCoFunction built from repository metadata,
            // with its import, export and table parameter lists filled from the call.
            handler.handleRequest(ctx, new JCoFunction() {
                @Override
                public String toString() {
                    return functionName;
                }
            });
        } catch (AbapException e) {
            return new Message(StandInProtocol.REFUSED, null, e.getMessage(), null);
        }
        return new Message(StandInProtocol.OK, null, null, null);
    }

    private synchronized boolean isRun(long thisRun) {
        return run == thisRun;
    }

    private synchronized boolean setLink(long thisRun, Link newLink) {
        if (run != thisRun) {
            return false;
        }
        link = newLink;
        return true;
    }

    /**
     * Changes the state of a current run, from the given state only (null: from any).
     */
    private void changeState(long thisRun, JCoServerState from, JCoServerState to) {
        JCoServerState old;
        synchronized (this) {
            if (run != thisRun || (from != null && state != from) || state == to) {
                return;
            }
            old = state;
            state = to;
        }
        fireStateChange(old, to);
    }

    private void fireStateChange(JCoServerState old, JCoServerState now) {
        for (JCoServerStateChangedListener listener : stateListeners) {
            try {
                listener.serverStateChangeOccurred(this, old, now);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void fireError(String connectionId, Context ctx, Error error) {
        for (JCoServerErrorListener listener : errorListeners) {
            try {
                listener.serverErrorOccurred(this, connectionId, ctx, error);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized String toString() {
        return "JCoIDocServer " + name + " (program id " + programId + ", " + state + ")";
    }

    /**
     * The call being handled.
     */
    private static final class Context implements JCoIDocServerContext {

        private final String programId;
        private final String connectionId;
        private final String tid;

        Context(String programId, String connectionId, String tid) {
            this.programId = programId;
            this.connectionId = connectionId;
            this.tid = tid;
        }

        @Override
        public String toString() {
            return "call to program id " + programId + " on connection " + connectionId
                    + (tid != null ? ", TID " + tid : "");
        }
    }
}

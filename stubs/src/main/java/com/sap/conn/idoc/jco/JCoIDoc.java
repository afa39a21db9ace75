// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocTextFormat;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.StandInProtocol;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Entry point of the IDoc side: metadata, factory, sending IDocs, IDoc servers.
 */
public final class JCoIDoc {

    private static final IDocFactory FACTORY = new IDocFactory();
    private static final Map<String, StandInIDocServer> SERVERS = new HashMap<>();

    private JCoIDoc() {
    }

    /**
     * @return the IDoc metadata of idoc-metadata.txt
     */
    public static IDocRepository getIDocRepository(JCoDestination destination) throws IDocException {
        if (destination == null) {
            throw new IDocException("no destination");
        }
        return IDocTextFormat.metaData();
    }

    public static IDocFactory getIDocFactory() {
        return FACTORY;
    }

    /**
     * Sends one IDoc to SAP in the transaction tid (tRFC): SAP takes a TID only once.
     * @param version not used by the stand-in
     */
    public static void send(IDocDocument document, char version, JCoDestination destination, String tid)
            throws JCoException {
        IDocDocumentList list = new IDocDocumentList();
        list.add(document);
        StandInProtocol.call(destination,
                new StandInProtocol.Message(StandInProtocol.SEND_IDOCS, tid, null, list));
    }

    /**
     * @return the server of the name, the same object on every call
     * @throws JCoException when no server data provider is registered or it does not know the name
     */
    public static synchronized JCoIDocServer getServer(String name) throws JCoException {
        StandInIDocServer server = SERVERS.get(name);
        if (server == null) {
            server = new StandInIDocServer(name, serverProperties(name));
            SERVERS.put(name, server);
        }
        return server;
    }

    static Properties serverProperties(String name) throws JCoException {
        ServerDataProvider provider = Environment.serverDataProvider();
        if (provider == null) {
            throw new JCoException("no server data provider is registered");
        }
        Properties properties = provider.getServerProperties(name);
        if (properties == null) {
            throw new JCoException("server " + name + " is unknown");
        }
        return properties;
    }
}

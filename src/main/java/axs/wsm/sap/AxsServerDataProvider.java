/*
 * Holds JCo server properties by server name and supplies them to JCo through a singleton that is
 * registered once with the JCo Environment. Each server entry names a client destination as its
 * repository destination, so SapParam also sets that destination in the destination provider.
 * getServerProperties returns null for unknown names.
 */
package axs.wsm.sap;

import axs.gui.util.SapTaskSettings;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Supplies the JCo server properties of each registered server name.
 */
public class AxsServerDataProvider implements ServerDataProvider {

    /**
     * Assigned only after a successful registration; if JCo rejects it the field stays null and a
     * later call retries.
     */
    private static AxsServerDataProvider INSTANCE;
    private static final Logger logger = Logger.getLogger("sap.task.idoclistener.AxsServerDataProvider");
    private final ConcurrentMap<String,Properties> propertiesByServer = new ConcurrentHashMap<String, Properties>();

    public static synchronized AxsServerDataProvider getInstance()
        throws SapTaskConfigEnvironmentException
    {
        if (INSTANCE == null) {
            AxsServerDataProvider provider = new AxsServerDataProvider();
            try {
                // Only one server data provider may be registered per process; JCo signals an
                // existing one with IllegalStateException, which is rethrown here as the checked
                // configuration exception.
                Environment.registerServerDataProvider(provider);
            } catch (IllegalStateException providerIsBusyAlready) {
                throw new SapTaskConfigEnvironmentException(providerIsBusyAlready);
            }
            INSTANCE = provider;
        }

        return INSTANCE;
    }

    
    private AxsServerDataProvider()
    {
    }

    public void setName(String servName, SapTaskSettings settings, String destName)
    {
        Properties properties = new Properties();
        properties.setProperty(ServerDataProvider.JCO_PROGID, settings.getJcoServerProgid());
        properties.setProperty(ServerDataProvider.JCO_GWHOST, settings.getJcoServerGwhost());
        properties.setProperty(ServerDataProvider.JCO_GWSERV, settings.getJcoServerGwserv());
        properties.setProperty(ServerDataProvider.JCO_CONNECTION_COUNT, settings.getJcoServerConnectionCount());
        // The server looks up its function and IDoc metadata through this client destination.
        properties.setProperty(ServerDataProvider.JCO_REP_DEST, destName);

        // Replaces any entry already stored under the same server name.
        propertiesByServer.put(servName, properties);
        logger.debug("propertiesByServer.put("+servName+")");
    }

    public void removeName(String servName)
    {
        logger.debug("removeName("+servName+")");
        propertiesByServer.remove(servName);
    }

    public Properties getServerProperties(String servName)
    {
        logger.debug("getServerProperties("+servName+")");
        return propertiesByServer.get(servName);
    }

    public void setServerDataEventListener(ServerDataEventListener eventListener)
    {
        //Do nothing.
    }

    public boolean supportsEvents()
    {
        // Without events JCo is not told when entries change or are removed.
        return false;
    }
    
} // class AxsServerDataProvider

/*
 * Holds JCo client connection properties by destination name and supplies them to JCo. Callers get
 * the singleton through getInstance, which registers it with the JCo Environment once. They then
 * add or drop names with setName and removeName, and JCo reads them back through
 * getDestinationProperties. The concurrent map lets task threads change entries while JCo threads
 * read them.
 */
package axs.wsm.sap;

import axs.gui.util.SapTaskSettings;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Supplies the JCo client connection properties of each registered
 * destination name.
 */
public class AxsDestinationDataProvider implements DestinationDataProvider {

    /**
     * Set only after JCo accepts the registration, so a failed attempt leaves it null and the next
     * call retries with a new provider.
     */
    private static AxsDestinationDataProvider INSTANCE;
    private static final Logger logger = Logger.getLogger("sap.task.idoclistener.AxsDestinationDataProvider");
    private final ConcurrentMap<String,Properties> propertiesByDestination = new ConcurrentHashMap<String, Properties>();

    public static synchronized AxsDestinationDataProvider getInstance()
        throws SapTaskConfigEnvironmentException
    {
        if (INSTANCE == null) {
            AxsDestinationDataProvider provider = new AxsDestinationDataProvider();
            try {
                // JCo allows one destination data provider per process and throws
                // IllegalStateException when one is already registered; that case is rethrown as
                // the checked configuration exception.
                Environment.registerDestinationDataProvider(provider);
            } catch (IllegalStateException providerIsBusyAlready) {
                throw new SapTaskConfigEnvironmentException(providerIsBusyAlready);
            }
            INSTANCE = provider;
        }

        return INSTANCE;
    }


    private AxsDestinationDataProvider()
    {
    }

    public void setName(String destName, SapTaskSettings settings)
    {
        Properties properties = new Properties();

        // generic parameters
        properties.setProperty(DestinationDataProvider.JCO_ASHOST, settings.getJcoClientAshost());
        properties.setProperty(DestinationDataProvider.JCO_SYSNR, settings.getJcoClientSysnr());
        properties.setProperty(DestinationDataProvider.JCO_CLIENT, settings.getJcoClientClient());
        properties.setProperty(DestinationDataProvider.JCO_USER, settings.getJcoClientUser());
        properties.setProperty(DestinationDataProvider.JCO_PASSWD, settings.getJcoClientPasswd());
        properties.setProperty(DestinationDataProvider.JCO_LANG, settings.getJcoClientLang());

        // A second call with the same name replaces the earlier properties.
        propertiesByDestination.put(destName, properties);
        logger.debug("propertiesByDestination.put("+destName+")");
    }

    public void removeName(String destName)
    {
        logger.debug("removeName("+destName+")");
        propertiesByDestination.remove(destName);
    }

    public Properties getDestinationProperties(String destName)
    {
        logger.debug("getDestinationProperties("+destName+")");
        // Null for a name that was never set or has been removed.
        return propertiesByDestination.get(destName);
    }

    public void setDestinationDataEventListener(DestinationDataEventListener eventListener)
    {
        //Do nothing.
    }

    public boolean supportsEvents()
    {
        // No event listener is kept, so JCo gets no notice when setName replaces or removeName
        // drops an entry.
        return false;
    }

} // AxsDestinationDataProvider

/*
 * Bundles what one SAP IDoc task needs at run time: the core settings, DAO, TID status and command
 * queue handlers, and a connection pool. The constructor derives the destination and server names
 * from the task's configuration name and registers both with the JCo provider singletons.
 * unconfigureEnvironment removes those same names, which stay fixed for the object's life.
 */
package axs.wsm.sap;

import axs.gui.util.SapTaskSettings;
import axs.util.StringUtils;
import axs.wsm.core.WSM;
import axs.wsm.sap.sapConnInterface.SapIdocConnPoolHandler;
import axs.wsm.sap.sapInterface.transmission.TidCmdQueueHandler;
import axs.wsm.sap.sapInterface.transmission.TidStatusManager;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.AfterIdocProcessingHandler;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.AfterIdocProcessingHandlerI;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.JCoRepository;

import java.util.Properties;

public class SapParam {

    private static final String SERVER_NAME_SUFFIX = "_SERVER";
    private static final String POOL_NAME_SUFFIX = "_AxsPool_IDOC";

    private final SapDao dao;
    private final CoreSapParam core;
    private final SapIdocConnPoolHandler connPool;
    private final TidStatusManager tsm;
    private final TidCmdQueueHandler tcqh;
    private final String destName;
    private final String serverName;
    private final int persoLimit;

    public SapParam(CoreSapParam core, SapDao dao)
        throws SapTaskConfigEnvironmentException
    {
        this.core = core;
        this.dao = dao;
        tsm = new TidStatusManager();
        tcqh = new TidCmdQueueHandler(this.core.getSettings());        
        // Both names come from one base, so the server's repository destination matches the pool's
        // destination. For example, "*HR" gives base "AXS_HR", destination "AXS_HR_AxsPool_IDOC"
        // and server "AXS_HR_SERVER". Every "*" is replaced, not only a leading one.
        String baseName = this.core.getThreadName().replace("*", "AXS_");
        this.destName = baseName + POOL_NAME_SUFFIX;
        this.serverName = baseName + SERVER_NAME_SUFFIX;
        this.connPool = new SapIdocConnPoolHandler(destName);
        // Must run after destName and serverName are assigned because it registers them; a failed
        // provider registration aborts construction with SapTaskConfigEnvironmentException.
        this.configureEnvironment();
        this.persoLimit = WSM.getKeys().getKeyData().getSaps();
    }

    public Properties getProps() {
        return core.getSettings().getContents();
    }

    public SapDao getDao() {
        return dao;
    }

    public SapIdocConnPoolHandler getConnPool() {
        return connPool;
    }

    public SapTaskSettings getSettings() {
        return core.getSettings();
    }

    public TidStatusManager getTsm() {
        return tsm;
    }

    public TidCmdQueueHandler getTcqh() {
        return tcqh;
    }

    public AfterIdocProcessingHandlerI getAfterIdocHandler()
        throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        String clazz = getSettings().getAfterIdocHandlerClassName();
        AfterIdocProcessingHandler result;

        // An empty class name yields null. Otherwise each call creates a new instance through the
        // no-argument constructor, and a class that is not an AfterIdocProcessingHandler fails
        // with ClassCastException.
        if (!StringUtils.isEmptyString(clazz)) {
            result = (AfterIdocProcessingHandler)Class.forName(clazz).newInstance();
        } else {
            result = null;
        }

        return result;
    }

    public void setThreadName(Thread t, String status) {
        // For configuration "HR" and status "idle" the thread is named "[HR - idle]".
        String name = String.format("[%s - %s]", core.getThreadName(), status);
        t.setName(name);
    }

    public void setCurrentThreadName(String status) {
        setThreadName(Thread.currentThread(), status);
    }

    public IDocRepository getIdocRepository()
        throws Exception
    {
        return connPool.getIdocRepository();
    }

    public JCoRepository getJcoRepository()
        throws Exception
    {
        return connPool.getJcoRepository();
    }

    public int getConfigBeanId() {
        return core.getConfigBeanId();
    }

    public String getServerName() {
        return serverName;
    }

    private void configureEnvironment()
        throws SapTaskConfigEnvironmentException
    {
        AxsDestinationDataProvider.getInstance().setName(destName, getSettings());
        AxsServerDataProvider.getInstance().setName(serverName, getSettings(), destName);
    }

    public void unconfigureEnvironment()
        throws SapTaskConfigEnvironmentException
    {
        // getInstance registers a provider if none exists yet, so this can throw the same
        // exception as construction.
        AxsDestinationDataProvider.getInstance().removeName(destName);
        AxsServerDataProvider.getInstance().removeName(serverName);
    }

    public int getPersoLimit() {
        return persoLimit;
    }

}

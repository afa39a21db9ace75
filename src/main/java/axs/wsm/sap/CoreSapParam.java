package axs.wsm.sap;

import axs.gui.util.SapTaskSettings;

/**
 * The fields are final, but the settings object is shared with DaemonSapTask, which reloads it in
 * place when the configuration is updated.
 */
public class CoreSapParam {

    private final SapTaskSettings settings;
    private final String threadName; // configuration name in the task
    private final int configBeanId; 

    public CoreSapParam(SapTaskSettings settings, String threadName, int configBeanId) {
        this.settings = settings;
        this.threadName = threadName;
        this.configBeanId = configBeanId;
    }

    public int getConfigBeanId() {
        return configBeanId;
    }

    public SapTaskSettings getSettings() {
        return settings;
    }

    /**
     * @return the configuration name of the SAP task, used as thread name
     */
    public String getThreadName() {
        return threadName;
    }

}

package axs.wsm.sap;

import axs.gui.util.SapTaskSettings;
import axs.wsm.beans.ConfigurationBean;

/**
 * A SAP task is a thread named after its configuration. It holds the settings loaded from that
 * configuration and runs until shutdown is asked.
 */
public abstract class SapTask extends Thread {

    private final SapTaskSettings settings = new SapTaskSettings();
    private final int configurationId;
    private volatile boolean finished = false;

    protected SapTask(ConfigurationBean configBean)
    {
        super(configBean.getName());
        this.configurationId = configBean.getId();
        settings.load(configBean);
    }

    public SapTaskSettings getSettings() {
        return settings;
    }

    public int getConfigurationId() {
        return configurationId;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * run() ends its loop on its next pass.
     */
    public void shutdown() {
        finished = true;
    }
}

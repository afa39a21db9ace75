/*
 * Factory that wraps each configuration bean in a new DaemonSapTask and reuses no instance.
 */
package axs.wsm.sap;

import axs.wsm.beans.ConfigurationBean;

/**
 * Creates DaemonSapTask instances.
 */
public class DaemonSapTaskFactory implements SapTaskFactory {

	@Override
	public SapTask newTask(ConfigurationBean configBean) {
		return new DaemonSapTask(configBean);
	}

}

package axs.wsm.sap;

import axs.wsm.beans.ConfigurationBean;

/**
 * Builds the SAP task that the host starts for one configuration.
 */
public interface SapTaskFactory {

	SapTask newTask(ConfigurationBean configBean);

}

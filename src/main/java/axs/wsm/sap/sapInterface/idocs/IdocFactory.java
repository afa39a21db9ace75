package axs.wsm.sap.sapInterface.idocs;

import axs.wsm.sap.SapParam;

import java.io.Serializable;

/**
 * Returns the Idoc handler for an IDoc message type, built with the given parameters.
 */
public interface IdocFactory extends Serializable {
	Idoc getIdoc(String msgType, SapParam param);
}

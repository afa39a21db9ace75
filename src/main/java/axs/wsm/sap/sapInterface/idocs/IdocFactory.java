package axs.wsm.sap.sapInterface.idocs;

import axs.wsm.sap.SapParam;

import java.io.Serializable;

/**
 * Returns the Idoc handler for an IDoc type name, built with the given parameters.
 */
public interface IdocFactory extends Serializable {
	Idoc getIdoc(String idocName, SapParam param);
}

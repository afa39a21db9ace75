/*
 * Builds the HR PDC IDoc request handler by passing the factory and parameters to
 * IdocRequestHandler and choosing which after-IDoc processor it will run.
 */
package axs.wsm.sap.hrPdc.idocs.requestHandlers;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.idocs.HrPdcIdocFactory;
import axs.wsm.sap.hrPdc.idocs.afterIdocProcessors.HrPdcAfterIdocProcessing;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.AfterIdocProcessingHandlerI;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.IdocRequestHandler;

import com.sap.conn.jco.JCoFunction;

public class HrPdcIdocRequestHandler extends IdocRequestHandler {

	public HrPdcIdocRequestHandler(HrPdcIdocFactory factory, SapParam param) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		super(factory, param);
		// A handler supplied in the parameters takes precedence; only when none is set is a
		// HrPdcAfterIdocProcessing built around the inherited logger.
		AfterIdocProcessingHandlerI afterIdocHandler = param.getAfterIdocHandler();
		if (afterIdocHandler == null)
			setAfterIdocHandler(new HrPdcAfterIdocProcessing(logger));
		else
			setAfterIdocHandler(afterIdocHandler);
	}

	/**
	 * Direct function calls are not processed here: the method only logs an error and returns
	 * without throwing.
	 */
	public void handleRequest(JCoFunction function) throws Exception {
		logger.error("handleRequest was invoked for function " + function + " but it is unsupported!");
	}

}

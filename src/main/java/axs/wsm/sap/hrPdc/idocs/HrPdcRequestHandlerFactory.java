/*
 * Supplies HR-PDC request handlers that all share one HrPdcIdocFactory, which is created when this
 * factory is constructed and stored in the inherited idocFactory field.
 */
package axs.wsm.sap.hrPdc.idocs;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.idocs.requestHandlers.HrPdcIdocRequestHandler;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.IdocRequestHandler;
import axs.wsm.sap.sapInterface.transmission.idocRequestHandlers.RequestHandlerFactory;

public class HrPdcRequestHandlerFactory extends RequestHandlerFactory
{
	public HrPdcRequestHandlerFactory()
	{
		this.idocFactory = new HrPdcIdocFactory();
	}
	
	public IdocRequestHandler getRequestHandler(SapParam sapParam) throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		// The cast fails with ClassCastException if idocFactory is later replaced by a different
		// IdocFactory.
		return new HrPdcIdocRequestHandler((HrPdcIdocFactory)idocFactory, sapParam);
	}
}

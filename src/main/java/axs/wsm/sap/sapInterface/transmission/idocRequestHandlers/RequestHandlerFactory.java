/*
 * Abstract base for factories that build one IdocRequestHandler per SapParam; subclasses fill the
 * shared idocFactory and afterIdocHandler fields that IdocRequestHandler's constructors take.
 */
package axs.wsm.sap.sapInterface.transmission.idocRequestHandlers;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.IdocFactory;

/**
 * Encapsulates the creation functionality of basic request handler factory
 */
public abstract class RequestHandlerFactory {

	protected IdocFactory idocFactory;
	protected AfterIdocProcessingHandler afterIdocHandler;
	
	public IdocFactory getIdocFactory() {
		return idocFactory;
	}

	/**
	 * The throws clause allows implementations to load and instantiate classes reflectively.
	 */
	public abstract IdocRequestHandler getRequestHandler(SapParam param)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException;

}

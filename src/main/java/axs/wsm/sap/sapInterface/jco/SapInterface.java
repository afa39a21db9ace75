/*
 * Runs a JCo IDoc listening server together with a background thread that checks the TID status
 * manager for consistency. startListener runs its steps in a fixed order: it registers this object
 * as listener on the JCo server named in the parameters, obtains the client pool and both
 * repositories, builds an AxsIdocListener, starts it, and then starts the checker thread. Any
 * exception in that chain calls stopAll and is rethrown. stopAll is called by the JCo exception
 * and error callbacks, by the checker when it finds an inconsistent TID state, and by outside
 * callers. It stops the server and clears the checker flag under the TID status manager lock, then
 * resets the status to STOPPED. Every start step tests enabledToStart, so disabling partway
 * through aborts startup with an exception.
 */
package axs.wsm.sap.sapInterface.jco;

import axs.util.thread.ThreadUtils;
import axs.wsm.sap.DaemonSapTask;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.util.AxsConsts;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Acts as the JCo server's exception, error and state-change listener, so failures reported by the
 * server end up in stopAll.
 */
public class SapInterface implements
		JCoServerExceptionListener,
		JCoServerErrorListener,
		JCoServerStateChangedListener
{

	private static final Logger logger = Logger.getLogger("sap.task.idoclistener");
	/**
	 * Lifecycle state: STOPPED, STARTING or STARTED. Only startListener raises it; stopAll
	 * always resets it to STOPPED.
	 */
	private final AtomicInteger status = new AtomicInteger(AxsConsts.STOPPED);
	/**
	 * Null until step 7 creates it. stopAll does not clear it, so
	 * howManyMillisecondsFromLastRequest and setHandleNewRequests still reach the stopped
	 * instance.
	 */
	private AxsIdocListener server = null;
	/**
	 * Holds the current checker thread. Each running checker compares itself with this field and
	 * ends once a newer thread replaces it; volatile lets the checker see the replacement.
	 */
	private volatile Thread tidStatusChecker = null;
	/**
	 * Loop flag read by the checker thread. Clearing it ends the thread at its next loop test,
	 * after the current one-second sleep.
	 */
	private volatile boolean enabledCheckingTidCoherence = true;
	/**
	 * Once false, every start step throws, so startListener rolls back through stopAll. Only
	 * setEnabledToStart changes it.
	 */
	private boolean enabledToStart = true;
	private final SapParam param;

	/**
	 * Only keeps the parameters and logs step 3; nothing connects to SAP until startListener runs.
	 */
	public SapInterface( SapParam param ){
		this.param = param;

		logger.info("3/9 - got Listening PROPERTIES");
		logger.debug( "\n" + param.getProps() + "\n");
	}

	/**
	 * Starts the IDOC listener in 9 steps; on failure everything is stopped and the exception rethrown.
	 */
	public void startListener() throws Exception{
		try {
			// A launch in progress, or a listener already started, is left as it is: running the
			// steps again would replace its server and checker without stopping them.
			if (isStarting() || isStarted() ){
				logger.warn("already starting or started ...");
				return;
			}
			// Set before the first step, so a second call arriving during the launch sees STARTING
			// and returns.
			status.set(AxsConsts.STARTING);
			param.setCurrentThreadName("SAP INTERFACE - LISTENER LAUNCHER ...");
			logStart();
			logger.info("1/9 - a Listener Launcher class was created");

			// register the error listener
			addServerListeners();
			// get the pooling factory and setup a destination
			setConnectionPool();
			// get JCO and IDOC repositories
			setRepositories();
			// create the JcoIdocServer instance
			createServiceToSap();
			logger.info("7/9 - an JcoIdocServer instance (listener server) was created");
			startJcoIdocServer();
			startTIDcoherenceChecker();
			// STARTED is reached only after the checker thread has been confirmed alive.
			status.set(AxsConsts.STARTED);

		} catch (Exception ex) {
			logger.error("(AxsIdocListener) Application error: " + ex.getMessage());
			// Rolls back whatever steps already ran and sets STOPPED, so a later startListener can
			// try again from the beginning.
			stopAll();
			throw ex;
		}
	}

	public boolean isStopped(){
		return status.get() == AxsConsts.STOPPED;
	}

	public boolean isStarted(){
		return status.get() == AxsConsts.STARTED;
	}

	public boolean isStarting() {
		return status.get() == AxsConsts.STARTING;
	}

	/**
	 * Returns 0 when no server has been created yet.
	 */
	public long howManyMillisecondsFromLastRequest(){
		if ( server != null ){
			return server.howManyMillisecondsFromLastRequest();
		} else {
			return 0;
		}
	}

	/**
	 * Any exception reported by the JCo server stops both server and checker. Nothing here
	 * restarts them; the STOPPED status lets the next startListener call run the steps again.
	 */
	@Override
	public void serverExceptionOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverCtx, Exception error) {
		logger.error( "Server EXCEPTION occurred -> GONNA STOP and RESTART AXS JcoIdoc SERVER after having finished current TID handling..." , error);
		stopAll();
	}

	@Override
	public void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverCtx, Error error) {
		logger.error( "Server ERROR occurred -> GONNA STOP and RESTART AXS JcoIdoc SERVER after having finished current TID handling..." , error);
		stopAll();
	}

	@Override
	public void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState) {
		// Takes the same lock that stopAll and IdocHandler sessions hold, so state changes are
		// logged only between those sections.
		synchronized (param.getTsm()) {
			logger.debug( "<-> Server " + server.getProgramID() + " changed state from [" + oldState + "] to [" + newState + "]");
		}
	}

	/**
	 * Does nothing when no server has been created yet.
	 */
	public void setHandleNewRequests( boolean handleNewRequests ) {
		if ( server != null ){
			server.setHandleNewRequests( handleNewRequests );
		}
	}

	public void stopAll(){
		// Because IdocHandler sessions hold the same lock, a stop waits until a running handling
		// session has finished. The server is stopped before the checker flag is cleared.
		synchronized ( param.getTsm() ) {
			logger.info("Will stop SAP IDOC Listener ...");
			stopListenerServer();
			stopTIDcoherenceChecker();
			status.set(AxsConsts.STOPPED);
		}
	}

	/**
	 * Only stops. The status becomes STOPPED, which lets the next startListener call rebuild and
	 * start everything.
	 */
	public void restartJcoIdocServer() {
		logger.info("listener was forced to restart ...");
		stopAll();
	}

	/**
	 * Disabling takes effect at the next start step that checks the flag. It does not stop a
	 * listener that is already running.
	 */
	public void setEnabledToStart( boolean enabledToStart) {
		this.enabledToStart = enabledToStart;
		if ( !enabledToStart ) {
			logger.warn("AXS SAP Interface was disabled to start!");
		}
	}

	/**
	 * Creates an instance of our IDOC server from the current parameters.
	 */
	private void createServiceToSap() throws Exception {
		if ( ! isEnabledToStart() ) {
			throw new Exception("Cannot start SAP interface");
		}
		// Replaces any earlier instance. startListener returns early while starting or started,
		// and after stopAll the old instance has already been stopped.
		server = new AxsIdocListener( param);
	}

	private void stopListenerServer(){
		// Exceptions are logged, not thrown, so stopAll always goes on to the checker and the
		// status reset.
		try {
			if (server != null){
				// Stops the listener's own operations first, then stops the JCo server. Each call
				// catches its own exceptions, so a failure in one does not skip the other.
				stopListenerOperations();
				closeJcoIdocServer();
			} else {
				logger.warn("no listener to be stopped");
			}
		} catch ( Exception ex ){
			logger.error("While trying to stop Idoc Listener server", ex);
		}
		logger.info("Listener Server was stopped");
	}

	private void stopListenerOperations(){
		if ( server != null){
			try {
				server.stopListener();
			} catch (Exception ex) {
				logger.error("While trying to stop listener (from launcher)", ex);
			}
		}
	}

	private void closeJcoIdocServer(){
		try {
			if ( server != null ) {
				server.stop();
				logger.info( "!!!! AxsIdocListener (" + server +
						") was STOPPED and is now NOT WORKING anymore -----------------------------" );
			} else {
				logger.info("I have not any IdocJco Server to stop!");
			}
		} catch ( Exception ex ){
			logger.error("While trying to stop IDOCJCO server (" + server + ")", ex);
		}

	}

	private void startJcoIdocServer() throws Exception {
		if ( ! isEnabledToStart() ) {
			throw new Exception("Cannot start SAP interface");
		}
		server.start();
		// The server's thread is read only after start, then named for the logs.
		param.setThreadName( server.getThread(), "Idoc Listener Server" );
		logger.info( "8/9 - AxsIdocListener was started and is now listening for incoming function and IDocs requests ...\n" +
				"-----------------------------" );
	}

	private void startTIDcoherenceChecker() throws Exception {
		if ( ! isEnabledToStart() ) {
			throw new Exception("Cannot start SAP interface");
		}
		// Set before the new thread exists, so its first loop test passes. An older checker also
		// sees true, but it ends because it is no longer the stored thread.
		setEnabledCheckingTidCoherence(true);
		try {
			// The thread is stored before it is started, so its first identity test in the loop
			// matches itself.
			setTidStatusChecker( ThreadUtils.newThread( new Runnable(){
				@Override
				public void run() {
					// Checks about once per second, because of the sleep in finally. A checker
					// that a later start has replaced ends, even if the flag is true again.
					while (isEnabledCheckingTidCoherence() && getTidStatusChecker() == Thread.currentThread()){
						try{
							logMemory();
							// On an inconsistent TID state this thread calls stopAll itself, which
							// clears its own flag, and break ends the loop immediately.
							if ( ! param.getTsm().isConsistent() ){
								logger.fatal("xxxxxxxxx A not consistent TID status was found -> will stop and re-start listener\n" +
										"xxxxxxxxx" );
								stopAll();
								break;
							}
						} catch (Throwable t){
							logger.error("While checking coherence of TID status!", t);
						} finally {
							DaemonSapTask.sleepForAwhile( 1000 );
						}
					}
				}

				private void logMemory(){
					Logger.getLogger("sap.task.memory.analyzer").debug(
							new StringBuilder()
									.append("[Total = ").append( Runtime.getRuntime().totalMemory() ).append("] ")
									.append("[Free  = ").append( Runtime.getRuntime().freeMemory() ).append("] ")
									.append("[Max   = ").append( Runtime.getRuntime().maxMemory() ).append("] ")
									.toString()
					);
				}
			} ) );
			param.setThreadName( getTidStatusChecker(), "TID status coherence checker" );
			getTidStatusChecker().start();
			logger.info( "9/9 - TID status coherence checker was started" );
		} catch (RuntimeException re){
			logger.error("TID status coherence checker",re);
		}
		// If no checker is stored, or the checker has already ended (for example because it found
		// an inconsistency on its first pass), startup fails so that startListener rolls back.
		if ( getTidStatusChecker() == null || ! getTidStatusChecker().isAlive() ){
			logger.debug( "TID status coherence checker was not successfully STARTED -> it is DOWN" );
			throw new Exception("Unable to start TID status coherence checker");
		}  else {
			logger.debug( "TID status coherence checker was successfully STARTED." );
		}
	}

	private void stopTIDcoherenceChecker(){
		// Only the flag is cleared; the thread is neither interrupted nor joined.
		if ( getTidStatusChecker() != null ){
			setEnabledCheckingTidCoherence( false );
			logger.info("TID coherence Checker was stopped");
		} else {
			logger.warn( "no TID coherence Checker to be stopped" );
		}
	}

	private void setRepositories() throws Exception  {
		if ( ! isEnabledToStart() ) {
			throw new Exception("Cannot start SAP interface");
		}
		// The results are discarded. Calling these here makes a failure to obtain either
		// repository abort startup at step 5 or step 6.
		param.getJcoRepository();
		logger.info("5/9 - got java connector repository that will be used for querying meta data for standard FUNCTION requests");
		param.getIdocRepository();
		logger.info("6/9 - got idoc repository that will be used for querying IDOC meta data");
	}

	private void setConnectionPool() throws Exception  {
		if ( ! isEnabledToStart() ) {
			throw new Exception("Cannot start SAP interface");
		}
		// The new client pool is not kept here; the call only has to succeed for startup to go on.
		param.getConnPool().getAnewClientPool();
		logger.info("4/9 - got connection pool!");
	}

	private void logStart(){
		logger.warn("*********************************************************************************");
		logger.warn( "Trying to start AXS IDOC LISTENER in 9 steps:");
		logger.warn(" 1/9 - creating main Listener class");
		logger.warn(" 2/9 - adding server exception listener to the list of listeners");
		logger.warn(" 3/9 - getting properties");
		logger.warn(" 4/9 - getting connection pool!");
		logger.warn(" 5/9 - getting java connector repository that will be used for querying meta data for standard FUNCTION requests");
		logger.warn(" 6/9 - getting idoc repository that will be used for querying IDOC meta data");
		logger.warn(" 7/9 - creating an JCoIDocServer instance (listener server)");
		logger.warn(" 8/9 - starting AxsIdocListener");
		logger.warn(" 9/9 - starting TID status coherence Checker");
		logger.warn("*********************************************************************************");
	}

	/**
	 * Registers this object as exception, error and state change listener of the JCo server.
	 */
	private void addServerListeners() throws Exception {
		if ( ! isEnabledToStart() ) {
			throw new Exception("Cannot start SAP interface");
		}
		// Listeners are registered on the server that JCoServerFactory returns for the configured
		// name, before the IDoc listener is built and started.
		final JCoServer server = JCoServerFactory.getServer( param.getServerName() );
		server.addServerExceptionListener( this );
		server.addServerErrorListener( this );
		server.addServerStateChangedListener( this );
		logger.info("2/9 - server exception listener was added to the list of listeners");
	}

	private Thread getTidStatusChecker() {
		return tidStatusChecker;
	}

	private void setTidStatusChecker(Thread tidStatusChecker) {
		this.tidStatusChecker = tidStatusChecker;
	}

	private boolean isEnabledCheckingTidCoherence() {
		return enabledCheckingTidCoherence;
	}

	private void setEnabledCheckingTidCoherence(boolean enabledCheckingTidCoherence) {
		this.enabledCheckingTidCoherence = enabledCheckingTidCoherence;
	}

	private boolean isEnabledToStart(){
		return enabledToStart;
	}
}

/*
 * Runnable wrapper that owns one SapInterface. run starts the listener on the calling thread, then
 * polls every 10 ms until it reports STARTED or this wrapper is disabled. The other methods
 * forward state queries and stop or restart requests, catching and logging what they throw.
 */
package axs.wsm.sap.sapInterface.programs;

import axs.wsm.sap.DaemonSapTask;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.jco.SapInterface;

import org.apache.log4j.Logger;

public class ProcListener implements Runnable {

	private final Logger logger = Logger.getLogger("sap.task.idoclistener");
	/**
	 * Cleared by setEnabled(false) to end the wait loop in run.
	 */
	private volatile boolean enabled = true;
	private final SapInterface sapInterface;
	private final SapParam param;

	public ProcListener( SapParam param ){
		this.param = param;
		sapInterface = new SapInterface( this.param );
	}

	/**
	 * Stops the listener, allows 500 ms for shutdown, then interrupts the given thread.
	 */
	public void finishListener( final Thread thread2join ) {
		stopIdocListener();
		DaemonSapTask.sleepForAwhile( 500 );
		thread2join.interrupt();
	}

	@Override
	public void run() {
		try {
			logger.debug("Will start Proc Listener ...");
			param.setCurrentThreadName("IDOC LISTENER");
			sapInterface.startListener();
			// A normal return from startListener already set STARTED, so the loop exits at once.
			// It waits only when startListener returned early because another launch was still in
			// progress.
			while (!isStarted() && isEnabled() ) {
				DaemonSapTask.sleepForAwhile( 10 );
			}
			logger.debug("Proc Listener was started");
		} catch ( Exception anyex ){
			logger.error("Unable to run IDOC Listener", anyex);
		}
	}

	public boolean isStarting() {
		return sapInterface.isStarting();
	}

	public boolean isStarted() {
		return sapInterface.isStarted();
	}

	public boolean isStopped(){
		return sapInterface.isStopped();
	}

	public long howManyMillisecondsFromLastRequest(){
		return sapInterface.howManyMillisecondsFromLastRequest();
	}

	public void stopIdocListener(){
		try {
			logger.info("Will stop listener and IDOC JCO server ...");
			sapInterface.stopAll();
			logger.info("Listener and IDOC JCO server were STOPPED");
		} catch (Throwable t){
			logger.error("While trying to stop Listener and IDOC JCO server", t);
		}
	}

	public void setEnabled( boolean enabled) {
		if ( ! enabled ) {
			// Disabling also blocks future start steps in SapInterface. Enabling again does not
			// undo that.
			sapInterface.setEnabledToStart( false );
		}
		this.enabled = enabled;
	}

	public void forceListenerRestart() {
		logger.info("\n#####################################################\n" +
				"will force listener to restart ...\n" +
				"######################################\n");
		DaemonSapTask.sleepForAwhile( 10 );
		try {
			// This only stops the listener; it starts again only when something calls
			// startListener.
			sapInterface.restartJcoIdocServer();
		} catch (Throwable thr) {
			logger.fatal("Unable to restart IDOC Listener on Server Exception",thr);
		}
		DaemonSapTask.sleepForAwhile( 1000 );
	}

	private boolean isEnabled() {
		return enabled;
	}
}

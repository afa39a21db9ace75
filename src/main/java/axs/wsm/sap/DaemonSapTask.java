/*
 * Runs one configured SAP task as a polling loop. The loop keeps a listener launcher running while
 * the task is enabled and this node is coordinator, and stops it otherwise. A configuration
 * listener stores change or delete events for this task's configuration in an atomic flag. When
 * the check interval has passed, the loop reads the flag and either reloads the settings or shuts
 * the task down. Only the run thread touches the launcher field, while the flag is shared with the
 * listener callback.
 */
package axs.wsm.sap;

import axs.client.event.ObjectChangeEvent;
import axs.client.event.ObjectChangeListener;
import axs.util.time.NanoTimes;
import axs.wsm.beans.ConfigurationBean;
import axs.wsm.core.WSM;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.data.DataException;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class DaemonSapTask extends SapTask {
    private static final Logger logger = Logger.getLogger("sap.task.idoclistener");

    private HrPdcListenerLauncher launcher;
    // change/update: -1 -> nothing, 0 -> update, 2 -> destroy 
    private final AtomicInteger settingsChanged = new AtomicInteger(-1);
    private final ObjectChangeListener cfgListener = new ObjectChangeListener(){
        public void objectChanged(ObjectChangeEvent event)
        {              	
            // 80: bean type of configurations
            if (event.getBeanType() == 80
                && event.getBeanId() == getConfigurationId())
            {
                // Only the latest event type is kept; an update followed by a delete before the
                // next check leaves 2, and the task shuts down.
                settingsChanged.set(event.getEventType());
            }        
        }
    };
    
    protected DaemonSapTask(ConfigurationBean configBean)
    {
        super(configBean);
    }

    private boolean isWorking() {
        boolean enabled = getSettings().isEnabled();
        boolean coordinator = WSM.getInstance().isCoordinator();
        boolean working = enabled && coordinator;
        logger.debug(String.format("working=%s [enabled=%s, coordinator=%s]",
            working, enabled, coordinator));

        return working;
    }

    public void run()
    {
        // Added before the loop and removed in finally, so the listener is detached even when the
        // loop ends with an exception.
        WSM.dispatcher().addObjectListener(cfgListener);

        try {

            logger.debug("<---------------SAP TASK NAME = " 
                          + this.getName()
                          + "---------------------->" );

            long settingsNextUpdate = getSettingsNextUpdate();

            while (!isFinished()) {

                // 1. responsibility to start or stop task
                if (isWorking()) {
                    // Called on every pass while working; the launcher is built once, and startAll
                    // is invoked again on each pass.
                    createAndStartLauncher();
                } else {
                    stopAndSetNullLauncher();
                }

                logger.debug((launcher == null ? "launcher is null" : launcher.getListenerStatus()));

                // 2. Sleep only while the launcher is not starting
                if (launcher == null || !launcher.isStarting()) {
                    sleepForAwhile(remainingBeforeInMillis(settingsNextUpdate));
                }                
                
                // 3. Updating settings
                if (remainingBeforeInSeconds(settingsNextUpdate) <= 0) {

                    checkSettingsChanged();
                    settingsNextUpdate = getSettingsNextUpdate();
                }
            }

            stopAndSetNullLauncher();

            logger.debug("Task is finished");

        } catch (Exception ex) {

            logger.error("", ex);

        } finally {

            WSM.dispatcher().removeObjectListener(cfgListener);

        }

    } //--- end of run()

    private static long remainingBeforeInMillis(long someTimeInFuture) {
        return TimeUnit.NANOSECONDS.toMillis(NanoTimes.remainingBefore(someTimeInFuture));
    }

    private static long remainingBeforeInSeconds(long someTimeInFuture) {
        return TimeUnit.NANOSECONDS.toSeconds(NanoTimes.remainingBefore(someTimeInFuture));
    }

    private long getSettingsNextUpdate() {
        // The interval is re-read on each reschedule, so a reloaded value applies from the next
        // check; 5000 ms gives now plus 5,000,000,000 ns.
        return NanoTimes.now() + TimeUnit.MILLISECONDS.toNanos(getSettings().getWaitCheckCoordinator());
    }

    private void createAndStartLauncher() {
        logger.debug("createAndStartLauncher begin");
        try {
            if (launcher == null) {

                CoreSapParam params =
                        new CoreSapParam(
                            getSettings(),
                            this.getName(),
                            this.getConfigurationId());

                launcher = new HrPdcListenerLauncher(params);
            }

            launcher.startAll();

        } catch (Exception ex) {
            logger.error("Error launch HrPdcListener", ex);
        }
        logger.debug("createAndStartLauncher end");
    }

    private void stopAndSetNullLauncher() {
        logger.debug("stopAndSetNullLauncher begin");
        if (launcher != null) {
            launcher.stopAll();
            launcher = null;
        }
        logger.debug("stopAndSetNullLauncher end");
    }

    private void checkSettingsChanged() {
        logger.debug("checkSettingsChanged begin");
        // getAndSet clears the flag atomically, so an event that arrives during the reload is kept
        // for the next check; values other than 0 and 2 are discarded.
        switch (settingsChanged.getAndSet(-1)) {
            case 0:
                logger.debug("Settings is changed");
                // Stopped first so the next pass builds a new launcher from the reloaded settings.
                stopAndSetNullLauncher();
                try {				
                    ConfigurationBean configBean =
                        (ConfigurationBean)DaoAbstractFactory
                                        .getContainerfactory()
                                            .configuration()
                                                .readBean(getConfigurationId());
                    getSettings().load(configBean);
				} catch (DataException dex) {
					// A read that fails with error code 5 shuts the task down instead of retrying.
					if (dex.getErrorCode() == 5) {
						shutdown();
                    } else {
						// reading failed for now: flag the update again
						// so that it is retried on the next check
						logger.error("Problem to read the configuration bean for updating the sap task", dex);
						// compareAndSet restores 0 only when no newer event arrived during the
						// read, so a delete stored meanwhile is not overwritten.
						settingsChanged.compareAndSet(-1, 0);
					}
				}
                break;
            case 2:
                logger.debug("Settings is deleted");
                shutdown();
                break;
        }
        logger.debug("checkSettingsChanged end");
    }

    public static void sleepForAwhile(long millis) {
        try {
            // A zero or negative duration, as when the check time has already passed, returns at
            // once.
            if (millis > 0) {
                Thread.sleep(millis);
            }
        } catch (InterruptedException ex) {
            // An interrupt is logged and ends the sleep early, and the loop carries on.
            logger.error("while sleeping", ex);
        }
    }
}

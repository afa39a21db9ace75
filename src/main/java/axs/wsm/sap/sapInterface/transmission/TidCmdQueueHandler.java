/*
 * Drives per-TID transaction state: a polling loop takes the TIDs from a shared TidStatusManager
 * in time order, reads each TID's status and command, and advances it by at most one step. The
 * steps commit or roll back the TID's database connection, move it to confirmed, and finally
 * remove it from the IDoc and TID queues. A TID's command is an int that holds several pending
 * operations as a product of TidCommandConstants values: adding multiplies, membership is a
 * divisibility test, and removing a finished operation divides it out. Every read and change of
 * TID state happens while holding the monitor of the TidStatusManager instance. A TID is committed
 * only when it is the oldest one whose command contains COMMIT, and a status/command pair matching
 * no known case marks the manager inconsistent, which ends the loop.
 */
package axs.wsm.sap.sapInterface.transmission;

import axs.gui.util.SapTaskSettings;
import axs.wsm.sap.DaemonSapTask;
import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.jco.AxsIdocListener;
import axs.wsm.sap.sapInterface.util.AxsConsts;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Keeps only the run flag and the recovery wait as its own state; all TID status and command data
 * lives in the TidStatusManager handed to each method, and the command constants come from
 * TidCommandConstants.
 */
public class TidCmdQueueHandler implements TidCommandConstants
{
	// SERVES To HANDLE A SORT OF FINITE STATE AUTOMA
	// STATE TRANSITIONS ARE EXECUTED IN AN ORDERLY MANNER
	// ONLY IF THE TID HAVING THE OLDEST DATE WAS ENQUEUED

	private static final Logger logger = Logger.getLogger("sap.task.tid_command_handler");
    /**
     * Read on every test of the outer loop and of the inner for in startHandlingTidCmds; turning
     * it off through setEnabled or hardlyCloseStatus ends the loop after the TID currently being
     * handled.
     */
    private boolean enabled = true;
	/**
	 * Age beyond which handle_19 closes a TID waiting to be recovered; it is compared with a
	 * difference of Date.getTime values, so the setting is taken in milliseconds.
	 */
	private final long howLongBeforeCleaningRecoverable;
	
	public TidCmdQueueHandler(SapTaskSettings sapTaskSettings)
	{
		// Read once here as a primitive, so later changes to the settings object do not reach this
		// handler.
		this.howLongBeforeCleaningRecoverable = sapTaskSettings.getWaitBeforeCleanigRecover();
	}
	
    /**
     * Runs until disabled or until the status manager reports inconsistency. Each pass snapshots
     * the time-ordered TID array under the lock, then handles each TID in its own short locked
     * section, pausing between TIDs so other threads can take the monitor. A Throwable from any
     * TID is logged, the rest of that pass is skipped, and the next pass starts over, so a failing
     * TID is retried on every pass rather than stopping the handler.
     */
    public void startHandlingTidCmds(TidStatusManager statusManager, SapDao dao)
    {
        // LOOP
        while (isEnabled() && statusManager.isConsistent())
        {
            try
            {
                // READ-LOCK TIDs & their COMMANDs
            	String[] tids = null;
            	
                // The lock is held only to copy the ordered TID array, not across the whole pass,
                // so TIDs added after this point wait for the next pass.
                synchronized (statusManager)
                {
                	tids = statusManager.getTidsOrderedByTime();
                }
                // END_READ-LOCK
                
                if (tids != null)
                {
                    logger.debug("Command Queue Handler: found " + tids.length + " commands...");
                    // Enabled and consistency are rechecked before every TID, so a disable or an
                    // anomaly found by handleCommand stops the pass at once.
                    for (int i = 0; i < tids.length && (isEnabled() && statusManager.isConsistent()); ++i)
                    {
                        // Status and command are read and acted on under one lock, so no other
                        // thread can change the TID between the read and the transition.
                        synchronized (statusManager)
                        {
                            logger.debug("Handling (" + (i + 1) + "th) CMD in queue");

                            String status = statusManager.getTidStatus(tids[i]);
                            Integer command = statusManager.getTidCommand(tids[i]);

                            logger.debug("Command: TID = " + tids[i] + " STATUS = " + status + " - / - COMMAND = " + getDescription(command));
                            
                            // One call moves the TID at most one step; for example, a TID that is
                            // COMMITTED with TO_CONFIRM gets CONFIRM on this pass, becomes
                            // CONFIRMED with TO_DELETE on the next, and is removed from both
                            // queues on the one after.
                            handleCommand(status, command, statusManager, tids[i], dao);
                        }
                        // give CPU TO CONCURRENT TIDs' THREADs
                        DaemonSapTask.sleepForAwhile(10);
                    } // END_FOR

                    // Turning the inconsistency into an exception routes it through the catch
                    // below for logging; the while test then sees the same flag and exits.
                    if (! statusManager.isConsistent())
                    	throw new Exception ("Since a not consistent TID status/command was found, " + 
                    			"the TID command handles stopped working on current queue");
                } // END_IF

                // FREE CPU AFTER REQ HANDLINGs GROUP
                DaemonSapTask.sleepForAwhile(10);
            } // END_TRY
            catch (Throwable t)
            {
                // Errors are logged and swallowed so that one bad TID does not end the handler
                // thread; the loop ends only through the enabled and consistency flags.
                logger.error("Inside TID commands handling loop", t);
                
                // FREE CPU
                DaemonSapTask.sleepForAwhile(10);
            } // END_CATCH
        } // END_LOOP
        
        // Both checks run because either flag, or both, may have ended the loop.
        if (! isEnabled())
        	logger.warn("TID command handler was disabled");
        
        if (! statusManager.isConsistent())
        	logger.fatal("TID status manager was inconsistent");
    }

    /**
     * Null-safe entry for logging: a null command yields an empty string instead of failing on
     * unboxing.
     */
    public static String getDescription(Integer commandInt)
    {
        if (commandInt == null)
        {
            return "";
        }

        return getOperationDescription(commandInt);
    }

    /**
     * Builds a readable list of the operations contained in a composite command, in a fixed order,
     * joined by " - ". NO_OPER is listed only on an exact match, while every other name is listed
     * when its value divides the command. For example, if the only constants dividing the command
     * are EXECUTE and COMMIT, the result is "EXECUTE - COMMIT"; a command matching nothing gives
     * an empty string.
     */
    public static String getOperationDescription(int commandInt)
    {
    	String description = "";
    	
        if (isCommand(commandInt, NO_OPER))
        	description = description.concat("NO_OPER - ");
        
        if (hasCommand(commandInt, TO_EXECUTE))
        	description = description.concat("TO_BE_EXECUTED - ");
        
        if (hasCommand(commandInt, EXECUTE))
        	description = description.concat("EXECUTE - ");
        
        if (hasCommand(commandInt, TO_COMMIT))
        	description = description.concat("TO_COMMIT - ");
        
        if (hasCommand(commandInt, COMMIT))
        	description = description.concat("COMMIT - ");
        
        if (hasCommand(commandInt, TO_CONFIRM))
        	description = description.concat("TO_CONFIRM - ");
        
        if (hasCommand(commandInt, CONFIRM))
        	description = description.concat("CONFIRM - ");

        if (hasCommand(commandInt, TO_ROLL_BACK))
            description = description.concat("TO_ROLL_BACK - ");

        if (hasCommand(commandInt, ROLL_BACK))
            description = description.concat("ROLL_BACK - ");
        
        if (hasCommand(commandInt, TO_DELETE))
        	description = description.concat("TO_DELETE - ");
        
        if (hasCommand(commandInt, TO_RECOVER))
        	description = description.concat("TO_RECOVER - ");
        
        // Strips the separator left after the last name; skipped when nothing matched, so
        // substring never gets a negative end.
        if (! description.equals(""))
        	description = description.substring(0, description.length() - " - ".length());

        return description;
    }

    /**
     * Scans every TID, not only a time-ordered snapshot, and among those whose command contains
     * COMMIT keeps the one statusManager.getOldestTid picks against the best so far. Returns null
     * when there are no TIDs or none contains COMMIT. The monitor is reentrant, so calling this
     * from handleCommand while the lock is already held does not block.
     */
    public String getOldestTidToCOMMIT(TidStatusManager statusManager)
    {
    	Timestamp oldestTimestamp = null;
    	String triedTid = null;
    	String oldestTid = null;
    	String triedStatus = null;
    	Integer triedCommand = null;
    	
        synchronized (statusManager)
        {
        	logger.debug("getting oldest tid to commit");
        	// 1st check: is there some TID ?
            if (statusManager.thereAreTids())
            {
            	logger.debug("getting oldest TID to commit");
                Iterator<String> iTids = statusManager.getTids();

            	if (iTids.hasNext())
            	{
            		while (iTids.hasNext())
                    {
            			// get next tid
            			triedTid = iTids.next();

                        // get status of the next TID
            			triedStatus = statusManager.getTidStatus(triedTid);

                        // get command for the next TID
            			triedCommand = statusManager.getTidCommand(triedTid);

                        if (hasCOMMIT(triedCommand))
                        {
                            // The first candidate is compared against a null TID and timestamp;
                            // the timestamp is refreshed after every candidate so the next
                            // comparison uses the current oldest.
                            oldestTid = statusManager.getOldestTid(triedTid, oldestTid, oldestTimestamp);
                            oldestTimestamp = statusManager.getTidTimestamp(oldestTid);
                        } // END_IF
                    } // END_WHILE
            	} // END_IF
            } // END_IF

            if (oldestTid != null)
            {
            	logger.debug("A TID (" + triedTid + ") having status = " + triedStatus + " and command = " + getDescription(triedCommand) + " was found being THE OLDEST TO COMMIT");
            }
        } // END_sync
        
        return oldestTid;
    }

    /**
     * Adds an operation to a composite command by multiplying; for example, an old value of 3 and
     * a new command of 5 give 15, which is divisible by both, and that is how hasCommand later
     * finds each one.
     */
    public static Integer composeTidCommands(int oldValue, int newCommand)
    {
    	return new Integer(oldValue * newCommand);
    }

    /**
     * A null command is only logged; the non-null path is shared with callers that already hold an
     * int.
     */
    public void addTidCommand(String tid, Integer newCommand, TidStatusManager statusManager, SapDao dao) throws Exception
    {
        if (newCommand != null)
            addNonNullTidCommand(tid, newCommand, statusManager, dao);
        else
            logger.debug("tried to add " + newCommand + " to TID = " + tid);
    }

    /**
     * Adds newCommand under the lock only when the TID is valid and the manager has TIDs. If the
     * current value is already divisible by newCommand, the operation counts as present and
     * nothing changes, so adding it twice does not square it. The new composite is written through
     * setTidCommand together with the DAO.
     */
    public void addNonNullTidCommand(String tid, int newCommand, TidStatusManager statusManager, SapDao dao) throws Exception
    {
        synchronized (statusManager)
        {
        	logger.debug("gonna add command " + getOperationDescription(newCommand) + " to TID = " + tid);
            logger.debug("adding command to TID = " + tid);
        	
            if (statusManager.isAvalidTid(tid) && statusManager.thereAreTids())
            {
                int oldValue = statusManager.getTidCommand(tid).intValue();
                // With old 15 and new 5, 15 % 5 is 0, so only a warning is logged; with old 3 and
                // new 5, the stored value becomes 15.
                if ((oldValue % newCommand) != 0)
                    statusManager.setTidCommand(tid, composeTidCommands(oldValue, newCommand), dao);
                else
                    logger.warn("It was asked to ad the command " + getOperationDescription(newCommand) + " to a set already containing it: " + getOperationDescription(oldValue));
            } // END_IF
            else
            {
                logger.debug("unsuccessful trial to add " + newCommand + " to TID = " + tid);
            } // END_ELSE
        } // END_sync
    }

    /**
     * Locks on the class and then, inside, on the status manager; with no status manager there is
     * nothing to update, so it only logs.
     */
    public static synchronized void removeExecutedCommand(String tid, Integer executedCommand, TidStatusManager statusManager, SapDao dao) throws Exception
    {
        if (statusManager != null)
            removeExecutedCommandFromTid(tid, executedCommand, statusManager, dao);
        else
            logger.warn("tried to remove command " + executedCommand + " from TID = " + tid + " having command = ");
    }

    /**
     * Computes, without storing it, the command that would remain after executedCommand is divided
     * out. It returns NO_OPER when the TID is invalid, there are no TIDs, or the command is null,
     * and returns the command unchanged when it is NO_OPER or does not contain executedCommand.
     * For example, 15 with executed 5 gives 3, while 15 with executed 7 stays 15.
     */
    public static int getCmdMinusExecuted(String tid, int executedCommand, TidStatusManager statusManager) throws Exception
    {
        int command = NO_OPER;
        synchronized (statusManager)
        {
        	logger.debug("getting command minus executed for TID = " + tid);
        	
        	if (statusManager.isAvalidTid(tid) && statusManager.thereAreTids())
            {
                Integer commandInteger = statusManager.getTidCommand(tid);

                if (commandInteger != null)
                {
                    int oldValue = commandInteger.intValue();
                    command = oldValue;

                    if ((oldValue != NO_OPER) && ((oldValue % executedCommand) == 0))
                        command = oldValue / executedCommand;
                } // END_IF
            } // END_IF
        } // END_sync

        return command;
    }

    /**
     * Same rules as getCmdMinusExecuted, but writes the reduced command back through
     * setTidCommand; when nothing divides out, the stored command stays as it is.
     */
    public static void removeExecutedCommandFromTid(String tid, int executedCommand, TidStatusManager statusManager, SapDao dao) throws Exception
    {
        synchronized (statusManager)
        {
        	logger.debug("removing esecuted command");
        	
        	if (statusManager.isAvalidTid(tid) && statusManager.thereAreTids())
        	{
                Integer commandInteger = statusManager.getTidCommand(tid);

                if (commandInteger != null)
                {

                    int oldValue = commandInteger.intValue();

                    if ((oldValue != NO_OPER) && ((oldValue % executedCommand) == 0))
                        statusManager.setTidCommand(tid, (oldValue / executedCommand), dao);

                } // END_IF
            } // END_IF
        } // END_sync
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Logs only on the change from true to false, so repeated disables stay quiet.
     */
    public void setEnabled(boolean enabled)
    {
        if (this.enabled && !enabled)
        	logger.debug("It was asked to stop Command Queue Handler -> its thread will end!");
        
        this.enabled = enabled;
    }

    /**
     * Disables the loop first, inside the lock, so no TID can be handled while connections are
     * being closed; then every TID that has a connection gets a quiet rollback and a close. This
     * method does not change TID statuses or commands.
     */
    public void hardlyCloseStatus(TidStatusManager statusManager)
    {
        synchronized (statusManager)
        {
            setEnabled(false);

            String tid;
            Iterator<String> tids = statusManager.getTids();
            while (tids.hasNext())
            {
                tid = tids.next();
                Connection con = statusManager.getTidDbConnection(tid);
                if (con != null)
                {
                	HrPdcListenerLauncher.quietRollback(con, logger);
                	HrPdcListenerLauncher.closeTransactionAndConnection(con);
                	logger.warn("DB Connection was just closed for TID = " + tid);
                } // END_IF
            }
            
            logger.warn("just finished closing unpooled TID connections");
        }
    }

    /**
     * Null-safe containment test by divisibility; unlike the int overload it has no NO_OPER guard,
     * so for a NO_OPER command the result depends only on the remainder.
     */
    private static boolean hasCommand(Integer command, int wanted)
    {

        if (command == null)
            return false;

        return ((command.intValue() % wanted) == 0);
    }

    /**
     * A NO_OPER command contains no operation except NO_OPER itself; any other command contains
     * wanted when wanted divides it, so a composite built by composeTidCommands contains each of
     * its factors.
     */
    private static boolean hasCommand(int command, int wanted)
    {
        if ((command == NO_OPER) && (wanted != NO_OPER))
            return false;

        return ((command % wanted) == 0);
    }

    /**
     * Exact match, used where a state must hold exactly one pending operation, as in case 6 versus
     * case 7 of handleCommand.
     */
    private static boolean isCommand(Integer command, int wanted)
    {
        if (command == null)
            return false;

        return (command.intValue() == wanted);
    }

    private static boolean isCommand(int command, int wanted)
    {
        if ((command == NO_OPER) && (wanted != NO_OPER))
            return false;

        return (command == wanted);
    }

    /**
     * The wrappers below name each operation: is variants require an exact match, has variants
     * accept a composite containing the operation, and the Integer overloads return false for
     * null.
     */
    public static boolean hasTO_EXECUTE(int command)
    {
		return hasCommand(command, TO_EXECUTE);
    }
    
    private static boolean isEXECUTE(Integer command)
    {
        return isCommand(command, EXECUTE);
    }

    public static boolean isEXECUTE(int command)
    {
        return isCommand(command, EXECUTE);
    }

    private static boolean hasEXECUTE(Integer command)
    {
        return hasCommand(command, EXECUTE);
    }

    public static boolean hasEXECUTE(int command)
    {
        return hasCommand(command, EXECUTE);
    }

    public static boolean hasTO_COMMIT(int command)
    {
        return hasCommand(command, TO_COMMIT);
    }

    public static boolean hasTO_COMMIT(Integer command)
    {
        return hasCommand(command, TO_COMMIT);
    }

    public static boolean hasCOMMIT(int command)
    {
        return hasCommand(command, COMMIT);
    }

    public static boolean hasCOMMIT(Integer command)
    {
        return hasCommand(command, COMMIT);
    }

    public static boolean isCOMMIT(Integer command)
    {
        return isCommand(command, COMMIT);
    }

    public static boolean isTO_COMMIT(Integer command)
    {
        return isCommand(command, TO_COMMIT);
    }

    public static boolean isTO_COMMIT(int command)
    {
        return isCommand(command, TO_COMMIT);
    }

    public static boolean hasTO_CONFIRM(int command)
    {
        return hasCommand(command, TO_CONFIRM);
    }

    public static boolean hasTO_CONFIRM(Integer command)
    {
        return hasCommand(command, TO_CONFIRM);
    }

    public static boolean isTO_CONFIRM(Integer command)
    {
        return isCommand(command, TO_CONFIRM);
    }

    public static boolean isTO_CONFIRM(int command)
    {
        return isCommand(command, TO_CONFIRM);
    }

    public static boolean isCONFIRM(Integer command)
    {
        return isCommand(command, CONFIRM);
    }

    public static boolean hasCONFIRM(int command)
    {
        return hasCommand(command, CONFIRM);
    }

    public static boolean hasCONFIRM(Integer command)
    {
        return hasCommand(command, CONFIRM);
    }

    public static boolean isTO_EXECUTE(Integer command)
    {
        return isCommand(command, TO_EXECUTE);
    }

    public static boolean isTO_EXECUTE(int command)
    {
        return isCommand(command, TO_EXECUTE);
    }

    public static boolean isTO_ROLLBACK(Integer command)
    {
        return isCommand(command, TO_ROLL_BACK);
    }

    public static boolean isTO_ROLLBACK(int command)
    {
        return isCommand(command, TO_ROLL_BACK);
    }

    public static boolean hasTO_ROLLBACK(int command)
    {
        return hasCommand(command, TO_ROLL_BACK);
    }

    public static boolean hasTO_ROLLBACK(Integer command)
    {
        return hasCommand(command, TO_ROLL_BACK);
    }

    public static boolean hasROLLBACK(int command)
    {
        return hasCommand(command, ROLL_BACK);
    }

    public static boolean hasROLLBACK(Integer command)
    {
        return hasCommand(command, ROLL_BACK);
    }

    public static boolean isROLLBACK(int command)
    {
        return isCommand(command, ROLL_BACK);
    }

    public static boolean isROLLBACK(Integer command)
    {
        return isCommand(command, ROLL_BACK);
    }

    public static boolean isTO_DELETE(Integer command)
    {
        return isCommand(command, TO_DELETE);
    }

    public static boolean isTO_DELETE(int command)
    {
        return isCommand(command, TO_DELETE);
    }

    public static boolean hasTO_DELETE(int command)
    {
        return hasCommand(command, TO_DELETE);
    }

    public static boolean hasTO_DELETE(Integer command)
    {
        return hasCommand(command, TO_DELETE);
    }

    public static boolean isTO_RECOVER(Integer command)
    {
        return isCommand(command, TO_RECOVER);
    }

    public static boolean hasTO_RECOVER(int command)
    {
        return hasCommand(command, TO_RECOVER);
    }

    public static boolean hasTO_RECOVER(Integer command)
    {
        return hasCommand(command, TO_RECOVER);
    }

    /**
     * Runs one handleCommand step for a single TID outside the polling loop, under the same lock;
     * a COMMIT is still applied only if this TID is the oldest one containing COMMIT, otherwise it
     * waits for a later pass.
     */
    public void actuallyCommit(String tidToBeCommitted, SapDao dao, TidStatusManager statusManager) throws SQLException, Exception
    {
        synchronized (statusManager)
        {
            logger.debug("will actually commit...");

            String status = statusManager.getTidStatus(tidToBeCommitted);
            Integer command = statusManager.getTidCommand(tidToBeCommitted);

            logger.debug("(Actually committing) Command: TID = " + tidToBeCommitted + " STATUS = " + status +
            				" - / - COMMAND = " + getDescription(command));

            handleCommand(status, command, statusManager, tidToBeCommitted, dao);
        }
    }

    /**
     * Picks the first (status, command) case that matches, so branch order matters: exact tests
     * such as case 6 come before composite tests such as case 7, and case 4 (without CONFIRM)
     * precedes case 11 (with CONFIRM). Cases that only log are accepted as valid but leave the TID
     * unchanged. A null status is left alone, an exact ROLL_BACK on any other status forces a
     * generic rollback, and anything else marks the manager inconsistent, which stops
     * startHandlingTidCmds.
     */
    private void handleCommand(String status, Integer command, TidStatusManager statusManager, String tidToBeCommitted, SapDao dao) throws Exception
    {

        // The TID's own connection, which may be null; when present, its identity is added to the
        // log line.
        Connection con = statusManager.getTidDbConnection(tidToBeCommitted);
        
    	String dbMsg = "===>> DB connection :[" + con + "]";
    	
        if (con != null)
            dbMsg += HrPdcListenerLauncher.getIdentityConnection(con);
        
        logger.debug(dbMsg);

        if (TidStatusManager.isCHECKED(status) && isTO_EXECUTE(command))
        {
            logger.debug("< 1 >");
        }
        else if (TidStatusManager.isENQUEUED(status) && isEXECUTE(command))
        {
            logger.debug("< 2 >");
        }
        else if (TidStatusManager.isEXECUTED(status) && isTO_COMMIT(command))
        {
            logger.debug("< 3 >");
        }
        else if (TidStatusManager.isENQUEUED(status) && (hasEXECUTE(command) && hasCOMMIT(command)) && (hasCONFIRM(command) == false))
        {
            logger.debug("< 4 >");
        }
        else if (TidStatusManager.isPUT_BACK_FAILURE(status) && isEXECUTE(command))
        {
            logger.debug("< 5 >");
        }
        else if (TidStatusManager.isEXECUTED(status) && isCOMMIT(command))
        {
            logger.debug("< 6 >");

            handle_6(statusManager, tidToBeCommitted, con, dao);
        }
        else if (TidStatusManager.isEXECUTED(status) && (hasCOMMIT(command) && hasCONFIRM(command)))
        {
            logger.debug("< 7 >");

            handle_7(statusManager, tidToBeCommitted, con, dao);
        }
        else if (TidStatusManager.isCOMMITTED(status) && isTO_CONFIRM(command))
        {
            logger.debug("< 8 >");

            handle_8(tidToBeCommitted, statusManager, dao);
        }
        else if (TidStatusManager.isCOMMITTED(status) && isCONFIRM(command))
        {
            logger.debug("< 9 >");

            handle_9(tidToBeCommitted, statusManager, dao);
        }
        else if (TidStatusManager.isCONFIRMED(status) && isTO_DELETE(command))
        {
            logger.debug("< 10 >");

            handle_10(tidToBeCommitted, dao, statusManager);
        }
        else if (TidStatusManager.isENQUEUED(status) && hasEXECUTE(command) && hasCOMMIT(command) && hasCONFIRM(command))
        {
            logger.debug("< 11 >");
        }


        else if (TidStatusManager.isPUT_BACK_FAILURE(status) && ((hasEXECUTE(command) && hasCOMMIT(command)) && (hasCONFIRM(command) == false)))
        {
            logger.debug("< 12 >");
        }
        else if (TidStatusManager.isPUT_BACK_FAILURE(status) && ((hasEXECUTE(command) && hasCOMMIT(command)) && hasCONFIRM(command)))
        {
            logger.debug("< 13 >");
        }

        else if (TidStatusManager.isFAILED(status) && isTO_ROLLBACK(command))
        {
            logger.debug("< 14 >");
        }
        else if (TidStatusManager.isROLLED_BACK(status) && (hasROLLBACK(command) && hasTO_CONFIRM(command)))
        {
            logger.debug("< 15 >");

            handle_15(statusManager, tidToBeCommitted, con, dao);
        }
        else if (TidStatusManager.isROLLED_BACK(status) && isTO_CONFIRM(command))
        {
            logger.debug("< 16 >");

            handle_16(statusManager, tidToBeCommitted, dao);
        }
        else if (TidStatusManager.isROLLED_BACK(status) && (hasROLLBACK(command) && hasCONFIRM(command)))
        {
            logger.debug("< 17 >");

            handle_17(statusManager, tidToBeCommitted, con, dao);
        }
        else if (TidStatusManager.isROLLED_BACK(status) && isCONFIRM(command))
        {
            logger.debug("< 18 >");

            handle_18(tidToBeCommitted, statusManager, dao);
        }
        else if (TidStatusManager.isTO_BE_RECOVERED(status) && isTO_RECOVER(command))
        {
            logger.debug("< 19 >");

            handle_19(tidToBeCommitted, dao, statusManager);
        }
        else if (TidStatusManager.isCHECKED(status) && isTO_RECOVER(command))
        {
            logger.debug("< 19 BIS >");

            handle_19(tidToBeCommitted, dao, statusManager);
        }
        else if (status == null)
        {
            logger.debug("found STATUS == NULL");
        }
        // OTHERWISE
        else if ((isCommand(command, ROLL_BACK)))
        {
            handleGenericRollBack(tidToBeCommitted, con, dao, statusManager);
        }
        else
        {
        	// Setting this flag ends both the inner and the outer loop of startHandlingTidCmds.
        	statusManager.setConsistent(false);
            logger.debug("< ANOMALOUS - status = " + status + " - command = " + getDescription(command) + ">");
        }
    }

    /**
     * Commits only when this TID is the oldest containing COMMIT, which keeps commits in timestamp
     * order; otherwise it returns and the TID is tried again on a later pass. If the connection is
     * already closed, the TID is still marked COMMITTED with TO_CONFIRM, so it continues through
     * cases 8, 9 and 10.
     */
    private void handle_6(TidStatusManager statusManager, String tidToBeCommitted, Connection dbCon, SapDao dao) throws Exception
    {
        // IF there are, THAT TID IS THE OLDEST IN THE QUEUE
        if (isTheOldestTIDtoActuallyCOMMIT(tidToBeCommitted, statusManager))
        {
        	if (HrPdcListenerLauncher.isNotClose(dbCon, logger))
            {
        		logger.debug("The connection I am gonna commit is -> " + dbCon);
                logger.debug("execute commit");
                
                // An exception from the commit leaves the status EXECUTED with COMMIT, so the same
                // step is attempted again on a later pass.
                dbCon.commit();
                
                HrPdcListenerLauncher.closeTransactionAndConnection(dbCon);
                
                statusManager.setTidStatus(tidToBeCommitted, "COMMITTED", TO_CONFIRM, dao);
                logger.debug("The transaction having TID = " + tidToBeCommitted + " was COMMITTED");
            }
            else
            {
                logger.warn("This should not happen: status = EXECUTED, command = " + getOperationDescription(COMMIT) + " and DB CON = null\n this command was executed and then the db conn was lost");
                statusManager.setTidStatus(tidToBeCommitted, "COMMITTED", TO_CONFIRM, dao);
                logger.debug("The transaction having TID = " + tidToBeCommitted + " was COMMITTED");
            }
        }
        else
            logger.debug("have to WAIT TO COMMIT TID = " + tidToBeCommitted + " because it is not the oldest in queue");
    }

    /**
     * Like handle_6, but for a command holding COMMIT with CONFIRM: COMMIT is divided out, so a
     * command of COMMIT times CONFIRM becomes CONFIRM and the TID goes straight to case 9,
     * skipping case 8.
     */
    private void handle_7(TidStatusManager statusManager, String tidToBeCommitted, Connection dbCon, SapDao dao) throws SQLException, Exception
    {
        // IF there are, THAT TID IS THE OLDEST IN THE QUEUE
        if (isTheOldestTIDtoActuallyCOMMIT(tidToBeCommitted, statusManager))
        {
            if (HrPdcListenerLauncher.isNotClose(dbCon, logger))
            {
                logger.debug("execute commit");
                dbCon.commit();
                HrPdcListenerLauncher.closeTransactionAndConnection(dbCon);
                statusManager.setTidStatus(tidToBeCommitted, "COMMITTED", getCmdMinusExecuted(tidToBeCommitted, COMMIT, statusManager), dao);
                logger.debug("The transaction having TID = " + tidToBeCommitted + " was COMMITTED");
            }
            else
            {
            	logger.warn("This should not happen: status = EXECUTED, command = " + getOperationDescription(COMMIT) +
						" and DB CON = null\n this command was executed and then the db conn was lost");
                statusManager.setTidStatus(tidToBeCommitted, "COMMITTED", getCmdMinusExecuted(tidToBeCommitted, COMMIT, statusManager), dao);
                logger.debug("The transaction having TID = " + tidToBeCommitted + " was COMMITTED");
            }
        }
        else
            logger.debug("have to WAIT TO COMMIT TID = " + tidToBeCommitted + " because it is not the oldest in queue");
    }

    /**
     * Case 8: turns TO_CONFIRM into CONFIRM without changing the COMMITTED status, so the next
     * pass reaches case 9.
     */
    private void handle_8(String tidToBeCommitted, TidStatusManager statusManager, SapDao dao) throws Exception
    {
        statusManager.setTidCommand(tidToBeCommitted, CONFIRM, dao);
    }

    /**
     * Case 9: marks the TID CONFIRMED and schedules deletion, which leads to case 10.
     */
    private void handle_9(String tidToBeCommitted, TidStatusManager statusManager, SapDao dao) throws Exception
    {
        statusManager.setTidStatus(tidToBeCommitted, "CONFIRMED", TO_DELETE, dao);
    }

    /**
     * Removes the IDoc queue entry first, then the TID; if the IDoc removal throws, the TID stays
     * CONFIRMED with TO_DELETE and both removals are attempted again on a later pass.
     */
    private void handle_10(String tidToBeCommitted, SapDao dao, TidStatusManager statusManager) throws Exception
    {
    	// remove from IDOCs queue
        AxsIdocListener.removeIdocReqFromQueue(tidToBeCommitted, dao, logger, statusManager);
        
        // remove from TIDs queue
        statusManager.removeTid(tidToBeCommitted, dao);

        logger.info("The transaction having TID = " + tidToBeCommitted + " was handled and then REMOVED from IDOC and TID queues");
    }

    /**
     * Case 15: rolls back and closes the connection if it is still open, then divides ROLL_BACK
     * out of the command; for ROLL_BACK times TO_CONFIRM the result is TO_CONFIRM, which case 16
     * handles next. The status is written even when there was no connection.
     */
    private void handle_15(TidStatusManager statusManager, String tidToBeCommitted, Connection dbCon, SapDao dao) throws SQLException, Exception
    {
        if (HrPdcListenerLauncher.isNotClose(dbCon, logger))
        {
            logger.debug("execute rollback");
            dbCon.rollback();
            HrPdcListenerLauncher.closeTransactionAndConnection(dbCon);
            logger.debug("The transaction having TID = " + tidToBeCommitted + " was ROLLED BACK");
        }
        else
            logger.debug("It was not necessary to explicitly roll back the transaction having TID = " + tidToBeCommitted + " because db conn was null");

        statusManager.setTidStatus(tidToBeCommitted, "ROLLED_BACK", getCmdMinusExecuted(tidToBeCommitted, ROLL_BACK, statusManager), dao);
    }

    /**
     * Case 16: the command is set to CONFIRM directly rather than waiting for a confirmation, so
     * case 18 can finish the TID.
     */
    private void handle_16(TidStatusManager statusManager, String tidToBeCommitted, SapDao dao) throws Exception
    {
        statusManager.setTidStatus(tidToBeCommitted, "ROLLED_BACK", CONFIRM, dao);
        logger.debug("TID = " + tidToBeCommitted + " was artificially confirmed");
    }

    /**
     * Case 17: same rollback as case 15, but the remaining command is CONFIRM, so the next pass
     * goes to case 18.
     */
    private void handle_17(TidStatusManager statusManager, String tidToBeCommitted, Connection dbCon, SapDao dao) throws SQLException, Exception
    {
        if (HrPdcListenerLauncher.isNotClose(dbCon, logger))
        {
            logger.debug("execute rollback");
            dbCon.rollback();
            HrPdcListenerLauncher.closeTransactionAndConnection(dbCon);
            logger.debug("The transaction having TID = " + tidToBeCommitted + " was ROLLED BACK");
        }
        else
            logger.debug("It was not necessary to explicitly roll back the transaction having TID = " + tidToBeCommitted + " because DB CONN was NULL");

        statusManager.setTidStatus(tidToBeCommitted, "ROLLED_BACK", getCmdMinusExecuted(tidToBeCommitted, ROLL_BACK, statusManager), dao);
    }

    /**
     * Case 18: a rolled-back TID ends the same way as a committed one, CONFIRMED with TO_DELETE,
     * and is then removed in case 10.
     */
    private void handle_18(String tidToBeCommitted, TidStatusManager statusManager, SapDao dao) throws Exception
    {
        statusManager.setTidStatus(tidToBeCommitted, "CONFIRMED", TO_DELETE, dao);
    }

    /**
     * Cases 19 and 19 BIS: a TID waiting for recovery is closed through
     * AxsIdocListener.closeTransaction only once its age, now minus its timestamp, exceeds the
     * configured wait; before that it is left alone on every pass. For example, with a wait of
     * 86,400,000 ms, a TID created 90,000,000 ms ago is closed.
     */
    private void handle_19(String tidToBeCommitted, SapDao dao, TidStatusManager statusManager) throws Exception
    {
        long creationDate = statusManager.getTidTimestamp(tidToBeCommitted).getTime();

        long diff = (new Date()).getTime() - creationDate;

        if (diff > this.howLongBeforeCleaningRecoverable)
        {
        	float days = diff / AxsConsts.MILLISECONDS_IN_A_DAY;
        	logger.debug("Gonna clean a TID (" + tidToBeCommitted + ") being " + "TO_BE_RECOVERED" + " and never asked to be recovered for more than " +
        			days + " days");
            AxsIdocListener.closeTransaction(tidToBeCommitted, statusManager, dao, logger);
        }
        else
        	logger.debug("still no time to forcely recover TID = " + tidToBeCommitted);
    }

    /**
     * Fallback for an exact ROLL_BACK command on an unexpected status: rolls back and closes the
     * connection if it is open, then sets ROLLED_BACK through the overload that takes no command.
     */
    private void handleGenericRollBack(String tidToBeCommitted, Connection dbCon, SapDao dao, TidStatusManager statusManager) throws SQLException, Exception
    {
        logger.debug("GENERIC-ANOMALOUS ROLL BACK");

        if (HrPdcListenerLauncher.isNotClose(dbCon, logger))
        {
            logger.debug("execute rollback");
            dbCon.rollback();
            HrPdcListenerLauncher.closeTransactionAndConnection(dbCon);
            logger.debug("The transaction having TID = " + tidToBeCommitted + " was ROLLED BACK");
        }
        else
        	logger.debug("It was not necessary to explicitly roll back the transaction having TID = " + tidToBeCommitted + " because db conn was null");

        statusManager.setTidStatus(tidToBeCommitted, "ROLLED_BACK", dao);
    }

    /**
     * True only when this TID equals the oldest TID containing COMMIT; a null result from the scan
     * gives false.
     */
    private boolean isTheOldestTIDtoActuallyCOMMIT(String tidToBeCommitted, TidStatusManager statusManager)
    {
    	return (tidToBeCommitted.equals(getOldestTidToCOMMIT(statusManager)));
    }

}

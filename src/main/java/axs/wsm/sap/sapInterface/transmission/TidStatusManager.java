package axs.wsm.sap.sapInterface.transmission;

import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Object for managing TIDs and keeping track of them (status, command, timestamp,
 * connection and immediate execution flag), both in cache and in database
 */
public class TidStatusManager {
	/** logger */
	private final static Logger logger = Logger.getLogger("sap.task.tid_status_manager");
	/** status for a TID variable - being already checked; tried to be executed */
	public static final String CHECKED = "CHECKED";
	/** status for a TID variable - confirmed */
	public static final String CONFIRMED = "CONFIRMED";
	/** status for a TID variable - finished transaction - identified as committed */
	public static final String COMMITTED = "COMMITTED";
	/** status for a TID variable - finished transaction - identified as rolled back */
	public static final String ROLLED_BACK = "ROLLED_BACK";
	/** status for a TID variable - error during transaction execution */
	public static final String FAILED = "FAILED";
	/** status for a TID variable - put back failed */
	public static final String PUT_BACK_FAILURE = "PUT_BACK_FAILURE";
	/** status for a TID variable - executed successfully */
	public static final String EXECUTED = "EXECUTED";
	/** status for a TID variable - not executed yet */
	public static final String ENQUEUED = "ENQUEUED";
	/** status for a TID variable - which need for manual recovering */
	public static final String TO_BE_RECOVERED = "TO_BE_RECOVERED";
	/** status for a TID variable - already recovered */
	public static final String RECOVERED = "RECOVERED";
	
	/** tells recovering mode for TIDs - allows recovering of old TID/s */
	private static final boolean RECOVERING = true;
	/** tells not the recovering mode for TIDs - disallows recovering of old TID/s */
	private static final boolean NOT_RECOVERING = !RECOVERING;
	
	/**
	 * All five maps are keyed by TID and are accessed only under this object's monitor.
	 * insertIntoCache and removeFromCache always touch all five, but the recovering path fills
	 * only some of them.
	 */
	private Map<String,String> tidStatusCache = null;
	private Map<String,Timestamp> tidTimestampCache = null;
	private Map<String,Connection> tidConnCache = null;
	private Map<String,Integer> tidCommandCache = null;
	private Map<String,Boolean> tidImmediateExecCache = null;
	/** store here tids found with EXECUTED status and COMMIT command, so that their number of executions gets reset */
	private Vector<String> executedCommitAtStart = new Vector<String>();
	
	private boolean consistent = true;
	private boolean gotTids = false;

	/**
	 * count the TIDs stored into internal structures
	 * @return number of TIDs in cache
	 */
	public int getHowManyTidInqueue() {
		int rst = 0;
		
		synchronized(this) {
			logger.debug("getting how many TID are in queue");
			if(getTidStatusCache() == null) rst = 0;
			else rst = getTidStatusCache().size();
		}
		
		return rst;
	}
	
	/**
	 * count the TIDs having a command to be committed
	 * @return number of TIDs to be committed
	 */
	public int getHowManyTidToCommit() {
		int rst = 0;
		
		synchronized(this) {
			int counter = 0;
			logger.debug("getting How Many Tid To Commit ...");
			Iterator<String> it = getTids();
			if(it != null) {
				logger.debug("tids queue is not empty -> will scan TIDS looking for those to be COMMITTED");
				while(it.hasNext()) {
					String tid = it.next();
					Integer command = getTidCommand(tid);
					// ----- a TID counts if its command is COMMIT, or it has COMMIT without EXECUTE
					if(!TidCmdQueueHandler.isCOMMIT(command)
							&& (!TidCmdQueueHandler.hasCOMMIT(command) || TidCmdQueueHandler.hasEXECUTE(command))) {
						continue;
					}
					counter++;
					logger.debug("TID = " + tid + " is to be committed");
				}
			}
			if(counter > 0) {
				logger.debug("there are still " + counter + " TIDs to be committed");
			} else {
				logger.debug("there are not TIDs to be committed");
			}
			rst = counter;
		}
		
		return rst;
	}
	
	public boolean isGotTids() {
		return this.gotTids;
	}

	/**
	 * check whether there are actually TIDs stored into internal structures
	 * @return true if there is some object inside TID map, false otherwise
	 */
	public boolean thereAreTids() {
		boolean rst = false;
		int counter = 0;
		
		synchronized(this) {
			logger.debug("checking if there are TIDs");
			if(getTidStatusCache() != null) {
				rst = getTidStatusCache().size() > 0;
				counter = getTidStatusCache().size();
				logger.debug("found " + counter + " TIDs");
			} else {
				rst = false;
				logger.debug("there were no TIDs");
			}
		}
		
		return rst;
	}
	/**
	 * get all the TIDs stored into internal structures
	 * @return iterator to all TIDs, null if there is no cache
	 */
	public Iterator<String> getTids() {
		Iterator<String> value = null;
		
		synchronized(this) {
			logger.debug("gonna get TIDs");
			if(getTidStatusCache() != null) {
				// The iterator runs over the live key set. Callers iterate while holding this
				// object's monitor, since the maps change under it and HashMap iterators fail on
				// concurrent modification.
				value = getTidStatusCache().keySet().iterator();  // -------- get all TIDs
			}
		}
		
		return value;
	}
	/**
	 * compares two TIDs/timestamps
	 * @param tid1
	 * @param oldestTid
	 * @param oldestTid_timestamp
	 * @return oldest TID
	 */
	public String getOldestTid(String tid1,String oldestTid,Timestamp oldestTid_timestamp) {
		String rst = oldestTid;
		
		// look for the oldest one TIDs
		synchronized(this) {
			logger.debug("looking for the oldest TID");
			if(tid1 != null) {
				Timestamp tid_timestamp = getTidTimestamp(tid1);
				// A null current oldest, or one with no timestamp, is always replaced. Otherwise
				// tid1 wins only if it is strictly earlier, so on equal times the earlier-scanned
				// TID stays. A null tid1 returns oldestTid unchanged.
				if(oldestTid == null) {
					oldestTid = tid1;
					oldestTid_timestamp = tid_timestamp;
				} else if(oldestTid_timestamp == null) {
					oldestTid = tid1;
					oldestTid_timestamp = tid_timestamp;				
				} else if(tid_timestamp.getTime() < oldestTid_timestamp.getTime()) {
					oldestTid = tid1;
					oldestTid_timestamp = tid_timestamp;
				}
				rst = oldestTid;
			}
			logger.debug("Current oldest TID is " + oldestTid + " having timestamp " + (oldestTid_timestamp == null ? null : new Date(oldestTid_timestamp.getTime())));
		}
		
		return rst;
	}
	
	/**
	 * check whether a provided status is of CHECKED type
	 * @param status to be tested
	 * @return true if it is about CHECKED status
	 */
	public static boolean isCHECKED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(CHECKED);
		return rst;
	}
	/**
	 * check whether a provided status is of CONFIRMED type
	 * @param status to be tested
	 * @return true if it is about CONFIRMED status
	 */
	public static boolean isCONFIRMED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(CONFIRMED);
		return rst;
	}
	/**
	 * check whether a provided status is of COMMITTED type
	 * @param status to be tested
	 * @return true if it is about COMMITTED status
	 */
	public static boolean isCOMMITTED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(COMMITTED);
		return rst;
	}
	/**
	 * check whether a provided status is of ROLLED_BACK type
	 * @param status to be tested
	 * @return true if it is about ROLLED_BACK status
	 */
	public static boolean isROLLED_BACK(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(ROLLED_BACK);
		return rst;
	}
	/**
	 * check whether a provided status is of FAILED type
	 * @param status to be tested
	 * @return true if it is about FAILED status
	 */
	public static boolean isFAILED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(FAILED);
		return rst;
	}
	/**
	 * check whether a provided status is of PUT_BACK_FAILURE type
	 * @param status to be tested
	 * @return true if it is about PUT_BACK_FAILURE status
	 */
	public static boolean isPUT_BACK_FAILURE(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(PUT_BACK_FAILURE);
		return rst;
	}
	/**
	 * check whether a provided status is of EXECUTED type
	 * @param status to be tested
	 * @return true if it is about EXECUTED status
	 */
	public static boolean isEXECUTED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(EXECUTED);
		return rst;
	}
	/**
	 * check whether a provided status is of ENQUEUED type
	 * @param status to be tested
	 * @return true if it is about ENQUEUED status
	 */
	public static boolean isENQUEUED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(ENQUEUED);
		return rst;
	}
	/**
	 * check whether a provided status is of TO_BE_RECOVERED type
	 * @param status to be tested
	 * @return true if it is about TO_BE_RECOVERED status
	 */
	public static boolean isTO_BE_RECOVERED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(TO_BE_RECOVERED);
		return rst;
	}
	/**
	 * check whether a provided status is of RECOVERED type
	 * @param status to be tested
	 * @return true if it is about RECOVERED status
	 */
	public static boolean isRECOVERED(String status) {
		boolean rst = false;
		if(status == null) rst = false;
		else rst = status.equals(RECOVERED);
		return rst;
	}
	/**
	 * check whether a TID is already in internal structures
	 * @param tid_to_be_checked
	 * @return true if the queried TID is already in those structures
	 */
	public boolean isTidPresent(String tid_to_be_checked) {
		boolean rst = false;
		
		// check whether a TID is present in cache
		synchronized(this) {
			if(getTidStatusCache() == null) rst = false;
			else rst = getTidStatusCache().containsKey(tid_to_be_checked);
		}
		
		return rst;
	}

	/**
	 * check whether a TID is a valid one
	 * @param tid
	 * @return true if TID is valid/regular
	 */
	public boolean isAvalidTid(String tid) {
		boolean rst = true;
		// Null, empty and whitespace-only TIDs are all rejected.
		if(tid == null || tid.trim().equals("")) {
			rst = false;
			logger.debug("invalid TID = " + tid);
		}
		return rst;
	}
	
	
	public Timestamp getTidTimestamp(String tid) {
		Timestamp time = null;
		
		synchronized(this) {
			logger.debug("getting timestamp for TID = " + tid);
			// Returns null for a blank TID or an empty cache without touching the timestamp map.
			if(isAvalidTid(tid) && thereAreTids()) {
				time = getTidTimestampCache().get(tid);
			} else {
				time = null;
			}
		}
		
		return time;
	}
	/**
	 * return ordered (by time) list of TIDs
	 * @return ordered TIDs by time inserted
	 */
	public String[] getTidsOrderedByTime() {
		String[] orderedTids = null;
		
		synchronized(this) {
			logger.debug("getting TIDs ordered by time");
			if(thereAreTids()) {
				String[] tids = null;
				long[] times = null;
				Map<Long,List<Integer>> index = null;
				
				tids = getArrayOfTids();                      // --- get an array of TIDs
				times = getLongTimes();                       // --- get an array of times
				// Must run before Arrays.sort below, which sorts times in place.
				index = getTimesIndex(times);                 // --- get an array of positions
				Arrays.sort(times);                           // --- sort the times array
				logger.debug("timestamps were ordered");
				
				orderedTids = new String[tids.length];
				for(int i=0;i<times.length;i++) {
					// Positions are recorded before sorting, so index maps each sorted time back
					// to its unsorted slots, taken in turn. For example, times [30,10,20] give
					// index {30:[0],10:[1],20:[2]}; after sorting to [10,20,30] the result is
					// tids[1], tids[2], tids[0]. Equal times [10,10] give {10:[0,1]}: both TIDs.
					orderedTids[i] = tids[index.get(new Long(times[i])).remove(0)];
				}
			}
			logger.debug("got " + (orderedTids == null ? 0 : orderedTids.length) + " TIDs ordered by time");
		}
		return orderedTids;
	}
	
	/**
	 * update internal structures with status and command 
	 * @param tid
	 * @param status
	 * @param command
	 * @param recovering
	 * @throws Exception in case something wrong happened
	 */
	private void setTidStatusAndCommand(String tid,String status,int command,boolean recovering,SapDao dao) throws Exception {
		
		Connection conn = null;
		
		synchronized(this) {
			logger.debug("setting status and command for TID = " + tid);
			if(isAvalidTid(tid)) {
				String cached_status = getTidStatus(tid);
				Integer cached_command = getTidCommand(tid);
				try {
					conn = HrPdcListenerLauncher.getPooledConnection();              // ----- getting connection from pool
					// A brand-new TID is inserted as CHECKED, and only the command is then set
					// from the caller; the status argument is ignored on this path. In recovering
					// mode a TID missing from the cache still goes through the update path.
					if(!isTidPresent(tid) && !recovering) {
						logger.debug("will insert a new TID (" + tid + ")");
						insertNewTid(tid, conn,dao);
						logger.debug("will update the (now) existing TID (" + tid + ")");
						updateExistingTidCmd(tid,command,conn,dao);
					} else {
						if(status == null) {
							logger.error("pretending to update status of TID " + tid + ", having status " + getTidStatus(tid) + ", using status " + status + (recovering ? " - while recovering" : ""));
							// Thrown inside the try, so it is caught below, rolled back, logged
							// and passed on to the caller.
							throw new Exception();
						}
						String old_status = getTidStatus(tid);
						String old_command = TidCmdQueueHandler.getDescription(getTidCommand(tid));                                 // ----- prints old condition
						logger.debug("TID (" + tid + ") -> from " + old_status + " / " + TidCmdQueueHandler.getDescription(getTidCommand(tid)) + "  to  " + status + " / " + TidCmdQueueHandler.getOperationDescription(command));
						updateExistingTidStatus(tid,status,conn,dao);
						updateExistingTidCmd(tid,command,conn,dao);
						logger.debug("the status of transaction having TID = " + tid + " was changed from " + old_status + " to " + status + " and its command was changed from " + old_command + " to " + TidCmdQueueHandler.getOperationDescription(command));
					}
					logger.debug("execute commit");
					// Status and command are committed together on one pooled connection, so the
					// table never holds the new status with the old command.
					conn.commit();                              // ----- to make it right at db level
					
					logSetStatus(tid, status);
				} catch(Exception e) {
					if(conn != null) {
						logger.debug("execute rollback");
						conn.rollback();
					}
					// ---- rollback cache
					if(cached_status == null) removeFromCache(tid);
					else { getTidStatusCache().put(tid,cached_status); getTidCommandCache().put(tid,cached_command); }
					
					logger.error("While trying to set both status (" + status + ") and command (" + command + ") for TID = " + tid, e );
					throw e;
				} finally {
					HrPdcListenerLauncher.closeTransactionAndConnection(conn);       // ------------------------- close connection
				}
			} else {
				logger.error("tried to insert invalid RFC Transaction ID " + tid + " -> it was not inserted");
			}
		}
	}
	public boolean isConsistent() {
		return this.consistent;
	}
	public void setConsistent(boolean consistent) {
		// Only a false value is logged, and it is logged as fatal.
		if(!consistent) {
			logger.fatal("A not consistent TID was found");
		}
		this.consistent = consistent;
	}
	
	/**
	 * recover a previously saved TID by properly setting a status and command for it
	 * @param rs
	 * @return count of already handled TIDs
	 * @throws Exception in case something wrong happened
	 */
	private int recoverStatus(ResultSet rs,int count, SapDao dao) throws Exception {
		
		String tid = null;
		String status = null;
		Timestamp time = null;
		int command;
		
		tid = rs.getString("tid");
		status = rs.getString("status");
		time = rs.getTimestamp("time");
		command = rs.getInt("command");
		// Checked on the status as read from the row, before the handlers below rewrite it to
		// TO_BE_RECOVERED. Checking after that rewrite would never match EXECUTED.
		if(isEXECUTED(status) && TidCmdQueueHandler.isCOMMIT(new Integer(command))) {  // if it is executed and has to be committed - store it so that its number of executions gets reset
			this.executedCommitAtStart.add(tid);
		}
		
		String newStatus = "";
		if(!isExecutedForSAP(status)) {
			newStatus = handleOtherThanExecutedForSAP(tid, status, command, time,dao);
		} else {
			newStatus = handleExecutedForSAP(tid, status, command, time,dao);		
		}
		logger.debug("- (" + (++count) + ") - [TID=" + tid + "], [status=" + newStatus + "], [timestamp=" + (time == null ? null : new Date(time.getTime())) + "]");
		
		return count;
	}
	/**
	 * getting TID timestamp cache
	 * @return TID timestamp cache
	 */
	private Map<String,Timestamp> getTidTimestampCache() {
		synchronized(this) {
			return tidTimestampCache;
		}
	}
	private Map<String,Connection> getTidConnCache() {
		synchronized(this) {
			return tidConnCache;
		}
	}
	private Map<String,String> getTidStatusCache() {
		synchronized(this) {
			return tidStatusCache;
		}
	}
	private Map<String,Integer> getTidCommandCache() {
		synchronized(this) {
			return tidCommandCache;
		}
	}
	private Map<String,Boolean> getTidImmediateExecCache() {
		synchronized(this) {
			return tidImmediateExecCache;
		}
	}
	
	/**
	 * setting TID status (in table and in cache)
	 * @param tid
	 * @param status
	 * @throws Exception that has to be handled by caller
	 */
	public void setTidStatus(String tid,String status,SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("will set TID status");
			if(isAvalidTid(tid)) {
				if(isTidPresent(tid)) {
					if(status == null) {
						logger.error("pretending to update status of TID " + tid + ", having status " + getTidStatus(tid) + ", using status " + status);
						throw new Exception();
					}
					String old_status = getTidStatus(tid);
					transactionUpdateExistingTidStatus(tid,status,dao);
					logger.debug("the status of transaction having TID = " + tid + " was changed from " + old_status + " to " + status);
				} else {
					// A TID not yet cached is inserted as CHECKED whatever status was asked for.
					// status is overwritten so the log check below compares against CHECKED.
					transactionInsertNewTid(tid,dao);
					status = CHECKED;
				}
				logSetStatus(tid, status);
			} else {
				logger.error("tried to insert invalid RFC Transaction ID " + tid + " -> it was not inserted");
			}
		}
	}
	
	/**
	 * updates the status of an existing TID inside its own transaction
	 * @param tid
	 * @param status
	 * @throws Exception in case the update fails (the cached status is then restored)
	 */
	private void transactionUpdateExistingTidStatus(String tid,String status,SapDao dao) throws Exception {
		Connection conn = null;
		String old_status = getTidStatus(tid);
		// Failures are rolled back, logged and rethrown, and the cache gets its old status back.
		try {
			conn = HrPdcListenerLauncher.getPooledConnection();
			updateExistingTidStatus(tid,status,conn,dao);
			logger.debug("execute commit");
			conn.commit();
		} catch(Exception e) {
			if(HrPdcListenerLauncher.isNotClose(conn, logger)) {
				logger.debug("execute rollback");
				conn.rollback();
			}
			getTidStatusCache().put(tid,old_status);
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			HrPdcListenerLauncher.closeTransactionAndConnection(conn);
		}
	}
	
	/**
	 * inserts a new TID inside its own transaction
	 * @param tid
	 * @throws Exception in case the insert fails (the TID is then left out of the cache)
	 */
	private void transactionInsertNewTid(String tid,SapDao dao) throws Exception {
		Connection conn = null;
		// As with the status update, an insert failure is rolled back, logged and rethrown, and
		// the TID is taken out of the cache again.
		try {
			conn = HrPdcListenerLauncher.getPooledConnection();
			insertNewTid(tid,conn,dao);
			logger.debug("execute commit");
			conn.commit();
		} catch(Exception e) {
			if(HrPdcListenerLauncher.isNotClose(conn, logger)) {
				logger.debug("execute rollback");
				conn.rollback();
			}
			removeFromCache(tid);
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			HrPdcListenerLauncher.closeTransactionAndConnection(conn);
		}
	}
	
	/**
	 * Compares the requested status with what is now cached, after a change that did not throw.
	 */
	private void logSetStatus(String tid, String status) {
		String cache_status = null;
		boolean success = false;
		
		// ------------------- check if status change was successful (in cache)
		cache_status = getTidStatus(tid);   
		if(status == null) success = cache_status == null;
		else success = status.equals(cache_status);
		if(!success) {
			logger.error(
					"the status you tried to set for TID = " + tid + 
					" is not compatible with that" +
					" actually set (" + getTidStatus(tid) + ")"
			);
		} else {
			logger.debug("The status of TID = " + tid + " was set to " + status);
		}
	}
	/**
	 * getting status for a specified TID (from cache)
	 * @param tid
	 * @return status for provide TID, null if tid is not valid or it does not exist
	 */
	public String getTidStatus(String tid) {
		String status = null;
		
		synchronized(this) {
			// All five maps are created together in the constructor, so checking the command map
			// stands for the status map too.
			if(isAvalidTid(tid) && getTidCommandCache() != null) {
				status = getTidStatusCache().get(tid);
			}
		}
		
		return status;
	}
	
	/**
	 * setting TID command (in table and in cache)
	 * @param tid
	 * @param command
	 * @throws Exception that has to be handled by caller
	 */
	public void setTidCommand(String tid,int command,SapDao dao) throws Exception {
		synchronized(this) {
			// Same monitor as setCachedTidCommand; the lock is reentrant, so the nested synchronized
			// block does not block.
			setCachedTidCommand(tid, command,dao);
		}
	}
	
	/**
	 * setting TID command (in table and in cache) for a TID already present in cache
	 * @param tid
	 * @param command
	 * @throws Exception that has to be handled by caller
	 */
	public void setCachedTidCommand(String tid,int command,SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("will try to set command " + TidCmdQueueHandler.getOperationDescription(command) + " to TID = " + tid);
			// Nothing happens, and nothing is logged, when the TID is blank or the cache is empty.
			if(isAvalidTid(tid) && thereAreTids()) {
				if(isTidPresent(tid)) {
					// NO_OPER is only warned about; the update below still runs.
					if(command == TidCommandConstants.NO_OPER) {
						logger.warn("pretending to update command of TID " + tid + ", having command " + getTidCommand(tid) + ", using command " + TidCmdQueueHandler.getOperationDescription(command));
					}
					Integer old_command = getTidCommand(tid);
					transactionUpdateExistingTidCmd(tid,command,dao);
					logger.debug("the command of transaction having TID = " + tid + " was changed from " + TidCmdQueueHandler.getDescription(old_command) + " to " + TidCmdQueueHandler.getOperationDescription(command));
				} else {
					logger.error("just tried to set command " + TidCmdQueueHandler.getOperationDescription(command) + " for a TID (" + tid + ") not present in cache -> command was not changed");
				}
			}
		}
	}
	
	/**
	 * updates the command of an existing TID inside its own transaction
	 * @param tid
	 * @param command
	 * @throws Exception in case the update fails (the cached command is then restored)
	 */
	private void transactionUpdateExistingTidCmd(String tid,int command,SapDao dao) throws Exception {
		Connection conn = null;
		Integer old_command = getTidCommand(tid);
		// Same contract as the other transaction helpers: the exception is logged after rollback
		// and rethrown, and the cache gets its old command back.
		try {
			conn = HrPdcListenerLauncher.getPooledConnection();
			updateExistingTidCmd(tid,command,conn,dao);
			logger.debug("execute commit");
			conn.commit();
		} catch(Exception e) {
			if(conn != null) {
				logger.debug("execute rollback");
				conn.rollback();
			}
			getTidCommandCache().put(tid,old_command);
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			HrPdcListenerLauncher.closeTransactionAndConnection(conn);
		}
	}
	
	/**
	 * getting the command of a TID (from cache)
	 * @param tid
	 * @return tid corresponding command, null if tid is not valid or it does not exist
	 */
	public Integer getTidCommand(String tid) {
		Integer command = null;
		
		synchronized(this) {
			if(isAvalidTid(tid) && getTidCommandCache() != null) {
				command = getTidCommandCache().get(tid);
			} else {
				command = null;
			}
		}
		
		return command;
	}
	
	/**
	 * removing from cache and table all informations about a specified TID
	 * @param tid
	 */
	public void removeTid(String tid,SapDao dao) throws Exception {
		synchronized(this) {
			deleteTid(tid,dao);
			logger.debug("TID=" + tid + " was removed");
		}
	}
	
	/**
	 * look for the oldest transaction having an EXECUTE command
	 * @return oldest TID to be executed, null if there is none
	 */
	public String getOldestTidToBeExecuted() {
		String oldestTid = null;
		synchronized(this) {
			Timestamp oldestTid_timestamp = null;
			String tid = null;
			String status = null;
			Integer command = null;
			logger.debug("getting oldest tid to be executed");
			if(thereAreTids()) {
				logger.debug("getting oldest TID to be executed");
				Iterator<String> it = getTids();
				if(it.hasNext()) {
					while(it.hasNext()) {
						tid = it.next();
						status = this.getTidStatus(tid);
						command = this.getTidCommand(tid);
						// The status is not checked here; any TID whose command includes EXECUTE
						// is a candidate.
						if(TidCmdQueueHandler.hasEXECUTE(command)) {
							oldestTid = this.getOldestTid(tid, oldestTid, oldestTid_timestamp);
							// getOldestTid returns only the TID, so the timestamp of the current
							// oldest is read again before the next comparison.
							oldestTid_timestamp = this.getTidTimestamp(oldestTid);
						}
					}
				}
			}
			if(oldestTid != null) {
				logger.debug("A TID (" + tid + ") having status = " + status + " and command = " + TidCmdQueueHandler.getDescription(command) + " was found");
			} else {
				logger.debug("cannot say which is the next TID to be executed" + " because there is not any inside queue");
			}
		}
		return oldestTid;
	}
	/**
	 * check whether there are TIDs that has not been executed
	 * @return oldest TID checked and ready to be executed
	 */
	public String getOldestTidNeverExecuted() {
		
		String oldestTid = null;
		
		synchronized(this) {
			Timestamp oldestTid_timestamp = null;
			String tid = null;
			String status = null;
			Integer command = null;
			
			logger.debug("getting oldest never executed");
			if(this.thereAreTids()) {
				logger.debug("getting oldest TID never executed");
				Iterator<String> it = this.getTids();
				if(it.hasNext()) {
					while(it.hasNext()) {
						tid = it.next();
						status = this.getTidStatus(tid);
						command = this.getTidCommand(tid);
						// Only TIDs still CHECKED with a TO_EXECUTE command count as never
						// executed.
						if(isCHECKED(status)) {
							if(TidCmdQueueHandler.hasTO_EXECUTE(command)) {
								oldestTid = this.getOldestTid(tid, oldestTid, oldestTid_timestamp);
								// The timestamp is re-read for the same reason as in
								// getOldestTidToBeExecuted: getOldestTid does not hand it back.
								oldestTid_timestamp = this.getTidTimestamp(oldestTid);
							}
						}
					}
				}
			}
			
			if(oldestTid != null) {
				logger.debug("A TID (" + tid + ") having status = " + status + " and command = " + TidCmdQueueHandler.getDescription(command) + " was found being the oldest never being executed");
			} else {
				logger.debug("cannot say which is the next TID never executed" + " because there is not any inside queue");
			}
		}
		
		return oldestTid;
	}
	
	
	/**
	 * setting TID status (in table and in cache)
	 * @param tid
	 * @param status
	 * @throws Exception that has to be handled by caller
	 */
	private void setNonNullTidStatus(String tid,String status,int command,boolean recovering,SapDao dao) throws Exception {
		synchronized(this) {
			if(tid == null) {
				logger.error("Invalid TID (NULL) for enhanced handling (setting status)");
				throw new Exception();
			}
			setTidStatusAndCommand(tid,status,command,recovering,dao);
		}
	}
	
	/**
	 * reset the number of executions for those TIDs having an EXECUTED STATUS and a COMMIT command
	 * @param dao
	 * @throws Exception in case something wrong happened
	 */
	public void resetTidNumOfExec(SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("gonna set number of executions");
			if(this.executedCommitAtStart != null && this.executedCommitAtStart.size() > 0) {
				Connection conn = null;
				String[] tids = null;
				
				// All resets share one transaction, so either every listed TID is reset or none
				// is, and the exception is rethrown to the gather.
				try {
					conn = HrPdcListenerLauncher.getPooledConnection();
					tids = this.executedCommitAtStart.toArray(new String[this.executedCommitAtStart.size()]);
					for(int i=0;i<tids.length;i++) {
						dao.resetSapItemNumOfExec(conn,tids[i]);
					}
					logger.debug("execute commit");
					conn.commit();
					logger.debug("number of executions was reset");
				} catch(Exception e) {
					logger.debug("execute rollback");
					if(conn != null) conn.rollback();
					logger.error(
							"while resetting number of executions," +
							e.getMessage()
					);
					throw e;
				} finally {
					HrPdcListenerLauncher.closeTransactionAndConnection(conn);
				}
			}
		}
	}
	
	/**
	 * setting TID status (in table and in cache)
	 * @param tid
	 * @param status
	 * @throws Exception that has to be handled by caller
	 */
	public void setNonNullTidStatus(String tid,String status,int command,SapDao dao) throws Exception {
		synchronized(this) {
			if(tid == null) {
				logger.error("Invalid TID (NULL) for enhanced handling (setting status)");
				throw new Exception();
			}
			setTidStatusAndCommand(tid,status,command,NOT_RECOVERING,dao);
		}
	}
	
	public void setTidStatus(String tid,String status,Integer command,boolean recovering,SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("gonna set TID status");
			// A null command is passed on as NO_OPER.
			setNonNullTidStatus(tid,status,(command == null ? TidCommandConstants.NO_OPER : command.intValue()),recovering,dao);
		}
	}
	public void setTidStatus(String tid,String status,Integer command,SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("gonna set TID status and command");
			setNonNullTidStatus(tid,status,(command == null ? TidCommandConstants.NO_OPER : command.intValue()),dao);
		}
	}
	public void updateTidConn(String tid,Connection conn) throws Exception {
		synchronized(this) {
			logger.debug("gonna update TID connection");
			if(tid == null) {
				logger.error("Invalid TID (NULL) for enhanced handling (setting connections)");
				throw new Exception();
			}
			setTidDbConnection(tid,conn);
		}
	}
	/**
	 * sets the DB Connection in TID map
	 * @param tid
	 * @param conn
	 */
	public void setTidDbConnection(String tid,Connection conn) {
		
		synchronized(this) {
			if(isAvalidTid(tid) && getTidConnCache() != null) {
				getTidConnCache().put(tid, conn);
			}
		}
	}
	/**
	 * gets the DB Connection attached to provided TID
	 * @param tid
	 * @return the DB Connection
	 */
	public Connection getTidDbConnection(String tid) {
		Connection conn = null;
		
		synchronized(this) {
			if(isAvalidTid(tid) && getTidConnCache() != null) {
				conn = getTidConnCache().get(tid);
			} else {
				conn = null;
			}
		}
		
		return conn;
	}
	
	/**
	 * removing entry specified by provided TID key (either from cache and db)
	 * @param tid
	 * @throws Exception in case the delete is not properly done both into db and cache
	 */
	private void deleteTid(String tid,SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("will delete TID = " + tid + "...");
			Connection conn = null;
			
			// Old values are taken before anything changes, so the catch can restore the cache
			// entry if the database delete fails.
			String old_status = getTidStatusCache().get(tid);
			Timestamp old_time = getTidTimestampCache().get(tid);
			Integer old_command = getTidCommandCache().get(tid);
			Connection old_conn = getTidConnCache().get(tid);
			Boolean old_immediate = getTidImmediateExecCache().get(tid);
			
			try {
				conn = HrPdcListenerLauncher.getPooledConnection();              // ----- getting connection from pool
				// A TID not in the status cache is treated like a missing connection: the method
				// throws before touching the table.
				if(conn == null || old_status == null) {
					logger.error("Unable to get a DB connection needed to delete TID " + tid);
					throw new Exception();
				}
				dao.removeExistingTid(conn, tid);                   /// ------------ db update performed
				removeFromCache(tid);                               /// ------------ cache update performed
				logger.debug("execute commit");
				conn.commit();          // ---------------------------------------- commit db
				logger.debug("a TID (" + tid + ") was just deleted (in RFC queue)");
			} catch(Exception e) {
				// ---- rollback cache (a TID that was not cached stays out of it)
				if(old_status != null) insertIntoCache(tid,old_status,old_time,old_conn,old_command,old_immediate);
				if(conn != null) {
					logger.debug("execute rollback");
					conn.rollback();
				}
				logger.error(
						"rolled back while trying to delete an existing TID " + tid + 
						" -> the key was not " +
						"deleted neither from cache nor from db,"
						+ e.getMessage()
				);
				throw e;
			} finally {
				HrPdcListenerLauncher.closeTransactionAndConnection(conn);       // ------------------------- close connection obtained from pool
				logger.debug("Closing DB conn (" + old_conn + ") related to TID = " + tid + " ...");
				// The TID's own connection is closed on success and on failure alike, so it must
				// not be used after removeTid.
				HrPdcListenerLauncher.closeTransactionAndConnection(old_conn);   // ------------------------- always close DB connection for current TID
			}
		}
	}
	
	private void removeFromCache(String tid) {
		getTidStatusCache().remove(tid);                 /// ------------ cache update performed
		getTidTimestampCache().remove(tid);              /// ------------ cache update performed
		getTidCommandCache().remove(tid);
		getTidConnCache().remove(tid);
		getTidImmediateExecCache().remove(tid);
	}
	
	/**
	 * updates an entry specified by provided TID key (into both cache and db)
	 * @param tid
	 * @param status
	 * @throws Exception in case the update is not properly done both into db and cache
	 */
	private void updateExistingTidStatus(String tid,String status,Connection conn,SapDao dao) throws Exception {
		
		synchronized(this) {
			logger.debug("will update existing TID...");
			try {
				if(conn == null) {
					logger.error("Unable to get a DB connection needed to enqueue a new TID " + tid);
					throw new Exception("Unable to get a DB connection");
				}
				// The table is updated before the cache, so if the update throws, the cache keeps
				// the old status. Commit and rollback belong to the caller, which owns conn.
				dao.updateExistingTidStatus(conn,tid,status);           /// ------------ db update performed
				getTidStatusCache().put(tid, status);                  /// ------------ cache update performed
				logger.debug("a TID (" + tid + ") was just updated (in RFC queue) with status " + status);
			} catch(Exception e) {
				logger.error(
						"rolled back while trying to update an existing TID " + tid + 
						" -> the key was not " +
						"deleted neither from cache nor from db,"
						+ e.getMessage()
				);
				throw e;
			}
		}
	}
	
	/**
	 * updates an entry specified by provided TID key (into both cache and db)
	 * @param tid
	 * @param command
	 * @throws Exception in case the update is not properly done both into db and cache
	 */
	private void updateExistingTidCmd(String tid,int command,Connection conn,SapDao dao) throws Exception {
		
		synchronized(this) {
			logger.debug("will update existing TID...");
			try {
				if(conn == null) {
					logger.error("Unable to get a DB connection needed update command of TID " + tid);
					throw new Exception("Unable to get a DB connection");
				}
				// Table first, then cache, as in the status update; the caller commits.
				dao.updateExistingTidCommand(conn,tid,command);                    // ----------------- update tid command into table
				getTidCommandCache().put(tid,new Integer(command));               // ----------------- update tid command into cache
				logger.debug("a TID (" + tid + ") was just updated (in RFC queue) with command " + TidCmdQueueHandler.getOperationDescription(command));
			} catch(Exception e) {
				logger.error(
						"rolled back while trying to update an existing TID (" + tid + ") " +
						"command -> the key was not " +
						"deleted neither from cache nor from db,"
						+ e.getMessage()
				);
				throw e;
			}
		}
	}
	
	/**
	 * inserts a new entry specified by provided TID key (both into cache and db)
	 * @param tid
	 * @throws Exception in case the insertion is not properly done both into db and cache
	 */
	private void insertNewTid(String tid,Connection conn,SapDao dao) throws Exception {
		Timestamp time = null;

		synchronized(this) {
			logger.debug("will insert new TID...");
			try {
				if(conn == null) {
					logger.error("Unable to get a DB connection needed to enqueue a new TID " + tid);
					throw new Exception("Unable to get a DB connection");
				}
				time = dao.insertNewTid(conn, tid);
				// A new entry starts as CHECKED with no connection and a null immediate-exec flag,
				// and the timestamp comes from the table insert.
				insertIntoCache(tid,CHECKED,time,null,new Integer(TidCommandConstants.TO_EXECUTE),null);  // --------------- cache update performed
				logger.debug(
						"a new TID (" + tid + ") was just inserted into RFC queue, with status " + CHECKED + " command " + TidCmdQueueHandler.getOperationDescription(TidCommandConstants.NO_OPER) + 
						" and timestamp " + new Date(time.getTime())
				);
			} catch(Exception e) {
				// Only the status entry is removed on failure; the other maps keep whatever
				// insertIntoCache had already put in them.
				if(getTidStatusCache() != null && getTidStatusCache().containsKey(tid)) {
					getTidStatusCache().remove(tid);                 /// ------------ cache update performed
				}
				logger.error(
						"rolled back while trying to save a new TID " + tid + 
						" -> the new key was not " +
						"inserted neither into cache nor in db,"
						+ e.getMessage()
				);
				throw e;
			}
		}
	}
	
	/**
	 * inserts a new entry into cache specified by provided TID key
	 * @param tid
	 */
	private void insertIntoCache(String tid,String status,Timestamp time,Connection conn,Integer command,Boolean immediateExec) {
		synchronized(this) {
			getTidStatusCache().put(tid,status);           // ------- set status
			getTidTimestampCache().put(tid,time);          // ------- set time
			getTidConnCache().put(tid,conn);      // -------- set connection ----- also a null connection is mapped
			getTidCommandCache().put(tid,command);      // -------- set command ----- 
			getTidImmediateExecCache().put(tid,immediateExec);    // ----------- set immediate-exec
		}
	}
	
	/**
	 * constructor. It will initialize the empty TID caches.
	 */
	public TidStatusManager() {
		// The maps are always null at this point, so they are always created, empty. They are
		// filled from the table only by gatherAllSavedTids.
		if(getTidStatusCache() == null) {
			try {
				setTidTimestampCache(new HashMap<String,Timestamp>());
				setTidConnCache(new HashMap<String,Connection>());
				setTidCommandCache(new HashMap<String,Integer>());
				setTidStatusCache(new HashMap<String,String>());
				setTidImmediateExecCache(new HashMap<String,Boolean>());
				// gotTids is set once the empty caches exist; no rows have been read yet.
				setGotTids(true);
				logger.debug("All the existing TID were gathered from DB");
			} catch(Exception e) {
				logger.error("Was unable to gather existing TIDs from DB", e);
			}
		}
	}
	
	/**
	 * get TIDs from database and recover the status of each of them
	 * @param dao
	 * @return an empty map
	 * @throws Exception in case something wrong happened
	 */
	public Map gatherAllSavedTids(SapDao dao) throws Exception {
		Connection conn = null;
		ResultSet rs = null;
		int counter = 0;
		Map idAssignedToQueue = new HashMap();      // ----------- no transactions at the moment
		
		try {
			conn = HrPdcListenerLauncher.getPooledConnection();     // ---------------------- get a connection to DB
			if(conn == null) {
				logger.error("Unable to get a DB connection needed to gather all saved TIDs from db");
				throw new Exception();
			}
			
			rs = dao.gatherOrderedTids(conn);
			if(thereAreRecords(rs)) {
				logger.debug("Found these SAP transactions:");
				// The list is rebuilt on each gather so that only TIDs read in this pass have
				// their execution count reset.
				this.executedCommitAtStart = new Vector<String>();
				while(rs.next()) {
					counter = this.recoverStatus(rs,counter,dao);
				}
				
				logger.debug("gonna reset the number of executions of those TIDs found being EXECUTED/COMMIT");
				// The reset happens after every row has been recovered, because recoverStatus is
				// what fills executedCommitAtStart.
				this.resetTidNumOfExec(dao);
			}
			
			logger.debug(counter + " transaction TIDs were found inside listener queue");
			
			setConsistent(true);
		} catch(Exception e) {
			logger.error("While trying to gather all saved TIDs from DB (sap_task_rfc_tid)," + e.getMessage());
			throw e;
		} finally {
			HrPdcListenerLauncher.closeTransactionAndConnection(conn);                   // --- make sure to close the connection with database
		}

		// Always returns the new empty map; no TIDs are put into it.
		return idAssignedToQueue;
	}
	
	private boolean thereAreRecords(ResultSet rs) throws SQLException {
		return rs.isBeforeFirst();
	}
	
	private boolean isExecutedForSAP(String status) {
		boolean rst = false;
		// A null status counts as executed, so the TID goes to handleExecutedForSAP, where no
		// branch matches and the status stays null.
		if(status == null) rst = true;
		else if(isENQUEUED(status) || isEXECUTED(status) || isPUT_BACK_FAILURE(status)) rst = true;
		return rst;
	}
	
	private String handleOtherThanExecutedForSAP(String tid,String status,int command,Timestamp time,SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("gonna handle Other Than Executed For SAP");
			
			// Only CHECKED with TO_EXECUTE and FAILED with TO_ROLLBACK are rewritten to
			// TO_BE_RECOVERED. Every other status, listed or not, is stored again unchanged with
			// its saved command.
			if(isCHECKED(status) && TidCmdQueueHandler.isTO_EXECUTE(command)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			} else if(isFAILED(status) && TidCmdQueueHandler.isTO_ROLLBACK(command)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			} else if(isROLLED_BACK(status) || isCOMMITTED(status) || isCONFIRMED(status) || isTO_BE_RECOVERED(status) || isRECOVERED(status)) {
				// nothing - to not recover
			} 
			
			// Stored with RECOVERING set, so setTidStatusAndCommand takes its update branch even
			// though the TID is not cached yet. The update puts the status and command into the
			// cache and table, but adds no timestamp, connection or immediate-exec entry.
			this.setTidStatus(tid, status, new Integer(command),RECOVERING,dao);
			// These two puts give a recovered TID its connection and timestamp entries, which the
			// recovering path does not create. The connection is null because no transaction is
			// open for it after a restart, and the time comes from the saved row.
			getTidConnCache().put(tid, null);                                // ----- no connection
			getTidTimestampCache().put(tid, time);                           // ----- insert proper timestamp
		}
		
		return status;
	}
	private String handleExecutedForSAP(String tid,String status,int command,Timestamp time,SapDao dao) throws Exception {
		synchronized(this) {
			logger.debug("gonna handle Executed (" + status + ") For SAP");
			
			// ----- any TID left enqueued, executed or failed to put back is marked to be recovered
			if(isENQUEUED(status) && TidCmdQueueHandler.isEXECUTE(command)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			} else if(isEXECUTED(status) && TidCmdQueueHandler.isTO_COMMIT(command)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			} else if(isEXECUTED(status)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			} else if(isENQUEUED(status)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			} else if(isPUT_BACK_FAILURE(status) && TidCmdQueueHandler.isEXECUTE(command)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			} else if(isPUT_BACK_FAILURE(status)) {
				status = TO_BE_RECOVERED;
				command = TidCommandConstants.TO_RECOVER;
			}
			
			this.setTidStatus(tid, status, new Integer(command),RECOVERING,dao);
			// As in the other handler, the recovering update leaves out the connection and
			// timestamp entries, so they are filled here with no connection and the saved row's
			// time.
			getTidConnCache().put(tid, null);                                // ----- no connection
			getTidTimestampCache().put(tid, time);                           // ----- insert proper timestamp
		}
		
		return status;
	}
	
	private void setTidStatusCache(Map<String,String> tidStatusCache) {
		this.tidStatusCache = tidStatusCache;
	}
	private void setTidTimestampCache(Map<String,Timestamp> tidTimestampCache) {
		this.tidTimestampCache = tidTimestampCache;
	}
	private void setTidConnCache(Map<String,Connection> tidConnCache) {
		this.tidConnCache = tidConnCache;
	}
	private void setTidCommandCache(Map<String,Integer> tidCommandCache) {
		this.tidCommandCache = tidCommandCache;
	}
	private void setTidImmediateExecCache(Map<String,Boolean> tidImmediateExecCache) {
		this.tidImmediateExecCache = tidImmediateExecCache;
	}
	private void setGotTids(boolean gotTids) {
		this.gotTids = gotTids;
	}
	
	/**
	 * map each time to its positions inside provided array
	 * @param times
	 * @return map of time -> list of positions, null if there are no times
	 */
	private Map<Long,List<Integer>> getTimesIndex(long[] times) {
		logger.debug("getting index of timestamps");
		Map<Long,List<Integer>> index = null;
		// Returns null for null or empty input rather than an empty map.
		if(times != null && times.length > 0) {
			index = new HashMap<Long,List<Integer>>();
			for(int i=0;i<times.length;i++) {
				if(!index.containsKey(new Long(times[i]))) index.put(new Long(times[i]), new ArrayList<Integer>());
				index.get(new Long(times[i])).add(new Integer(i));
			}
		}
		return index;
	}
	
	/**
	 * get the timestamps of all TIDs as milliseconds
	 * @return array of times, null if there are none
	 */
	private long[] getLongTimes() {
		Timestamp[] timestamps = getArrayOfTimes();
		long[] times = null;
		// Returns null for no timestamps; getTidsOrderedByTime calls this only after thereAreTids.
		if(timestamps.length > 0) {
			times = new long[timestamps.length];
			for(int i=0;i<times.length;i++) {
				times[i] = timestamps[i].getTime();
			}
		}
		return times;
	}
	
	private Timestamp[] getArrayOfTimes() {
		Collection<Timestamp> values = getTidTimestampCache().values();
		return values.toArray(new Timestamp[values.size()]);
	}
	
	private String[] getArrayOfTids() {
		String[] tids = null;
		
		synchronized(this) {
			logger.debug("getting array of TIDs");
			Iterator<String> it = getTids();
			// Returns null rather than an empty array when there are no TIDs.
			if(it.hasNext()) {
				List<String> list = new ArrayList<String>();
				while(it.hasNext()) {
					list.add(it.next());
				}
				tids = list.toArray(new String[list.size()]);
			}
		}
		
		return tids;
	}
	
}

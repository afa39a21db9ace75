/*
 * Starts, watches and stops one ProcListener running on its own thread, and offers static JDBC
 * helpers for taking, checking, rolling back and committing pooled connections. The constructor
 * picks a database-specific DAO, whose parameters later configure the listener and the restart
 * timeout. The public start, stop and restart methods all lock one mutex. Java monitors are
 * reentrant, so restartIdocListener and the failure path of startAll can call stopAll and startAll
 * while already holding it. The listener and its thread are created together in startNewListener
 * and dropped together in finishListener.
 */
package axs.wsm.sap.hrPdc.programs;

import axs.Version;
import axs.util.thread.ThreadUtils;
import axs.wsm.data.DBManager;
import axs.wsm.sap.CoreSapParam;
import axs.wsm.sap.DaemonSapTask;
import axs.wsm.sap.sapInterface.programs.ProcListener;
import axs.wsm.sap.sapInterface.util.AxsConsts;
import axs.wsm.sap.sapInterface.util.data.BaseSqlSapDao;
import axs.wsm.sap.sapInterface.util.data.MsSqlSapDao;
import axs.wsm.sap.sapInterface.util.data.OraSapDao;
import axs.wsm.sap.sapInterface.util.data.PostgreSqlSapDao;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class HrPdcListenerLauncher implements AxsConsts
{
	private static final Logger logger = Logger.getLogger ("sap.task.idoclistener");
	
	/**
	 * Null until startNewListener runs and null again after finishListener; the status methods
	 * treat null as stopped and not started.
	 */
	private ProcListener idocListener = null;
	private final Object mutex = new Object ();
	private final SapDao dao;
	private Thread th = null;
	/**
	 * Time of the first failed start wait, with 0 meaning no failed wait is being timed; it is set
	 * back to 0 after a timed-out restart.
	 */
	private long startingTime = 0;

	public HrPdcListenerLauncher (CoreSapParam params) throws Exception
	{
		this.dao = initDataAccessObject (params);
	}
	
	public void startAll () throws Exception
	{
		logger.info ("Starting steps... (Xatlas ver. " + Version.getImplementationVersion () + ")");
		
		synchronized (this.mutex)
		{
			if (! this.isStarted ())
			{
				try
				{
					this.startListener ();
				}
				catch (Exception e)
				{
					// On a failed start, stopAll and closeEveryThread tear down whatever was
					// created before the exception is rethrown; if stopAll already cleared the
					// listener, closeEveryThread only logs.
					this.stopAll ();
					this.closeEveryThread ();
					logger.info ("All threads were interrupted! -> AXS TMC SAP is DOWN!," + e.getMessage ());
					logger.info ("\n--------------------------------------------------------------------");
					throw e;
				}
			}
			else
			{
				logger.info ("Since everything was already on, it was impossible to start it all again");
			}
		}
	}
	
	public void stopAll ()
	{
		synchronized (this.mutex)
		{
			if (! this.isStopped ())
			{
				try
				{
					this.stopIdocListener ();
					logger.info ("all services were paused");
					DaemonSapTask.sleepForAwhile (10);
					this.closeEveryThread ();
					logger.info ("all threads were stopped");
				}
				catch (InterruptedException e)
				{
					logger.error ("while trying to stop all", e);
				}
				
				logger.info ("AXS TMC SAP WAS STOPPED");
			}
			else
			{
				logger.info ("Since everything was already stopped, it was impossible to stop it all again");
			}
		}
	}
	
	public void forceListenerRestart () throws Exception
	{
		synchronized (this.mutex)
		{
			// Unlike the status methods, a missing listener here is an error rather than a no-op.
			if (this.idocListener == null)
				throw new Exception ("Cannot restart Idoc Listener because it was not initialized");
				
			this.idocListener.forceListenerRestart ();
		}
	}
	
	/**
	 * Stops the listener and interrupts its thread but keeps both references, so isStopped
	 * afterwards depends on what the ProcListener reports; returns null instead of the message
	 * when stopping throws.
	 */
	public String closeListener ()
	{
		String message = null;
		
		synchronized (this.mutex)
		{
			try
			{
				this.stopIdocListener ();
				interruptThread (this.th);
				
				logger.info ("Idoc Listener was closed");
				message = "Idoc Listener was closed";
			}
			catch (Exception e)
			{
				logger.fatal ("While trying to stop Idoc Listener", e);
			}
		}
		
		return message;
	}
	
	/**
	 * Holds the mutex across the whole stop, pause and start sequence so no other start or stop
	 * can interleave; any exception, including a failed start, is logged and gives a null result.
	 */
	public String restartIdocListener ()
	{
		logger.info ("It was asked to restart IDOC Listener and Handler");
		String message = null;
		
		synchronized (this.mutex)
		{
			try
			{
				logger.debug ("trying to restart IDOC listener");
				
				this.stopAll ();
				
				DaemonSapTask.sleepForAwhile (2000);
				
				this.startAll ();
				
				DaemonSapTask.sleepForAwhile (1000);
					
				logger.info ("IDOC Listener and Handler were restarted");
				message = "IDOC Listener and Handler were restarted";
			}
			catch (Exception e)
			{
				logger.fatal ("While trying to restart IDOC Listener and Handler", e);
			}
		}
		
		return message;
	}
	
	/**
	 * Returns 0 when no listener exists, so a caller cannot tell that case from a zero reading by
	 * the value alone.
	 */
	public long howLongSinceLastRequest ()
	{
		if (this.idocListener != null)
		{
			return this.idocListener.howManyMillisecondsFromLastRequest ();
		}
		
		return 0;
	}

	public boolean isStopped ()
	{
		// isStopped and isStarted are not complements: once a listener exists, each reflects that
		// ProcListener's own flag.
		return (this.idocListener == null) || this.idocListener.isStopped ();
	}

	public boolean isStarted ()
	{
		return (this.idocListener != null) && this.idocListener.isStarted ();
	}

	public boolean isStarting ()
	{
		return (this.idocListener != null) && this.idocListener.isStarting ();
	}
	
	public String getListenerStatus ()
	{
		return String.format ("Listener status[stopped=%s, starting=%s, start=%s]", isStopped (), isStarting (), isStarted ());
	}
	
	/**
	 * Tests the database type in the order Oracle, SQL Server, PostgreSQL and takes the first
	 * match; any other type throws, so the launcher cannot be built without one of these
	 * databases.
	 */
	private static SapDao initDataAccessObject (CoreSapParam param) throws Exception 
	{
		BaseSqlSapDao dao = null;
		
		if (DBManager.isOracleSQL ())
		{
			dao = new OraSapDao (param);
			
			logger.debug ("OraSapDao instanciated.");
		}
		else if (DBManager.isSQLServer ())
		{
			dao = new MsSqlSapDao (param);
			
			logger.debug ("MsSqlSapDao instanciated.");
		}
		else if (DBManager.isPostgreSQL ())
		{
			dao = new PostgreSqlSapDao (param);
			
			logger.debug ("PostgreSqlSapDao instanciated.");
		}
		else
			throw new Exception ("Wrong tipe of DB");
		
		return dao;
	}
	
	/**
	 * Disables the listener before asking it to stop; a null listener only produces a warning.
	 */
	private void stopIdocListener () throws InterruptedException
	{
		if (this.idocListener != null)
		{
			this.idocListener.setEnabled (false);
			this.idocListener.stopIdocListener ();
			logger.info (" - AXSSAP.[1] - AXS SAP IDOC Listener was stopped");
		}
		else
			logger.warn (" - AXSSAP.[1] - No need to stop AXS SAP IDOC Listener because it was not started");
		
	}
	
	/**
	 * Catches Throwable so a failing teardown never escapes stopAll or the failure path of
	 * startAll.
	 */
	private void closeEveryThread ()
	{
		try
		{
			this.definitelyCloseListener ();
		}
		catch (Throwable t)
		{
			logger.error ("while trying to close all threads", t);
		}
	}
	
	private static void interruptThread (Thread t)
	{
		if (t != null)
			t.interrupt ();
	}
	
	/**
	 * Throws for a null or closed connection with the operation text in the message; for example,
	 * operation "commit" on null gives "Unable to commit because DB connection was found being
	 * NULL".
	 */
	public static void checkConn (Connection con, String operation) throws Exception
	{
		if (con == null)
			throw new Exception ("Unable to " + operation + " because DB connection was found being NULL");

		if (con.isClosed ())
			throw new Exception ("Unable to " + operation + " because DB connection was found being CLOSED");
			
		logger.debug ("DB connection succesfully checked." + getIdentityConnection (con));
	}
	
	/**
	 * Rolls back only when isNotClose reports an open connection; a SQLException from the rollback
	 * is logged, not thrown.
	 */
	public static void quietRollback (Connection con, Logger logger)
	{
		if (isNotClose (con, logger))
		{
			try
			{
				logger.warn ("Will rollback connection " + con + " ...");
				logger.debug ("execute rollback");
				con.rollback ();
			}
			catch (SQLException e)
			{
				logger.error ("While trying to rollback connection " + con, e);
			}
		}
	}
	
	/**
	 * False for null, for a closed connection, and when isClosed itself throws, in which case the
	 * exception is logged.
	 */
	public static boolean isNotClose (Connection con, Logger logger)
	{
		try
		{
			if (con == null)
				return false;
				
			return ! con.isClosed ();
		}
		catch (Exception e)
		{
			logger.error (e.getMessage (), e);
		}
		
		return false;
	}
	
	private void startListener ()
	{
		logger.info (" - AXSSAP.[1] - AXS Idoc Listener - starting listener .....");
			
		if (this.idocListener == null)
		{
			this.startNewListener ();
		}
		
		int j = 0;
		
		// Polls once per sleep while the listener is not started: j++ < 15 holds for j from 0 to
		// 14, so there are at most 15 waits.
		while ((! isStarted ()) && (j ++ < 15))
		{
			DaemonSapTask.sleepForAwhile (1000);
		}
		
		if (isStarted ())
		{
			logger.info (" - AXSSAP.[1] - AXS SAP Listener was started!");
			logger.info ("AXS SAP is ON!");
		}
		else
		{
			this.checkTimeoutToRebootTheListener ();
		}
	}
	
	/**
	 * The first failed call only records the time, so elapsed is about 0 and nothing restarts. For
	 * example, with a 60 second setting, a later failed call at 75 seconds gives 75000 > 60000,
	 * which restarts the listener and clears the timer.
	 */
	private void checkTimeoutToRebootTheListener ()
	{
		if (this.startingTime == 0)
		{
			this.startingTime = System.currentTimeMillis ();
		}

		long elapsed = System.currentTimeMillis () - this.startingTime;
			
		// The setting is in seconds and is turned into milliseconds to compare with elapsed.
		int timeoutToRestart = 1000 * this.dao.getParam ().getSettings ().getTimeoutToRebootTheListenerInSec ();
		long elapsedSeconds = elapsed / 1000;
		
		logger.debug ("checkTimeoutToRebootTheListener = [startingTime=" + new Date (this.startingTime) +",diff(sec)="+ elapsedSeconds + ",timeout(sec)=" + (timeoutToRestart/1000)+"]");
		
		if (elapsed > timeoutToRestart)
		{
			logger.info ("Since Listener was not started after " + elapsedSeconds + " seconds, it is the case to immediately cleanly stop and then restart listener ...");
			
			this.cleanlyRestartListener ();
			
			this.startingTime = 0;
		}
	}
	
	/**
	 * Tears down the current listener and thread, then creates a fresh pair without waiting for
	 * the new one to report started.
	 */
	private void cleanlyRestartListener ()
	{
		logger.info ("Waited for too long -> Will stop and then restart Listener!");
		this.definitelyCloseListener ();
		DaemonSapTask.sleepForAwhile (1000);
		this.startNewListener ();
	}
	
	/**
	 * Any exception, including one from a null listener or thread, is logged with a fixed message
	 * and skips the remaining steps, so the references can stay set.
	 */
	private void definitelyCloseListener ()
	{
		try
		{
			this.idocListener.setEnabled (false);
			this.idocListener.stopIdocListener ();
			DaemonSapTask.sleepForAwhile (1000); 
			this.th.interrupt (); 
			this.finishListener ();
		}
		catch (Exception e)
		{
			logger.error ("while definitely closing SAP listener process");
		}
	}
	
	/**
	 * Replaces both references without closing a previous listener; it is reached after the
	 * listener was found null or after definitelyCloseListener.
	 */
	private void startNewListener ()
	{
		this.idocListener = new ProcListener (this.dao.getParam ());
		this.th = ThreadUtils.newThread (this.idocListener);
		this.th.start ();
	}
	
	/**
	 * Hands the thread to the listener to finish, then clears both references so isStopped reports
	 * true and the next start builds a new pair.
	 */
	private void finishListener ()
	{
		this.idocListener.finishListener (this.th);
		this.idocListener = null;
		this.th = null;
	}
	
	/**
	 * The connection must go back through closeTransactionAndConnection, which commits before
	 * returning it to DBManager.
	 */
	public static Connection getPooledConnection () throws Exception
	{
		Connection con = DBManager.getConnection ();
		
		// Auto-commit is off, so the caller's work stays one transaction until
		// closeTransactionAndConnection commits it or quietRollback undoes it.
		con.setAutoCommit (false);
		
		logger.debug ("getConnection()" + getIdentityConnection (con));
		
		return con;
	}
	
	/**
	 * Static synchronized, so every close shares one lock on the class whichever instance opened
	 * the connection; a null or already closed connection returns without a commit.
	 */
	public static synchronized void closeTransactionAndConnection (Connection con)
	{
		try
		{
			if (con == null)
			{
				logger.debug ("DB - DB connection to close was null");
				return;
			}
			
			if (con.isClosed ())
			{
				logger.debug ("DB - DB connection already close" + getIdentityConnection (con));
				return;
			}
		
			logger.debug ("DB - Gonna close DB connection (" + con + ")");
			logger.debug ("DB - Closing transaction [con.setAutoCommit(true)]...!"); 
			logger.debug ("execute commit\n");
			// Commit runs before auto-commit is switched back on, and both happen before the
			// connection goes back to DBManager. When either fails, the connection goes back all
			// the same and the failure reaches the caller.
			con.commit ();
			con.setAutoCommit(true);
			logger.debug ("DB - Transaction closed.\n");
			DBManager.close (con);
			logger.debug ("DB - DB connection was CLOSED " + con + getIdentityConnection (con) + "!\n");
		}
		catch (Throwable t)
		{
			logger.error ("DB - Unable to close DB connection", t);
			DBManager.close (con);
			throw new RuntimeException ("DB - Unable to close DB connection", t);
		}
	}
	
	/**
	 * Uses the identity hash in hex so log lines about the same Connection object carry the same
	 * id, whatever that object's toString prints.
	 */
	public static String getIdentityConnection (Connection con)
	{
		return "[conn id = " + Integer.toHexString (System.identityHashCode (con)) + "]";
	}

	
}

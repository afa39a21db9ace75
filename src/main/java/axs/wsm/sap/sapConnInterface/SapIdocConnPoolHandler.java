/*
 * Keeps one JCo destination for a named pool and lazily caches the IDoc and JCo repositories
 * fetched from it. getPooledIdocConnection drops the held destination, fetches a fresh one and
 * keeps it only when SapConnLib.isAlive confirms it. On a dead destination or an exception, a true
 * argument starts a recovery that resets the pool, reloads both repositories and retries once with
 * false, which cannot recurse again. The repositories stay cached until that recovery clears them.
 */
package axs.wsm.sap.sapConnInterface;

import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoRepository;

import org.apache.log4j.Logger;

public class SapIdocConnPoolHandler
{
	/**
	 * Passed as the argument to allow one recovery attempt; DISASTER_RECOVERY_CONNECTION passes
	 * false to forbid it.
	 */
	public final static boolean NORMAL_CONNECTION = true;
	
	private final static boolean DISASTER_RECOVERY_CONNECTION = false;

	private IDocRepository idocRep = null;
	private JCoRepository jcoRep = null;
	
	private final String poolName;
	private final Logger logger = Logger.getLogger ("sap.task.sapconnpoolhandler");

	private JCoDestination destination = null;
	
	public SapIdocConnPoolHandler (String clientPoolName)
	{
		this.poolName = clientPoolName;
	}
	
	/**
	 * Fetches the destination again but leaves the cached repositories in place.
	 */
	public void getAnewClientPool ()  throws Exception
	{
		this.resetClientPool ();
	}
	
	public JCoDestination getPooledIdocConnection (boolean stopOnFirstDisaster) throws Exception
	{
		this.checkPoolName ();
		
		try
		{
			this.releaseCurrentConn ();
			
			logger.debug ("Getting a JCO client (IDOC) from pool " + this.poolName);
			
			JCoDestination tmpClient = JCoDestinationManager.getDestination (this.poolName);
			
			if ((tmpClient != null) && SapConnLib.isAlive (tmpClient))
			{
				this.destination = tmpClient;
				
				logger.info ("Got it " + this.destination.toString () + "-> successfully connected to SAP, with attributes:\n" + this.destination.getAttributes ());
			}
			else
			{
				this.handleBadSapConnection (stopOnFirstDisaster);
			}
		}
		catch (Exception e) 
		{
			logger.error ("while trying to get shared idoc connection -> will try again ...", e);
			
			// If the recovery started from handleBadSapConnection throws, this catch runs a second
			// recovery, and an exception from that one leaves the method.
			if (stopOnFirstDisaster)
				this.tryToGetConnectionAfterDisaster ();
			else
				logger.fatal ("will not try anymore to get a new connection (no more trials in this section)");
		}
		
		// Null when no live destination was obtained.
		return this.destination;
	}
	
	public IDocRepository getIdocRepository () throws Exception
	{
		// Built from whatever destination is held at first use and reused afterwards, even after a
		// later getPooledIdocConnection changes the destination.
		if (this.idocRep == null)
		{
			this.checkDestinationNotNull ();
			this.idocRep = JCoIDoc.getIDocRepository (this.destination);
		}
		
		return this.idocRep;
	}
	
	public JCoRepository getJcoRepository () throws Exception
	{
		if (this.jcoRep == null)
		{
			this.checkDestinationNotNull ();
			this.jcoRep = this.destination.getRepository ();
		}
		
		return this.jcoRep;
	}

	private void checkDestinationNotNull () throws Exception
	{
		if (this.destination == null)
			throw new Exception ("Destination is null !!!");
	}
	
	private void resetConnectionAndRepositories () throws Exception
	{
		this.resetClientPool ();
		
		this.idocRep = null;
		this.jcoRep = null;
		
		this.getIdocRepository ();
		this.getJcoRepository ();
	}
	
	private void resetClientPool () throws Exception
	{
		logger.debug ("will reset (IDOC) client pool ...");
		
		this.releaseCurrentConn ();
		
		logger.debug ("just CREATED a JCO CONNECTION CLIENT POOL (IDOC)");
		
		this.destination = JCoDestinationManager.getDestination (this.poolName);
		
		logger.debug ("Successfully connected (IDOC MODE) to SAP, with params:\n" + this.destination.getAttributes ());
	}
	
	private void checkPoolName () throws Exception
	{
		if (this.poolName == null)
			throw new Exception ("You cannot get a JCO Client unless you set the client pool");
	}

	/**
	 * The finally block runs even after the early return, so destination is always null when this
	 * method ends; the alive check only changes what gets logged.
	 */
	private void releaseCurrentConn ()
	{
		try
		{
			if ((this.destination != null) && SapConnLib.isAlive (this.destination))
				return;
				
			logger.debug ("current SAP destination (IDOC) was " + this.destination);
				
			if (this.destination != null)
				logger.debug ("current (IDOC) conn was not null, but it was not alive!");

			logger.warn ("Gonna take a new SAP (IDOC) conn");
		}
		catch (Exception e)
		{
			logger.error ("while trying to release current IDOC SAP con", e);
		}
		finally
		{
			this.destination = null;
		}
	}

	/**
	 * With false, the destination is already null from releaseCurrentConn, so only the error is
	 * logged.
	 */
	private void handleBadSapConnection (boolean stopOnFirstDisaster) throws Exception
	{
		if (stopOnFirstDisaster)
			this.tryToGetConnectionAfterDisaster ();

		if (this.destination == null)
			logger.error ("Unable to create a SAP client -> connection to server is dead!");
	}
	
	private void tryToGetConnectionAfterDisaster () throws Exception
	{
		logger.debug ("The attempt to connect to server FAILED -> a trial to recover after disaster is gonna be made");

		this.resetConnectionAndRepositories ();
		
		// The nested call releases the destination that resetClientPool just set and fetches it
		// again; because it passes false, it cannot start another recovery.
		JCoDestination destination = this.getPooledIdocConnection (DISASTER_RECOVERY_CONNECTION);

		if ((destination != null) && SapConnLib.isAlive (destination))
		{
			logger.debug ("The RECONNECTION trial was SUCCESSFUL");
			this.destination = destination;
		}
		else
		{
			logger.debug ("The RECONNECTION trial was UNSUCCESSFUL");
			this.destination = null;
		}
	}
}

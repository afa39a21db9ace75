package axs.wsm.sap.sapConnInterface;

import com.sap.conn.jco.JCoDestination;

public class SapConnLib
{

	public SapConnLib ()
	{
		
	}
	
	/**
	 * False when the destination is invalid or ping throws any exception.
	 */
	public static boolean isAlive (JCoDestination clientPool)
	{
		boolean conn = true;
		if (! clientPool.isValid ())
			conn = false;
		else
		{
			try
			{
				clientPool.ping ();
			}
			catch (Exception e)
			{
				conn = false;
			}
		}
		
		return conn;
	}
}

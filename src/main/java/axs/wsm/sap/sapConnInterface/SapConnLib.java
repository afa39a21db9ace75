/*
 * Judges a JCo destination alive only when it reports valid and a ping then completes without
 * throwing.
 */
package axs.wsm.sap.sapConnInterface;

import com.sap.conn.jco.JCoDestination;

public class SapConnLib
{

	public SapConnLib ()
	{
		
	}
	
	public static boolean isAlive (JCoDestination destination)
	{
		boolean alive = true;
		if (! destination.isValid ())
			alive = false;
		else
		{
			try
			{
				destination.ping ();
			}
			catch (Exception e)
			{
				alive = false;
			}
		}
		
		return alive;
	}
}

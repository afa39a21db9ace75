package axs.wsm.sap.sapInterface.idocs;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFieldNotFoundException;

/**
 * 
 * Provides static routines for getting data from IDoc document
 *
 */
public class IdocUtils {
	/**
	 * Gets name of the source system
	 * @param document: The IDoc document
	 * @param segmentName: The segment where the source sys info is stored
	 * @return the name of the source system
	 * @throws IDocFieldNotFoundException
	 */
	public static String getSourceSys(IDocDocument document, String segmentName) 
			throws IDocFieldNotFoundException {
		// Only the first child segment of that structure is read for the source system.
		return document.getRootSegment().getFirstChild(segmentName).getString("SOURCE_SYS");
	}
}

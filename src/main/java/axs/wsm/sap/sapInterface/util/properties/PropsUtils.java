package axs.wsm.sap.sapInterface.util.properties;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class is used for some properties handling
 *
 */
public class PropsUtils {


	private static Logger logger = Logger.getLogger("sap.task.sap_backend");
	

	
	/**
	 * Builds a new props set by parsing an existing one. It extracts only
	 * the properties that are prefixed by a certain string, with the prefix removed.
	 * 
	 * @param fullProps the source properties
	 * @param childPrefix the prefix to look for
	 * @return the extracted properties, or null if an argument is null
	 */
	public static Properties getPrefixedProperties (Properties fullProps, String childPrefix) {
		Properties childProps = null;
		
		if ( (fullProps != null) && (childPrefix != null)) {
			childProps = new Properties();
			
			Enumeration<Object> propNames = fullProps.keys();
			int prefixLength = childPrefix.length();
			logger.debug("will extract prefixed properties and put them in a new property set ...");
			
			while (propNames.hasMoreElements()) {
				// The cast throws ClassCastException if any key in fullProps is not a String.
				String propName = (String) propNames.nextElement();
				// The prefix is cut off, so prefix "db." turns "db.url" into "url". A key equal to
				// the prefix becomes "". keys() skips defaults, so inherited properties are not
				// copied.
				if (propName.startsWith(childPrefix)) childProps.put (propName.substring(prefixLength), fullProps.get(propName));
			} // end of for all the properties
		} // end of all o.k.
		
		// Null if either argument is null. An empty prefix copies every own entry.
		return childProps;
	} // end of getPrefixedProperties	
}

package axs.wsm.sap.sapInterface.idocs;

import axs.wsm.beans.SapFieldConstants;
import axs.wsm.sap.sapInterface.util.AxsConsts;

/**
 * 
 * A descriptor for Idocs managed by Xatlas Web SAP suite. 
 * Its primary goal is that of exposing concrete IDoc descendants' data structure
 * (a field array is provided).
 */
public abstract class SapDataDescriptor implements AxsConsts, SapFieldConstants {
	/**
	 * IDoc fields data structure
	 */
	protected SapDataField[] fields = null;
	/**
	 * name of the data description
	 */
	protected String name = null;

	/**
	 * Returns the first field whose name ends with the given name, so a short name can hit a
	 * longer field name. setFieldValue matches exact names.
	 */
	protected SapDataField getField(String name) {
		if ((fields != null) && (name != null)) {
			final int fieldCount = fields.length;

			for (int i = 0; i < fieldCount; i++) {
				if (fields[i].getName().endsWith(name)) {
					return fields[i];
				}
			}
		}

		return null;
	}

	/**
	 * Always returns null. An unknown name is ignored.
	 */
	protected SapDataField setFieldValue(final String name, final String value) {
		if ((fields != null) && (name != null)) {
			final int fieldCount = fields.length;

			// check whether there is field with passed name
			int i = 0;

			while ((i < fieldCount) && (!(fields[i].getName().equals(name)))) {
				i++;
			}

			if (i < fieldCount) {
				fields[i].setValue(value);
			}
		}

		return null;
	}

	/**
	 * method implemented by IDoc descendants, every one of them will correctly
	 * initialize their specific fields
	 */
	protected abstract SapDataField[] getInitializedFields();
}

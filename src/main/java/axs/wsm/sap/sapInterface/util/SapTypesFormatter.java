package axs.wsm.sap.sapInterface.util;

import com.sap.conn.idoc.IDocDatatype;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentMetaData;

import org.apache.log4j.Logger;

/**
 * For helping transformation between Sap specific datatypes and java datatypes.
 * Values are set as Strings, truncated to the field length given by the
 * segment metadata.
 */
public class SapTypesFormatter {

	private static Logger logger = Logger
			.getLogger(AxsConsts.FIELD_FILLER_LOGGER);

	/**
	 * A null value sets the field to null without truncation. Other values are set through
	 * toString() and cut to the field's internal length, e.g. length 4 and "ABCDEF" gives "ABCD".
	 */
	public static void setField(IDocSegment seg, String fieldName,
			Object fieldValue, IDocSegmentMetaData segMetaData)
			throws Exception {
		// the metadata datatype is only logged, the value is always set as String
		IDocDatatype fieldDataType = (segMetaData.getRecordMetaData())
				.getDatatype(fieldName);
		logger.debug("field named " + fieldName + " has type "
				+ fieldDataType + ". It will be set as String.");
		if (fieldValue != null) {
			int maxLength = getMaxLength(fieldName, segMetaData,
					fieldValue.toString());
			setString(seg, fieldValue.toString(), fieldName, maxLength);
		} else
			setString(seg, null, fieldName);

	}

	/**
	 * Ensures that resulting string will be at most maxLength long
	 */
	private static void setString(IDocSegment seg, Object fieldValue,
			String fieldName, int maxLength) throws Exception {
		logger.debug("(name: " + fieldName + ") - current value is "
				+ fieldValue);
		// Only String or null are passed in, so the cast holds.
		String res = (String) fieldValue;
		// Empty strings and strings within maxLength are set unchanged.
		if (res != null && res.length() > 0 && res.length() > maxLength)
			res = res.substring(0, maxLength);
		seg.setValue(fieldName, res);
	}
	
	/**
	 * Returns the internal length of the field from the metadata, or the
	 * length of the value if the metadata lookup fails
	 */
	private static int getMaxLength(String fieldName,
			IDocSegmentMetaData metadata, String value) {
		// With the value's own length as the fallback, a failed metadata lookup means the value is
		// not truncated.
		int res = value != null ? value.length() : 0;
		try {
			res = metadata.getRecordMetaData().getInternalLength(fieldName);
		} catch (Exception e) {
			logger.error("while gettin max length of string data (for data field "
					+ fieldName + ")");
		}
		return res;
	}

	private static void setString(IDocSegment seg, Object fieldValue,
			String fieldName) throws Exception {
		logger.debug("current value is " + fieldValue);
		seg.setValue(fieldName, (String) fieldValue);
	}

}

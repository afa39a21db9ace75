package axs.wsm.sap.sapInterface.idocs;

import axs.gui.util.SapTaskSettings;
import axs.wsm.beans.SapFieldConstants;
import axs.wsm.sap.sapInterface.util.AxsConsts;
import axs.wsm.sap.sapInterface.util.SapTypesFormatter;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocSegmentMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Fills up SAP fields with corresponding db field Data 
 * (Bookings, Users, Locations and Extra fields)
 *
 */
public abstract class SapFieldFiller implements AxsConsts, SapFieldConstants {
	/**
	 * Id recorded for the placeholder segment sent when nothing is exported. onlyOneDummy looks
	 * for it as -1.
	 */
	protected static final int DUMMY_ID = -1;
	private ResultSet rs = null;
	private String sourceSys = null;
	/**
	 * The i-th id belongs to the i-th segment kept. The list is null after a failed fill.
	 */
	private List<Integer> exportedIdentifiers = null;
	private final Connection dbCn;
	protected final Logger logger;
	protected final Logger fillerLogger;
	protected final SapDao dao;
	private final SapDataField[] fields;

	public SapFieldFiller(Connection dbCn, SapDao dao,
			SapDataField[] fields) throws Exception {
		logger= Logger.getLogger("sap.task.idoclistener");
		fillerLogger= Logger.getLogger("sap.task.field_filler");

		this.dbCn = dbCn;
		this.dao = dao;
		this.fields = fields;

		logger.debug("-> current FIELD FILLER is " + this);
		logger.debug("A container of " + getFillerName() + " was created and its field filler was set");
	}

	// gets the filler abstract name
	protected abstract String getFillerName();

	// checks whether there is any filler
	public boolean isThereAnyFiller() throws SQLException {
		// isBeforeFirst is true only when the result set has rows and none has been read yet. It
		// must therefore be checked before iterating.
		if (rs != null) {
			return rs.isBeforeFirst();
		} else {
			return false;
		}
	}

	// tries to insert filler into idoc, throws in case of failure
	public void fillUpIdoc(String idocName, String srcSys, IDocSegment rootSegment, String segmentStruttureName,
			boolean dummy) throws Exception {

		IDocSegmentMetaData meta = null;
		try {
			List<Integer> fillerIds = new ArrayList<Integer>();

			IDocSegment sibling;

			//check whether it has to force the creation of a dummy person
			logger.debug("will try to fill up IDOC");
			// dummy forces the placeholder even when rows exist. That segment carries only
			// SOURCE_SYS.
			if ((dummy) || (!isThereAnyFiller())) {
				// fills up IDOC with no filler
				logger.info("there are no bookings to be sent to SAP -> an empty one, for a dummy user having id=" + DUMMY_ID + ", is gonna be sent!");
				sibling = createNewFiller(rootSegment, 0, segmentStruttureName);
				sibling.setValue("SOURCE_SYS", srcSys);
				fillerIds.add(new Integer(DUMMY_ID));
				setExportedIdentifiers(fillerIds);
			} else {
				// the first iteration has to be treated separatedly
				sourceSys = srcSys;

				IDocSegment newSegment = null;
				int counter = 0;

				// A row that throws is logged, its segment removed and the loop continues. Its id is not recorded.
				while ((rs != null) && (rs.next())) {
					IDocSegment lastSegment = newSegment;
					try {
						logColumnNames(counter);
						// each new segment is appended after the previously kept one
						newSegment = createNewFiller((newSegment == null) ? rootSegment : newSegment, counter++, segmentStruttureName);
						// Metadata comes from the first segment and is reused for all of them,
						// since they share one structure.
						if (meta == null)
							meta = newSegment.getSegmentMetaData();
						fillerLogger.debug(" **- segment number " + counter + " -**");
						insertFiller(idocName, newSegment, rs, segmentStruttureName, meta);
						fillerIds.add(new Integer(rs.getInt("id")));
					} catch(Exception fle) {
						logger.error("Inside the loop, while trying to fill up Idoc it happens this problem:" + fle.getMessage(), fle);
						if (newSegment != lastSegment)
							newSegment.remove();
						newSegment = lastSegment;
						counter = fillerIds.size();
					}
				}
				setExportedIdentifiers(fillerIds);
				logger.info(" |--> " + howMany() + " " + getFillerName() + " were loaded and are now ready to be sent to SAP");
			}
		} catch(Exception ex) {
			// Resetting the ids makes howMany return 0 before the exception is rethrown.
			logger.error("While trying to fill up Idoc (the list of " + getFillerName() + " identifiers was emptied out)," + ex.getMessage());
			setExportedIdentifiers(null);
			throw(ex);
		} finally {
			// The result set is closed and cleared in every case, so isThereAnyFiller returns
			// false until setRs is called again.
			clearRs();
		}
	}

	// inserts a single field in segment
	public void fillField(IDocSegment segment, String name,
			Object value, String segStrutName, IDocSegmentMetaData meta) throws Exception {
		fillerLogger.debug("field filler is " + getFillerName() + " - " + "going to set SAP field named >"
				+ name + "< with data " + value);
		SapTypesFormatter.setField(segment, name, value, meta);
		fillerLogger.debug("field " + name + " was set");
	}

	private void logColumnNames(int counter) throws SQLException {
		if(counter == 0)
			logger.debug("DB column names: " + getColNames());
	}

	private void insertFiller(String idocName, IDocSegment segment, ResultSet rs, String segName,
			IDocSegmentMetaData meta) throws Exception {
		// Fill up common field
		segment.setValue("SOURCE_SYS", sourceSys);

		String currName;
		for(int i = 0; i < fields.length; ++i) {
			currName = fields[i].getName();

			if(currName != null) {
				fillerLogger.debug("Will set SAP field " + currName);
				Object fieldData = getDataFromSapField(currName, rs);
				fillerLogger.debug(currName + " will be set with value >" + fieldData + "<");
				fillField(segment, currName, fieldData, segName, meta);
			}
		}
	}

	/**
	 * SOURCE_SYS comes from the IDoc, not the row. SAP field ORDER is read from column ORDER_.
	 */
	private Object getDataFromSapField(String sapFieldName, ResultSet rs) throws SQLException {
		Object retVal;
		if(sapFieldName.equalsIgnoreCase("SOURCE_SYS")) {
			retVal = sourceSys;
		} else if( sapFieldName.equalsIgnoreCase("ORDER") ){			
			retVal = rs.getObject("ORDER_");
		} else {
			retVal = rs.getObject(sapFieldName);
		}
		
		return retVal;

	}
	
	// gets column names for debugging purpouses
	private String getColNames() throws SQLException {
		String retVal = "";

		if(rs != null) {
			ResultSetMetaData meta = rs.getMetaData();
			int colsNum = meta.getColumnCount();
			// Columns a and b produce "[ a b]".
			retVal = "[";

			for(int i = 0; i < colsNum; ++i) {
				retVal += " " + meta.getColumnName(i + 1);
			}

			retVal += "]";
		}

		return retVal;
	}

	protected void setRs(ResultSet rs) {
		this.rs = rs;
	}

	// gets the exported identifier for i-th record (i belongs to [1, recordNum])
	protected int getIthExportedId(int i) {
		// i is 1-based and must be at least 1. -1 means either no list or out of range.
		int retVal;

		if((exportedIdentifiers != null) && (i <= exportedIdentifiers.size())) {
			retVal = exportedIdentifiers.get(i - 1).intValue();
		} else {
			retVal = -1;
		}
		
		return retVal;
	}

	protected List<Integer> getExportedIdentifiers() {
		return exportedIdentifiers;
	}

	// returns true in case there is just one exported id and it is the dummy one
	public boolean onlyOneDummy() {
		boolean retVal = false;

		// With exactly one id present, -1 can only be the DUMMY_ID entry.
		if((howMany() == 1) && (getIthExportedId(1) == DUMMY_ID)) {
			retVal = true;
		}

		return retVal;
	}

	public void setExportedIdentifiers(List<Integer> newIds) {
		exportedIdentifiers = newIds;
		if(newIds != null) {
			logger.debug(newIds.size() + " exported id(s) were set");
		} else {
			logger.debug("list of exported id(s) was reset");
		}
	}

	// get the db connection
	protected Connection getDbCn() {
		return dbCn;
	}

	public int howMany() {
		return (exportedIdentifiers != null) ? (exportedIdentifiers.size()) : (0);
	}
	
	protected SapTaskSettings getSettings() {
		return dao.getParam().getSettings();
	}

	/**
	 * When i is 0, the segment is added as a child of p. Otherwise it is added as a sibling of p.
	 */
	private static IDocSegment createNewFiller(IDocSegment p, int i, String segStruttName)
			throws Exception {
		IDocSegment retVal = null;

		//check whether it has to fill up the first segment or an extra one
		if(i == 0) {
			retVal = p.addChild(segStruttName);
		} else {
			retVal = p.addSibling(segStruttName);
		}

		return retVal;
	}

	//close the recordset and set it to null
	protected void clearRs() {

		try{

			if(rs != null){
				rs.close();
			}

		}catch(Exception e){

			logger.error("While cleaning " + getFillerName() + " recordset, right before gathering some other expenditures", e);

		}finally{
			rs=null;
		}

		return;
	}
}

/*
 * Loads expenditure records into the inherited field filler and, once they have been exported,
 * marks or deletes them by id through the SapDao. gatherExpenditures fills the result set.
 * markExportedExpenditures should run before deleteExportedExpenditures, because the delete clears
 * the exported identifiers and a later mark would find none. Both methods walk the same identifier
 * list, skip dummy ids and take their SQL from the settings.
 */
package axs.wsm.sap.hrPdc.idocs.supports;

import axs.wsm.sap.hrPdc.programs.HrPdcListenerLauncher;
import axs.wsm.sap.sapInterface.idocs.SapDataField;
import axs.wsm.sap.sapInterface.idocs.SapFieldFiller;
import axs.wsm.sap.sapInterface.util.data.SapDao;

import java.sql.Connection;
import java.sql.ResultSet;

public class Expenditures extends SapFieldFiller {

	private static final String FILLER_NAME = "Expeditures";

	public Expenditures(Connection sharedDbCn, SapDao dao, SapDataField[] fields) throws Exception {
		super(sharedDbCn, dao, fields);
	}

	@Override
	protected String getFillerName() {
		return FILLER_NAME;
	}

	public void gatherExpenditures() throws Exception {
		clearRs();
		setRs(getExpenditures());
	}

	public void closeDbCn() throws Exception {
		logger.debug("Gonna close Expenditures' conn " + getDbCn());
		HrPdcListenerLauncher.closeTransactionAndConnection(getDbCn());
	}

	/**
	 * A list holding only the dummy entry counts as empty, so nothing is marked. Otherwise each
	 * exported id is read by 1-based position, so i = 0 reads entry 1, and is marked with the
	 * configured update statement. Any failure is logged and rethrown.
	 */
	public void markExportedExpenditures() throws Exception {
		if (onlyOneDummy())
			setExportedIdentifiers(null);
		if (getExportedIdentifiers() != null) {
			logger.debug("gonna mark " + howMany() + " exported expenditures...");
			Connection cn = null;
			try {
				cn = getDbCn();
				for (int i = 0; i < howMany(); i++) {
					int id = getIthExportedId(i+1);
					if (id != DUMMY_ID) {
						String sql = getSettings().getExpendExportDataUpdate();
						dao.markSentToSap(cn, id, sql);
					}
					else
						logger.debug("It was a dummy");
				}
				
				logger.debug("committed -- > those exported expenditures were marked");
			} catch (Exception e) {
				logger.error("Issues while trying to mark exported expenditures," + e.getMessage());
				throw e;
			} 
		}
		else
			logger.debug("there are no exported expenditures to be marked");
	}

	/**
	 * Uses the same dummy and 1-based rules as the mark step, with the configured delete statement
	 * in place of the update.
	 */
	public void deleteExportedExpenditures() throws Exception {
		if (onlyOneDummy())
			setExportedIdentifiers(null);
		if (getExportedIdentifiers() != null) {
			logger.debug("gonna delete " + howMany() + " exported expenditure(s)...");
			Connection cn = null;
			try {
				cn = getDbCn();
				for (int i = 0; i < howMany(); i++) {
					int id = getIthExportedId(i+1);
					if (id != DUMMY_ID) {
						String sql = getSettings().getExpendExportDataDelete();
						dao.removeSentToSap(cn, id, sql);
					}
					else
						logger.debug("It was a dummy");
				}
				// Clearing the identifiers after deletion means a second call only logs that there
				// is nothing left to delete.
				setExportedIdentifiers(null);
				
				logger.debug("committed --> exported expenditures were deleted");
			} catch (Exception e) {
				logger.error("Issue while trying to delete exported expenditures," + e.getMessage());
				throw e;
			}
		}
		else
			logger.debug("there are no exported expenditures to be deleted");
	}

	/**
	 * Times the DAO query for the debug log. A null result set is only logged and is still
	 * returned, so gatherExpenditures may store null.
	 */
	private ResultSet getExpenditures() throws Exception {
		logger.debug("Getting expenditures ...");
		long start = System.currentTimeMillis();
		ResultSet expenditures = dao.getExpenditures(getDbCn());
		if (expenditures == null)
			logger.debug("Result set is null!");
		long elapsed = System.currentTimeMillis() - start;
		logger.debug("queried for expenditures! it took " + (elapsed) + " millis");
		return expenditures;
	}
	

}

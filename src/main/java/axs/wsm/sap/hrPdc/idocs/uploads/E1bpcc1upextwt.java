package axs.wsm.sap.hrPdc.idocs.uploads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.idocs.supports.Expenditures;
import axs.wsm.sap.sapInterface.idocs.Idoc;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.jco.JCoIDoc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Upload IDoc of type HRCC1UPEXTWT01. Its segments come from the expenditures in exp, and it never
 * handles incoming IDocs.
 */
public class E1bpcc1upextwt extends UploadIdoc {
	
	private final static String SEGMENT_STRUCTURE_NAME = 	"E1BPCC1UPEXTWT"; 
	private final static String IDOC_NAME = 				"E1BPCC1UPEXTWT";
	private final static String IDOC_TYPE = 				"HRCC1UPEXTWT01";
	private final static String MSG_TYPE = 					"HRCC1UPEXTWT";

	/**
	 * The possible fields that this segment could contain.
	 * This array is used to initialise the fields in the Idoc class.
	 */
	private final static SapDataField[] FIELDS = {
			new SapDataField("SOURCE_SYS", 10),
			new SapDataField("TEVENTTYPE", 3),
			new SapDataField("TERMINALID", 4),
			new SapDataField("LOGDATE", 8),
			new SapDataField("LOGTIME", 6),
			new SapDataField("PHYSDATE", 8),
			new SapDataField("PHYSTIME", 6),
			new SapDataField("TIMEID_NO", 8),
			new SapDataField("PERNO", 8),
			new SapDataField("EXTERNAL_WAGETYPE", 4),
			new SapDataField("NUMBER_EXT_WAGETYPE", 9),
			new SapDataField("WAGETYPE_UNIT", 3),
			new SapDataField("WAGETYPE_UNIT_ISO", 3),
			new SapDataField("AMOUNT_EXT_WAGETYPE", 11),
			new SapDataField("CURRENCY", 5),
			new SapDataField("CURRENCY_ISO", 3),
			new SapDataField("CUSTOMER_FIELD_1", 20),
			new SapDataField("CUSTOMER_FIELD_2", 40)
	};
	
	private Expenditures exp = null;
	
	public E1bpcc1upextwt(Connection conn, SapParam param) throws Exception {

		super(conn, param);
		this.name = IDOC_NAME;
		// This is built after super() so that this.fields already refers to FIELDS, and the holder
		// gets that same array.
		this.exp = new Expenditures(getDbCn(), getDao(), this.fields);
	}
	
	@Override
	public IDocDocument getCompiledIdoc (final IDocDocument idoc, final String sourceSys, final boolean full) throws Exception {
		
		// sourceSys is both stored in SOURCE_SYS and passed to fillUpIdoc, which adds the segments
		// under the root of a newly created document.
		setFieldValue("SOURCE_SYS", sourceSys);
		this.logger.debug("Current source_sys is: " + sourceSys);
		
		/**
		 * the Idoc Repository used to create the new document
		 */
		final IDocRepository idocRepo = getIdocRepository();
	
		this.logger.info("Creating IDoc...");
		final IDocFactory idocFactory = JCoIDoc.getIDocFactory();				//create IDocFactory obj

		/**
		 * Creates a new IDOC document using the supplied IDOC repository
		 * and the idoc type as parameters.
		 */
		final IDocDocument newIdoc = idocFactory.createIDocDocument(idocRepo, IDOC_TYPE);
		newIdoc.setMessageType(MSG_TYPE);										//set message type
		
		final IDocSegment rootSeg = newIdoc.getRootSegment();
			
		this.logger.info("Filling up IDoc...");
		// Requires the holder: after cleanExpendituresHolder, exp is null and is dereferenced here
		// without a check.
		this.getExp().fillUpIdoc(MSG_TYPE, sourceSys, rootSeg, SEGMENT_STRUCTURE_NAME, full);
		
		return newIdoc;
	}
	
	@Override
	protected SapDataField[] getInitializedFields() {
		return FIELDS;
	}
	
	/**
	 * Gathers the expenditures and tells whether any of them has to be uploaded.
	 * On exception the expenditures DB connection is closed and the exception rethrown.
	 *  
	 *  @return boolean idoc has/has not to be send to SAP
	 * @throws Exception 
	 */
	public boolean thereAreExtwt () throws Exception {
		
		// Fails before touching the holder, so no connection is closed in this case.
		if (this.getDbCn() == null) {
			throw new Exception("was asked to check if there are any extwt without passing an adeguate DB connection");
		}
		// Stays false when the holder was cleaned, so a cleaned instance reports nothing to
		// upload.
		boolean result = false;

			try {
				if (this.getExp() != null) {
					this.logger.debug("Gonna check for some extwt");
					this.getExp().gatherExpenditures();
					result = this.getExp().isThereAnyFiller();
				}
				if (result) {
					this.logger.debug("Expenditures were found");
				} else {
					this.logger.debug("There are NO MORE EXPENDITURES to be considered (because there are not any of the searched type (SOURCE SYSTEM) or the container of extwt was found empty)");
				}
			} catch (Exception e) {
				// Always throws, so the return below is reached only when gathering succeeded.
				this.handleExcOnCheckingForExpenditures(e);
			}
		return result;	
	}
	
	/**
	 * @return true: should means we marked all of them
	 * @throws Exception 
	 */
	public boolean markExportedExpenditures () throws Exception {
		// Returns false when the flag is off, when nothing was gathered (no holder, or only the
		// dummy entry) and after any failure. It returns true only once marking has completed.
		boolean result = false;		
		/* if set, it means that is necessary to work on the field "exported" for
		 * each segment that has been taken out from db
		 */
		if (this.isMarkExported()) {
			this.logger.debug("sent! Gonna MARK exported expenditures as EXPORTED");
			if (this.getExp() == null || this.getExp().onlyOneDummy()) {
				this.logger.info("no expenditures was gathered from db!");
				return result;
			}
		
			try {
				this.getExp().markExportedExpenditures();
				result = true;
			} catch (SQLException e) {
				// Only SQLException gets this message; other exceptions from marking propagate
				// without it.
				this.logger.error("Unable to set exported=t for gathered expenditures -> they don't have to be marked!");
				throw e;
			}
			
		} //else skip the marking
		return result;
	}
	
	/**
	 * @return how many segments were considered in this class, null if there is no container of expenditures
	 * @throws Exception
	 */
	@Override
	public Integer getHowMany() throws Exception {
		if (this.getExp() != null) {
			// Returns null rather than 0 after cleanExpendituresHolder, so callers must handle
			// null.
			return new Integer(this.getExp().howMany());
		}
		return null;
	}
	
	/**
	 * @return true: should means we deleted all of them
	 * @throws Exception 
	 */
	public boolean deleteExportedExpenditures () throws Exception {
		boolean result = false;
		// Same outcomes as markExportedExpenditures: true only when the deletion call completed.
		if (this.isDeleteExported()) {
			this.logger.debug("sent! Gonna DELETE exported expenditures");
			if (this.getExp() == null || this.getExp().onlyOneDummy()) {
				this.logger.info("no expenditure was gathered from db!");
				return result;
			}
			
			try {
				this.getExp().deleteExportedExpenditures();
				result = true;
			} catch (SQLException e) {
				this.logger.error("Unable to set exported=t for gathered transactions -> they don't have to be deleted!");
				throw e;
			}
		}
		//else skip the deletion
		return result;
	}
	
	/**
	 * Closes the DB connection held by the expenditures; failures are only logged
	 */
	public void closeIdoc () {
		try {
			// If the holder was cleaned, the resulting exception is caught and only logged, like
			// any other close failure.
			this.getExp().closeDbCn();
		} catch (Exception e) {
			this.logger.error("While trying to close Expenditures' conn", e);
		}
	}
	
	public void cleanExpendituresHolder () {
		// Afterwards thereAreExtwt and the mark and delete methods return false, and getHowMany
		// returns null.
		this.exp = null;
		this.logger.debug("The container of expenditures was deleted");
	}
	
	public void emptyOutExpendituresIds () {
		// Must run before cleanExpendituresHolder, since the holder is used without a null check.
		this.getExp().setExportedIdentifiers(null);
		this.logger.debug("The list of identifiers was emptied out");
	}
	
	/*
	 * Not supported: this Idoc is not about incoming messages
	 * @return this Idoc
	 */
	@Override
	public Idoc processIdoc (final IDocDocument idoc, final String status, final Connection jdbcConn) {
		this.logger.info("Idoc processing is not supported for Idoc having name " + IDOC_NAME);
		// Returns this unchanged; the document, status and connection are ignored.
		return this;
	}

	/**
	 * Handler for all the exceptions thrown into the check process that this exp attempt.
	 * This means that
	 * <li> the DB connection must be closed
	 * <li> the thrown exception logged and rethrown
	 * 
	 * <p> This method is private because only should be call inside into the particular context
	 * of getting the expenditures
	 * @param thrw
	 * @throws Exception
	 */
	private void handleExcOnCheckingForExpenditures (Exception thrw) throws Exception {
		// If closing throws, that exception propagates instead of thrw, and nothing is logged.
		this.getExp().closeDbCn();
		logger.error("While trying to know whether there are transactions," + thrw.getMessage());		
		throw thrw;
	}
	
	/**
	 * @return the container of expenditures, null once it has been cleaned
	 */
	private Expenditures getExp () {
            return this.exp;
	}

  @Override
  public boolean isDeleteExported() {
    // Expenditures have their own delete and mark flags, separate from the ones used for
    // transactions.
    return getSettings().isExpendExportedDelete();
  }

  @Override
  public boolean isMarkExported() {
    return getSettings().isExpendExportedUpdate();
  }

}

package axs.wsm.sap.hrPdc.idocs.uploads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.hrPdc.idocs.supports.Transactions;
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
 * Upload IDoc of type HRCC1UPTEVEN01. Its segments come from the time events held in trs, and it
 * never handles incoming IDocs.
 */
public class E1bpcc1upteven extends UploadIdoc {
        
    private final static String SEGMENT_STRUCTURE_NAME =        "E1BPCC1UPTEVEN"; 
    private final static String IDOC_NAME =                             "E1BPCC1UPTEVEN";
    private final static String IDOC_TYPE =                             "HRCC1UPTEVEN01";
    private final static String MSG_TYPE =                              "HRCC1UPTEVEN";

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
        new SapDataField("ATT_ABS_REASON", 4),
        new SapDataField("OBJECT_TYPE", 2),
        new SapDataField("OBJ_ID", 8),
        new SapDataField("COMP_CODE", 4),
        new SapDataField("COSTCENTER", 10),
        new SapDataField("ORDER", 12),
        new SapDataField("WBS_ELEMENT", 24),
        new SapDataField("CUSTOMER_FIELD_1", 20),
        new SapDataField("CUSTOMER_FIELD_2", 40)
    };

    private Transactions trs = null;
    
    public E1bpcc1upteven(Connection dbCn, SapParam param) throws Exception {
        super(dbCn, param);
        this.name = IDOC_NAME;
        // This is built after super() so that this.fields already refers to FIELDS, and the holder
        // receives that same array.
        this.trs = new Transactions(this.getDbCn(), this.getDao(), this.fields);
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
        // Reads the field directly, so this throws NullPointerException once
        // cleanTransactionsHolder has run.
        this.trs.fillUpIdoc(MSG_TYPE, sourceSys, rootSeg, SEGMENT_STRUCTURE_NAME, full);
        
        return newIdoc;
    }
    
    @Override
    protected SapDataField[] getInitializedFields () {
        return FIELDS;
    }
    
    /**
     * Gathers the transactions and tells whether any of them has to be uploaded.
     * On exception the transactions DB connection is closed and the exception rethrown.
     *
     * @return boolean has/has not to be send to SAP
     * @throws Exception 
     */
    public boolean thereAreTransactions () throws Exception {
        
        // Fails before touching the holder, so no connection is closed in this case.
        if (this.getDbCn() == null) {
                throw new Exception("was asked to check if there are any transactions without passing an adeguate DB connection");
        }
        // Stays false when the holder was cleaned, so a cleaned instance reports nothing to
        // upload.
        boolean result = false;

        try {
            if (this.getTrs() != null) {
                this.logger.debug("Gonna check for some transactions");
                this.getTrs().gatherTransactions();
                result = this.getTrs().isThereAnyFiller();
            }
            if (result) {
                this.logger.debug("Transactions were found");
            } else {
                this.logger.debug("There are NO MORE TRANSACTIONS to be considered (because there are not any of the searched type (SOURCE SYSTEM) or the container of transactions was found empty)");
            }
        } catch (Exception e) {
            // Always throws, so the return below is reached only when gathering succeeded.
            this.handleExcOnCheckingForTransactions(e);
        }
        return result;	
    }
    
    /**
     * Returns false when the flag is off, when nothing was gathered (no holder, or only the dummy
     * entry) and after any failure. It returns true only once marking has completed.
     */
    public boolean markExportedTransactions () throws Exception {
        // if set, it means that is necessary to work on the field "exported" for
        // each segment that has been taken out from db
        
        if (this.isMarkExported()) {
            boolean result = false;		
            this.logger.debug("sent! Gonna MARK exported transaction as EXPORTED");
            // The local copy shadows the field, so the null check and the marking call use the
            // same reference.
            Transactions trs = this.getTrs();
            if (trs == null || trs.onlyOneDummy()) {
                this.logger.info("no transactions where gathered from db!");
                return result;
            }

            try {
                trs.markExportedTransactions();
                result = true;
                
            } catch (SQLException e) {
                // Only SQLException gets this message; other exceptions from marking propagate
                // without it.
                this.logger.error("Unable to set exported=t for gathered transactions -> they don't have to be marked!");
                throw e;
            }
            return result;
            
        } else {
          //skip the marking
            return false;
        }
    }
    
    /**
     * @return how many segments were considered in this class, null if there is no container of transactions
     * @throws Exception
     */
    @Override
    public Integer getHowMany() throws Exception {
        if (this.getTrs() != null) {
            // Returns null rather than 0 after cleanTransactionsHolder, so callers must handle
            // null.
            return new Integer(this.getTrs().howMany());
        }
        return null;
    }
    
    /**
     * Same outcomes as markExportedTransactions: true only when the deletion call completed.
     */
    public boolean deleteExportedTransactions () throws Exception {
        
        if (this.isDeleteExported()) {
            boolean result = false;
            this.logger.debug("sent! Gonna DELETE exported transaction");
            Transactions trs = this.getTrs();
            if (trs == null || trs.onlyOneDummy()) {
                this.logger.info("no transactions where gathered from db!");
                return result;
            }

            try {
                trs.deleteExportedTransactions();
                result = true;
            } catch (SQLException e) {
                this.logger.error("Unable to set exported=t for gathered transactions -> they don't have to be deleted!");
                throw e;
            }
            return result;
            
        } else {
            //skip the deletion
            return false;
        }
    }
    
    /**
     * Closes the DB connection held by the transactions; failures are only logged
     */
    public void closeIdoc () {
        try {
            // If the holder was cleaned, the resulting exception is caught and only logged, like
            // any other close failure.
            this.getTrs().closeDbCn();
        } catch (Exception e) {
            this.logger.error("While trying to close Transactions' conn", e);
        }
    }
    
    public void cleanTransactionsHolder () {
        // Afterwards thereAreTransactions and the mark and delete methods return false, and
        // getHowMany returns null.
        this.trs = null;
        this.logger.debug("The container of transactions was deleted");
    }
    
    public void emptyOutTransactionsIds () {
        // Must run before cleanTransactionsHolder, since the holder is used without a null check.
        this.getTrs().setExportedIdentifiers(null);
        this.logger.debug("The list of identifiers was emptied out");
    }
    
    /**
     * Not supported for this Idoc
     */
    @Override
    public Idoc processIdoc (final IDocDocument idocDoc, final String status, final Connection jdbcConn) {
        this.logger.info("Idoc processing is not supported for Idoc having name " + IDOC_NAME);
        // Returns this unchanged; the document, status and connection are ignored.
        return this;
    }

    /**
     * Handler for all the exceptions thrown into the check process that this trs attempt.
     * This means that
     * <li> the DB connection must be closed
     * <li> the thrown exception logged and rethrown
     *
     * <p> This method is private because only should be call inside into the particular context
     * of getting the transactions
     * @param thrw
     * @throws Exception
     */
    private void handleExcOnCheckingForTransactions (Exception thrw) throws Exception {
        // If closing throws, that exception propagates instead of thrw, and nothing is logged.
        this.getTrs().closeDbCn();
        logger.error("While trying to know whether there are transactions," + thrw.getMessage());		
        throw thrw;
    }

    /**
     * @return the container of transactions, null once it has been cleaned
     */
    private Transactions getTrs () {
        return this.trs;
    }

  @Override
  public boolean isDeleteExported()
  {
    // Transactions have their own delete and mark flags, separate from the ones used for
    // expenditures.
    return getSettings().getTransExportedDelete();
  }

@Override
public boolean isMarkExported()
{
return getSettings().getTransExportedUpdate();
}

}

package axs.wsm.sap.hrPdc.idocs.uploads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.Idoc;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocRepository;

import java.sql.Connection;

import org.apache.log4j.Logger;

public abstract class UploadIdoc extends Idoc {
	
	/**
	 * Every upload IDoc logs under this single logger name.
	 */
	protected final Logger logger = Logger.getLogger("sap.task.idoclistener");

	/**
	 * Used to save the Database connection used while processing a particular type of values.
	 */
	private final Connection dbCn;

        /**
         * getInitializedFields runs here, before subclass instance fields are set, so overrides
         * may return only static data. The shown ones return their static FIELDS array itself,
         * which all instances then share.
         */
        public UploadIdoc (Connection dbCn, SapParam param) {
            super(param);
            this.dbCn = dbCn;
            this.fields = this.getInitializedFields();
        }
        
        /**
         * @return the dbCn
         */
        protected Connection getDbCn() {
            return dbCn;
        }
    
    /**
     * Return flag meaning whether the exported records have to be deleted
     * 
     * @return boolean
     */	
    public abstract boolean isDeleteExported();

    /**
     * Return flag meaning whether the exported records have to be marked as exported
     * 
     * @return boolean
     */
    public abstract boolean isMarkExported();

    /**
     * @return how many segments were considered in this class
     * @throws Exception
     */
    public abstract Integer getHowMany() throws Exception ;
    
    protected IDocRepository getIdocRepository() throws Exception {
        // The repository comes from the SapParam given at construction.
        return getParam().getIdocRepository();
    }
    
    public abstract IDocDocument getCompiledIdoc (final IDocDocument idoc, final String sourceSys, final boolean full) throws Exception ;
}

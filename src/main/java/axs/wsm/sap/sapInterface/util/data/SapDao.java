package axs.wsm.sap.sapInterface.util.data;

import axs.wsm.sap.SapParam;

import com.sap.conn.idoc.IDocDocumentList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 *
 * This interface is used to provide some services useful to interact with a SQL database.
 *
 */
public interface SapDao {

	/**
	 * Interface fields are implicitly public, static and final, so these are shared constants for
	 * every implementation.
	 */
	public final String IDOC_REPOSITORY = "sap_task_idoclist_repository";
	public final String HRPDC_IDOC_REPOSITORY = "sap_task_hrpdc";
	public final String SAP_RFC_TID_TABLE = "sap_task_rfc_tid";
	
	// the following parameters are used for the SAP RFC repository
	public final String TID_COL = "tid";
	public final String STATUS_COL = "status";
	public final String TIME_COL = "time";
	public final String COMMAND_COL = "command";
	public final String CMD_DESCR_COL = "cmd_descr";
	public final String CONF_BEAN_ID_COL = "conf_id";

	
	
	/**
	 * Column names of the IDoc repository tables. Some names repeat the RFC columns ("tid",
	 * "conf_id") but belong to different tables.
	 */
	public final String REPOS_TID = "tid"; 
	public final String REPOS_HOW_MANY_EXEC = "how_many_exec";
	public final String REPOS_TIMESTAMP = "received_event";
	public final String REPOS_CONF_BEAN_ID = "conf_id";
	public final String REPOS_IDOC_LIST = "idoc_list";
	
	public final String TABLE_SAP_DOWNLOADS = "sap_download";
	
	public final String FIELD_SAP_DOWNLOADS = "upload_structure";
	
	/**
	 * One sequence is shared. The Oracle insert uses it for row ids, and the Postgres large-object
	 * manager uses it for object ids.
	 */
	public final String SEQUEN_SAP_ID = "system_sap_task_id_seq";
	
	
	public void addSapItemToBuffer(Connection c, String tid, IDocDocumentList idocs) throws Exception;
	
	public void removeSapItemFromBuffer(Connection c, String tid) throws Exception;
	
	public void resetSapItemNumOfExec(Connection c, String tid) throws Exception;
	
	public void updateSapItemNumOfExecTrials (Connection c, String tid, int how_many) throws Exception;
	
	public ResultSet getSapItems (Connection c) throws Exception;
	
	public ResultSet getSapItem (Connection c, String tid) throws Exception;
	
	public IDocDocumentList getDocList (Connection c, ResultSet rs_sap_items) throws Exception;
	
	/**
	 * keys are column names and values are bound in the same order, so values may not be longer
	 * than keys.
	 */
	public void insertIdocValue(Connection cn, String table, String[] keys, String[] values) throws Exception;
	
	 /**
     * Given a SAP structure name, sets a notification that it was downloaded from an SAP server
     * @param cn the SQL Connection to use
     * @param sapStructName - The SAP structure (message type) that was downloaded
     * @throws Exception
     */
    void notifyAboutDownloadedIdoc(Connection cn, String sapStructName) throws Exception;
	
	/** Updates the status of an existing Tid
	 * @param cn the SQL Connection to use
	 * @param tid the Tid to update
	 * @param status the new status
	 * */
	void updateExistingTidStatus(Connection cn, String tid, String status ) throws Exception;

	/** Updates the command status of an existing Tid
	 * @param cn the SQL Connection to use
	 * @param tid the Tid to update
	 * @param command the new command
	 * @throws Exception */
	void updateExistingTidCommand(Connection cn, String tid, int command ) throws Exception;
	
	/**
	 * @param cn the SQL Connection to use
	 * @param tid the tid to remove
	 * @throws Exception
	 */
	void removeExistingTid (Connection cn, String tid) throws Exception;

	/**
	 * @param cn the SQL Connection to use
	 * @throws Exception
	 */
	ResultSet gatherOrderedTids (Connection cn) throws Exception;
	
	/**
	 * @param cn the SQL Connection to use
	 * @param tid the tid to store
	 * @throws Exception
	 */
	Timestamp insertNewTid (Connection cn, String tid) throws Exception;

	public ResultSet getTransactions(Connection cn) throws Exception;
	
	public ResultSet getExpenditures(Connection cn) throws Exception;

	public void markSentToSap (Connection cn, int timeId, String sqlCommand) throws Exception;
	
	public void removeSentToSap (Connection cn, int timeId, String sqlCommand) throws Exception;
	
	public SapParam getParam();
	

}

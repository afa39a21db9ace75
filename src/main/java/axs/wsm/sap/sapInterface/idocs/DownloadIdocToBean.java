/*
 * Turns each child segment of an incoming IDoc into an ExtSapBean, then inserts or merges it into
 * the database by external key. It can then delete stored records that the run did not touch, and
 * it writes audit events and may start a follow-up job. processIdoc drives the flow:
 * manageFieldValues builds each bean, and manageBean hands it to compareBean, which returns the
 * database id that is recorded in elaboratedIds. deleteMissingJDBC reads that set, so it only
 * makes sense after the segment loop of the same instance. HRCC1DNPERSO01 IDocs get date-based
 * skipping, a licence cap and date widening; every other type goes through a language filter that
 * stays open until setLanguFilter runs.
 */
package axs.wsm.sap.sapInterface.idocs;

import axs.util.StringUtils;
import axs.util.time.YearMonthDay;
import axs.wsm.beans.ExtSapBean;
import axs.wsm.beans.SapUtils;
import axs.wsm.core.WSM;
import axs.wsm.dao.DaoAbstractFactory;
import axs.wsm.data.Container;
import axs.wsm.data.DataException;
import axs.wsm.data.init.DataManager;
import axs.wsm.data.query.ObjectNameFilter;
import axs.wsm.descriptor.LogEvent;
import axs.wsm.sap.SapParam;
import axs.wsm.sap.SapTaskLogEvent;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocSegment;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the segment name, IDoc name and bean type; the bean type selects the field
 * map, the external key fields, the bean class and the table scanned for deletions.
 */
public abstract class DownloadIdocToBean extends Idoc {
    /** Logger */
    private static final Logger logger = Logger.getLogger("sap.task.idoclistener");

    /**
     * Bean field whose trimmed value is matched against languIso when the language filter is on.
     */
    private static final String FIELD_LANGU_FILTER = "LANGU_ISO";

    /**
     * Open-ended bounds written into FROM_DATE and TO_DATE by convertFromDateToDate when a PERSO
     * span matches the configured range.
     */
    private static final String SAP_INFINITE_FROM_DATE = "19000101";

    private static final String SAP_INFINITE_TO_DATE = "21001231";

    /**
     * Parses SAP yyyyMMdd strings; a parsed value falls at midnight in the default time zone.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");

    /**
     * False by default, so isInLanguFilter accepts every bean until setLanguFilter enables it.
     */
    private boolean languFilter = false;

    /**
     * Trimmed language codes filled by setLanguFilter; matching is exact and case-sensitive.
     */
    private ArrayList<String> languIso = new ArrayList<String>();

    /**
     * Ids of beans inserted or matched in the database. The set grows across processIdoc calls on
     * the same instance, since nothing here removes entries.
     */
    private TIntHashSet elaboratedIds = new TIntHashSet();

    /**
     * Public constructor 
     * @param param contenitore di oggetti da riutilizzare
     */
    public DownloadIdocToBean(SapParam param) {
        super(param);
    }

    /**
     * @return the SAP name of the segment which will be processed by the inheriting Idoc
     */
    protected abstract String getSegmentStructureName();

    /**
     * @return the IDoc Type name
     */
    protected abstract String getIdocName();

    /**
     * @return the id of the bean type
     */
    protected abstract short getBeanType();

    /**
     * al metodo viene passato un idoc, ogni segmento viene elaborato creando un ExtSapBean da inserire
     * o aggiornare in DB; ritorna null nel caso in cui non fosse possibile elaborare l'idoc inserito
     */
    @Override
    public Idoc processIdoc(IDocDocument idoc, String tid, Connection con) {
        // Any exception in this block, including one from getSourceSys, bean creation or the
        // deletion step, lands in the catch below and makes the method return null.
        try {
            logger.debug("processing Idoc having TID = " + tid);
            
            // get root segment
            IDocSegment root = idoc.getRootSegment();

            // Takes the name of the source system
            String sourceSys = IdocUtils.getSourceSys(idoc, getSegmentStructureName());

            logger.debug("processing IDOC " + idoc.getRecordMetaData().getName()
                +" for SOURCE SYSTEM "+sourceSys);

            // Parses all records
            IDocSegment[] segments = root.getChildren(getSegmentStructureName());

            // Byte code 67 is audited before any segment is handled; the end of the method writes
            // 68 on success or 69 on the licence limit or on an exception.
            SapTaskLogEvent.auditLog(idoc, null, (byte) 67);

            // Initialize counters
            int elaborated = 0;
            // processed counts only the PERSO beans actually managed, while elaborated counts
            // every segment passed through the loop, including skipped and filtered ones.
            int processed = 0;
            boolean persoLimitExceeded = false;

            // Example with a PERSO limit of 2 and five eligible segments: the first two are
            // managed, the third fails checkManagedPerso(2) and breaks out, leaving elaborated and
            // processed at 2.
            for (IDocSegment segment : segments) {
                ExtSapBean bean = manageFieldValues(segment);

                // Check types of idoc.
                if (idoc.getIDocType().equalsIgnoreCase("HRCC1DNPERSO01")) {
                    // A skipped bean is only looked up and logged, so its id never enters
                    // elaboratedIds and its stored record becomes a candidate for
                    // deleteMissingJDBC.
                    if (checkToSkipBean(bean)) {
                        addSkippedBean(bean);
                    } else {
                        // Check number of managed 'PERSO'
                        if (!checkManagedPerso(processed)) {
                            persoLimitExceeded = true;
                            // Segments after the break are never read, yet the deletion step below
                            // still runs, guarded only by its percentage check.
                            break;
                        }
                        // Dates are widened before manageBean so that the stored or merged bean
                        // carries the replaced values.
                        convertFromDateToDate(bean);
                        manageBean(bean);
                        processed++;
                    }
                } else {
                    // Process the IDOC: check if langu iso is in the filter  
                    if (!isInLanguFilter(bean)) {
                        logger.debug("Langu filter skipped the insertIdocValue");
                    } else {
                        manageBean(bean);
                    }
                }
                elaborated++;
            }
            logger.debug("Records elaborated=" + elaborated);

            // Deletion must follow the loop because it compares table ids against the ids
            // collected during it.
            boolean deleteMissingJDBCEnabled = getSettings().isDeleteMissingEnabled();
            logger.debug("deleteMissingJDBC is enabled=" + deleteMissingJDBCEnabled);
            if (deleteMissingJDBCEnabled) {
                int cnt = deleteMissingJDBC(con);
                logger.debug("deleted record count=" + cnt);
            }

            // Check result
            if (persoLimitExceeded) {
                // The message reports the PERSO count managed before the break against the total
                // number of segments received.
                StringBuilder sb = new StringBuilder("Records of type PERSO exceeded licence limit !!!");
                sb.append(" [Records elaborated:" + processed + "]");
                sb.append("[Records received from SAP Server:" + segments.length + "]");

                logger.fatal(">>>>> " + sb.toString() + " <<<<<");
                SapTaskLogEvent.auditLog(idoc, sb.toString(), (byte) 69);
            } else {
                SapTaskLogEvent.auditLog(idoc, "Records elaborated:" + elaborated, (byte) 68);
            }
            
            // Job to run at the end of Download
            runScheduledJob(idoc);
        } catch (Exception dex) {
            logger.info("Unable to process Idoc having name " + getIdocName(), dex);
            SapTaskLogEvent.auditLog(idoc, dex.getMessage(), (byte) 69);
            // return null in case there has been a problem
            return null;
        }
        
        logger.info("Idoc (named " + getIdocName()
                + ") Upload request for Time events was processed! -> operations have still to be committed!");
        
        // Returning this rather than null tells the caller that the IDoc was handled.
        return this;
    }

    /**
    * @return true if managed records Dipendenti less than licensed amount of Dipendenti
    */
    private boolean checkManagedPerso(int processed) {
        // A setting of -1 disables the limit. With a limit of 3, processed values 0 to 2 pass and
        // 3 fails. Any other negative setting makes every check fail, so no PERSO bean is managed.
        int persoLimitSettings = getParam().getPersoLimit();

        if ((persoLimitSettings == -1) || (processed < persoLimitSettings)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets every field listed in the bean type's name map, then sets the bean name to the external
     * key, which is built from those field values and therefore must be computed last. Errors from
     * bean creation propagate and abort the whole IDoc.
     */
    private ExtSapBean manageFieldValues(IDocSegment segment) throws Exception {
        // Crea lo stesso ExtSapBean di Wsm.
        ExtSapBean bean = createExtSapBean();

        // Inizializza l'ExtSapBean con i valori passati dal Server SAP.
        Set<String> keySet = (Set<String>) (Set) SapUtils.getNameMap(getBeanType()).keySet();
        for (String name : keySet) {
            String value;
            // The bean field ORDER_ is read from the segment field ORDER, which is the reverse of
            // the mapping SapFieldFiller applies when exporting.
            if (name.equalsIgnoreCase("ORDER_")) {
                value = segment.getString("ORDER");
            } else {
                value = segment.getString(name);
            }
            // Missing segment values become empty strings, so every mapped field gets a non-null
            // value.
            if (value == null) {
                value = "";
            }
            bean.setFieldValue(name, value);
        }

        // Aggiunge il name (External key) all'ExtSapBean.
        bean.setName(getExternalKeyField(bean));

        return bean;
    }

    /**
        * Ritorna il valore del campo key di ExtSapBean.
        * @param bean l'ExtSapBean
        * @return il value
        */
    private String getExternalKeyField(ExtSapBean bean) {
        // Concatenates the default key fields in their configured order with no separator; for
        // example, values A1 and 07 give the key A107.
        StringBuilder sb = new StringBuilder();
        String[] defaultExternalKey = SapUtils.getDefaultExternalKey(getBeanType());
        for (int i = 0; i < defaultExternalKey.length; i++) {
            String fieldValue = bean.getFieldValue(defaultExternalKey[i]);
            sb.append(fieldValue);
        }

        return sb.toString();
    }

    /**
     * Job to run at the end of Download
     * @param idoc 
     */
    private void runScheduledJob(IDocDocument idoc) {
        // Only PERSO and ATTAB IDocs have a configured follow-up job; for any other type, or when
        // the name is empty, nothing runs and an info line is logged.
        String scheduledJobName = null;
        String iDocType = idoc.getIDocType();
        if (iDocType.equalsIgnoreCase("HRCC1DNPERSO01")) {
            scheduledJobName = getSettings().getPersoAfterScheduledJobName();
        } else if (iDocType.equalsIgnoreCase("HRCC1DNATTAB01")) {
            scheduledJobName = getSettings().getAttabAfterScheduledJobName();
        }

        if (StringUtils.isEmptyString(scheduledJobName)) {
            logger.info("runImportData - scheduledJobName is empty for idoc =" + iDocType);
        } else {
            WSM wsm = WSM.getInstance();
            wsm.executeJob(scheduledJobName);
        }
    }

    /**
     * When FROM_DATE and TO_DATE are exactly the configured number of days apart as computed by
     * diffFromDateToDate, both are replaced by the open-ended bounds. If either date fails to
     * parse, the error is logged and the bean is left unchanged.
     */
    private void convertFromDateToDate(ExtSapBean bean) {
        String fromDate = bean.getFieldValue("FROM_DATE");
        String toDate = bean.getFieldValue("TO_DATE");
        try {
            int daysBetweenDates = diffFromDateToDate(fromDate , toDate);
            logger.debug(String.format("convertFromDateToDate() - [fromDate=%s, toDate=%s, diff=%s]", fromDate , toDate, daysBetweenDates));
            int fromDateToDateTabPerso = getSettings().getRangeFromDateToDateTabPerso();
            if ( daysBetweenDates == fromDateToDateTabPerso) {
                bean.setFieldValue("FROM_DATE", SAP_INFINITE_FROM_DATE);
                bean.setFieldValue("TO_DATE", SAP_INFINITE_TO_DATE);
            }
        } catch (ParseException e) {
            logger.error("", e);
        }
    }

    /**
     * Both strings must parse as yyyyMMdd or a ParseException reaches the caller; each is turned
     * into a YearMonthDay using the same calendar instance.
     */
    private static int diffFromDateToDate(String fromDate, String toDate) throws ParseException {
        GregorianCalendar calendar = new GregorianCalendar();

        YearMonthDay start = YearMonthDay.fromInstant(SDF.parse(fromDate), calendar);
        YearMonthDay end = YearMonthDay.fromInstant(SDF.parse(toDate), calendar);

        return start.daysUntil(end);
    }

    /**
        * Upload/Aggiornamento ExtSapBean.
        * @param bean l'ExtSapBean
        */
    private void manageBean(ExtSapBean bean) {
        // Confronta l'ExtSapBean con quello in DB (se c'e').
        try {
            // If compareBean throws, the error is logged and no id is recorded, so the stored
            // record stays eligible for deletion.
            int id = compareBean(bean);
            addElaborated(id);
        } catch (Exception e) {
            logger.error("Problem to manage the ExtSapBean = " + bean, e);
        }
    }

    /**
     * Returns true, meaning skip, only when skipping is enabled and the current time lies before
     * FROM_DATE at midnight or after TO_DATE at 23:59:59.999. Any parse or other error keeps the
     * bean by returning false.
     */
    private boolean checkToSkipBean(ExtSapBean anExtSapBean) {
        if (!getSettings().isSkippingPerso()) {
            return false;
        }
        try {
            // get fromDate value. 
            String fromDateValue = anExtSapBean.getFieldValue("FROM_DATE");
            //Creates a Date parsing the given String with format yyyyMMdd
            Date fromDate = SDF.parse(fromDateValue); // sets 00:00:00;

            // get toDate value. 
            String toDateValue = anExtSapBean.getFieldValue("TO_DATE");
            //Creates a Date parsing the given String with format yyyyMMdd
            Date toDate = getEndOfTheDay(SDF.parse(toDateValue)); // sets 23:59:59;

            // get today date
            Date today = new Date(System.currentTimeMillis());

            // Both bounds are inclusive, so a bean whose TO_DATE is today stays in range for the
            // whole day.
            boolean result = today.before(fromDate) || today.after(toDate);
            logger.debug(String.format("checkToSkipBean[fromDate=%s, toDate=%s, today=%s, result=%s]", fromDate , toDate, today, result));
            return result;

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Keeps the calendar day and moves the time to its last millisecond in the default time zone.
     */
    private static Date getEndOfTheDay(Date date) {
        //Creates a default gregorian calendar (current date)
        GregorianCalendar calendar = new GregorianCalendar();
        //Sets the calendar with the given date
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return new Date(calendar.getTimeInMillis());
    }

    /**
     * Only reads the existing record by name and logs it; nothing is written and no id is
     * recorded.
     */
    private void addSkippedBean(ExtSapBean dummy) {
        // Confronta l'ExtSapBean con quello in DB (se c'e').
        try {
            Container dao = DaoAbstractFactory.get(dummy.getType());
            Collection collection = dao.readBean(new ObjectNameFilter(dummy.getName()));
            if (!collection.isEmpty()) {
                ExtSapBean oldBean = (ExtSapBean) collection.iterator().next();
                logger.debug("SKIPPED the ExtSapBean = " + oldBean.toString());
            }
        } catch (Exception e) {
            logger.error("Problem to skip the ExtSapBean = " + dummy, e);
        }
    }

    /**
     * Crea un ExtSapBean.
     * @return l'ExtSapBean
     * @throws Exception
     */
    private ExtSapBean createExtSapBean() throws Exception {
        // Crea lo stesso Bean di Wsm.
        Class clazz = DataManager.metaData[getBeanType()].extendedBean;
        // The bean class comes from DataManager metadata for this bean type and must have an
        // accessible no-argument constructor.
        ExtSapBean aSapBean = (ExtSapBean) clazz.newInstance();
        return aSapBean;
    }

    /**
     * Confronta newBean e oldBean (se e' presente in DB).
     * @param newBean il nuovo bean
     * @return l'Id del record in DB
     * @throws DataException
     */
    private static int compareBean(ExtSapBean newBean) throws DataException {
        // Looks up stored beans by external key. When several match, an error is logged and the
        // first one is used; it is rewritten only when merge returns true. With no match, the new
        // bean is inserted. Both paths return the database id.
        ExtSapBean oldBean;
        int id = 0;
        Container dao = DaoAbstractFactory.get(newBean.getType());
        Collection collection = dao.readBean(new ObjectNameFilter(newBean.getName()));
        if (!collection.isEmpty()) {
            if (collection.size() > 1)
                logger.error("There is more than one ExtSapBean, the external key = " + newBean.getName());
            oldBean = (ExtSapBean) collection.iterator().next();
            // recupera l'id del bean, serve per aggiornare i beans elaborati
            id = oldBean.getId();
            // Effettua il merge tra il nuovo e il vecchio bean.
            if (oldBean.merge(newBean)) {
                // The byte code passed to LogEvent differs between this update and the insert
                // below.
                dao.writeBean(oldBean, LogEvent.createLogEvent((byte) 0));
                logger.debug("UPDATED the ExtSapBean = " + oldBean.toString());
            } else {
                logger.debug("UNMODIFIED the ExtSapBean = " + oldBean.toString());
            }
        } else {
            // Inserimento.
            id = dao.writeBean(newBean, LogEvent.createLogEvent((byte) 1)).getId();
            // Copies the id assigned on insert back onto the bean so later logging shows it.
            newBean.setId(id);
            logger.debug("INSERTED the ExtSapBean = " + newBean.toString());
        }
        return id;
    }

    /**
     * @param id
     */
    private void addElaborated(int id) {
        // Duplicate ids are ignored by the hash set.
        elaboratedIds.add(id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append(":");
        sb.append("[languFilter=").append(languFilter).append(",");
        sb.append("languIso=").append(Arrays.toString(languIso.toArray())).append("]");
        return sb.toString();
    }

    /**
     * @param currBean the current bean
     * @return true if the langu will be in the filter
     */
    private boolean isInLanguFilter(ExtSapBean currBean) {
        // Each bean is logged before the check; with the filter off, every bean passes.
        logger.debug("method isInLanguFilter(..) - [languFilter=" + languFilter + "][languIso=" + languIso + "]");
        if (languFilter) {
            String currLangu = (currBean.getFieldValue(FIELD_LANGU_FILTER)).trim();
            logger.debug("method isInLanguFilter(..) - currLangu = " + currLangu);
            if (languIso.contains(currLangu)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Appends to languIso without clearing it, so repeated calls add duplicate codes. The
     * configured separator is treated as a regular expression by String.split, and each code is
     * trimmed.
     */
    protected void setLanguFilter() {
        String idoc = getIdocName().toUpperCase();

        if (getSettings().isEnableLanguFilter(idoc)) {
            languFilter = true;
            String[] temp;
            temp = (getSettings().getLanguIso(idoc)).trim().split(getSettings().getLanguIsoSeparator());
            for (int i = 0; i < temp.length; ++i) {
                languIso.add(temp[i].trim());
            }
        }

        logger.debug("property=" + getProps());
        logger.debug("property " + idoc + "_ENABLE_LANGU_FILTER" + "=" + languFilter);
    }

    /**
     * Selects every id in the bean type's table, optionally narrowed by a configured filter, and
     * collects those absent from elaboratedIds. It stops without deleting on a null connection, an
     * SQL error, or too large a share of deletions. The returned count includes records that
     * deleteBean reported as not deleted.
     */
    private int deleteMissingJDBC(Connection con) throws Exception {
        logger.debug("deleteMissingJDBC start");
        int cntDelete = 0;
        int cntMatch = 0;
        String strSelect = getStrSelect();
        // The always-true condition lets the optional filter be appended with a plain AND.
        String sql = strSelect + " WHERE (1=1) ";

        String deleteWhereClause = getSettings().getDeleteMissingWhereFilter();
        if (!StringUtils.isEmptyString(deleteWhereClause)) {
            // The configured text is inserted as-is inside parentheses, so it must be a valid SQL
            // condition for this table.
            sql += " AND (" + deleteWhereClause + " ) ";
        }

        TIntArrayList idToDelete = new TIntArrayList();
        try {
            if (con == null) {
                logger.error("deleteMissingJDBC: WSM connection NULL!");
                return cntDelete;
            }

            PreparedStatement prepareStatement = con.prepareStatement(sql);
            logger.debug("deleteMissingJDBC: " + sql);
            try {
                ResultSet rs = prepareStatement.executeQuery();
                while (rs.next()) {
                    int currId = rs.getInt("id");
                    if (!elaboratedIds.contains(currId)) {
                        idToDelete.add(currId);
                    }
                    // cntMatch counts every selected row, whether kept or marked for deletion, and
                    // becomes the denominator of the percentage check.
                    cntMatch++;
                }
            } catch (SQLException e) {
                logger.error("deleteMissingJDBC:", e);
                return cntDelete;
            } finally {
                prepareStatement.close();
            }
        } catch (SQLException e) {
            logger.error("deleteMissingJDBC:", e);
            return cntDelete;
        }
        
        if (idToDelete.size() == 0) {
            return cntDelete;
        }
        
        // Example: 200 matched rows with 30 to delete gives 0.15; with a configured maximum of
        // 0.1, the step aborts and nothing is deleted.
        if (cntMatch > 0 && isTooManyDelete(cntMatch, idToDelete.size()) ) {
            logger.error("DeleteMissing: Too many records to be deleted! n=" + idToDelete.size());
            return cntDelete;
        }

        Container dao = DaoAbstractFactory.get(getBeanType());

        for (int i = 0; i < idToDelete.size(); i++) {
            int id = idToDelete.get(i);
            boolean ok = false;
            logger.info("Record id="+id+" not found in source. Deleting reason from Xatlas DB");

            try {
                // A RemoteException ends the loop early; deletions already done stay, and their
                // count is returned.
                ok = dao.deleteBean(id, null);
            } catch (RemoteException e) {
                logger.error("deleteMissingJDBC (reason):", e);
                return cntDelete;
            }
            if (!ok) {
                logger.error("Record id="+id+" NOT deleted !");
            }
            // Incremented after every attempt that returns, whether or not the record was deleted.
            cntDelete++;
        }
        
        return cntDelete;
    }
    
    private String getStrSelect() {
        String nomeTabellaDb = DataManager.metaData[getBeanType()].tableName;
        // The table name comes straight from DataManager metadata for the bean type.
        String strSelect = String.format("select id from %s", nomeTabellaDb);
        return strSelect;
    }
    
    private boolean isTooManyDelete(float matchCount, float deleteCount) {
        if (matchCount == 0) {
            return false;
        }

        // The maximum is a fraction between the counts, which is multiplied by 100 only for the
        // log messages.
        float percentuale = (deleteCount/matchCount);
        
        logger.info("Total=" + matchCount + " to be delete=" + deleteCount + ". (" + (percentuale*100f) + "%)");

        float maxPerCento = getSettings().getDeleteMissingMaxPercentage();
        
        String msg = "Current delete percentage= " + (percentuale*100f) + "% Max allow=" + (maxPerCento*100f) + "%";
        // The comparison is strict, so a share exactly equal to the maximum is still allowed.
        if (percentuale > maxPerCento) {
            logger.error(msg);
            return true;
        } else {
            logger.info(msg);
            return false;
        }
    }
}

/*
 * Describes the mini master data segment E1BPCC1DNPERSO to the DownloadIdocToBean base class,
 * giving the largest field list, bean type 112 and the segment and IDoc names. The base class
 * reads all four through the overrides, each of which returns a constant.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dnperso extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNPERSO";
    private static final String IDOC_NAME = "E1BPCC1DNPERSO";
    
    public static final String IDOC_TYPE = "HRCC1DNPERSO01";
    public static final String MSG_TYPE = "HRCC1DNPERSO";
    
    
    /**
     * There are 24 entries. Several share a name with fields of other segments:
     * ATT_ABS_REASON_GRPG with the attendance reason class, EXT_WAGETYPE_GRPG with the expenditure
     * class, TIME_EVENT_TYPE_GROUP with the time event class, and COMP_CODE and COSTCENTER with
     * the cost center class. CUSTOMER_FIELD_1 and CUSTOMER_FIELD_2 match the balances class.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("TIMEID_NO", 8),
            new SapDataField("FROM_DATE", 8),
            new SapDataField("TO_DATE", 8),
            new SapDataField("TIMEID_VERSION", 1),
            new SapDataField("PERNO", 8),
            new SapDataField("EDIT_NAME", 40),
            new SapDataField("SORT_NAME", 30),
            new SapDataField("LANGU", 1),
            new SapDataField("LANGU_ISO", 2),
            new SapDataField("PS_GRPG_ATT_ABS_TYPE", 2),
            new SapDataField("COUNTRY_GROUPING", 2),
            new SapDataField("SUBSYSTEM_GROUPING", 3),
            new SapDataField("ES_GRPG_WORK_SCHED", 1),
            new SapDataField("ACCESS_CONTROL_GROUP", 2),
            new SapDataField("PERSONAL_CODE", 4),
            new SapDataField("MAIL_INDICATOR", 1),
            new SapDataField("ATT_ABS_REASON_GRPG", 3),
            new SapDataField("EXT_WAGETYPE_GRPG", 3),
            new SapDataField("TIME_EVENT_TYPE_GROUP", 2),
            new SapDataField("COMP_CODE", 4),
            new SapDataField("COSTCENTER", 10),
            new SapDataField("CUSTOMER_FIELD_1", 20), 
            new SapDataField("CUSTOMER_FIELD_2", 40)
            };

    
    
    public E1bpcc1dnperso (SapParam sapParam)
    {
        // Unlike the other classes whose fields include LANGU, this constructor does not call
        // setLanguFilter.
        super(sapParam);
    }
    
    
    /*****Implementation of abstract superclass methods*****/
    
    @Override
    protected SapDataField[] getInitializedFields ()
    {
        return FIELDS;
    }


    @Override
    protected short getBeanType ()
    {
        // 112 is the lowest of the bean types 112 to 120 used by the download classes.
        return 112;
    }


    @Override
    protected String getIdocName ()
    {
        return  IDOC_NAME;
    }

    @Override
    protected String getSegmentStructureName ()
    {
        return SEGMENT_STRUCTURE_NAME;
    }
}

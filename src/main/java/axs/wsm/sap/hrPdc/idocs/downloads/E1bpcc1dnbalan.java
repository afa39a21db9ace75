/*
 * Describes the balances segment E1BPCC1DNBALAN to the DownloadIdocToBean base class. The base
 * class pulls the field list, bean type 120 and the segment and IDoc names through the four
 * overridden methods.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dnbalan extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNBALAN";
    private static final String IDOC_NAME = "E1BPCC1DNBALAN";
    
    public static final String IDOC_TYPE = "HRCC1DNBALAN01";
    public static final String MSG_TYPE = "HRCC1DNBALAN";
    
    
    /**
     * The ten INFO_FIELD entries are each declared with 13. The array is static and handed out
     * as-is, so a caller writing into it alters it for every instance.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("TIMEID_NO", 8),
            new SapDataField("PERNO", 8),
            new SapDataField("SUBSYSTEM_GROUPING", 3),
            new SapDataField("INFO_FIELD_1", 13),
            new SapDataField("INFO_FIELD_2", 13),
            new SapDataField("INFO_FIELD_3", 13),
            new SapDataField("INFO_FIELD_4", 13),
            new SapDataField("INFO_FIELD_5", 13),
            new SapDataField("INFO_FIELD_6", 13),
            new SapDataField("INFO_FIELD_7", 13),
            new SapDataField("INFO_FIELD_8", 13),
            new SapDataField("INFO_FIELD_9", 13),
            new SapDataField("INFO_FIELD_10", 13),
            new SapDataField("TIME_EVAL_MAIL_INDICATOR", 1),
            new SapDataField("CUSTOMER_FIELD_1", 20), 
            new SapDataField("CUSTOMER_FIELD_2", 40)
            };

    
    
    /**
     * There is no setLanguFilter call here, and this segment's FIELDS has no LANGU entry.
     */
    public E1bpcc1dnbalan (SapParam sapParam)
    {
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
        // 120 is the highest of the bean types 112 to 120 used by the download classes.
        return 120;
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

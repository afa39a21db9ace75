/*
 * Describes the attendance and absence reason segment E1BPCC1DNATTAB to the DownloadIdocToBean
 * base class. The base class reads the field list, bean type 114 and the segment and IDoc names
 * through the four overrides, all of which return constants.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dnattab extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNATTAB";
    private static final String IDOC_NAME = "E1BPCC1DNATTAB";
    
    /**
     * IDOC_TYPE is MSG_TYPE with 01 appended. MSG_TYPE must match the literal that
     * HrPdcIdocFactory tests for this class.
     */
    public static final String IDOC_TYPE = "HRCC1DNATTAB01";
    public static final String MSG_TYPE = "HRCC1DNATTAB";
    
    
    /**
     * This static array is returned as-is by getInitializedFields, so anything written through
     * that reference changes it for every instance.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("ATT_ABS_REASON_GRPG", 3),
            new SapDataField("PS_GRPG_ATT_ABS_TYPE", 2),
            new SapDataField("ES_GRPG_WORK_SCHED", 1),
            new SapDataField("ATT_ABS_REASON", 4),
            new SapDataField("FROM_DATE", 8),
            new SapDataField("TO_DATE", 8),
            new SapDataField("LANGU", 1),
            new SapDataField("LANGU_ISO", 2),
            new SapDataField("ATT_ABS_REASON_TEXT", 30)
            };

    
    
    public E1bpcc1dnattab (SapParam sapParam)
    {
        super(sapParam);
        // Runs after the base constructor. Like E1bpcc1dnextwt and E1bpcc1dnobjid, this class
        // calls setLanguFilter, while E1bpcc1dnperso, which also has LANGU fields, does not.
        setLanguFilter();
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
        // The download classes each return a different value, using 112 to 120 once each.
        return 114;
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

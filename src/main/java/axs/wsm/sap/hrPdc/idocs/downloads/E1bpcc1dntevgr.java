/*
 * Describes the time event type group segment E1BPCC1DNTEVGR to the DownloadIdocToBean base class
 * through constant overrides: three fields, bean type 113, and matching segment and IDoc names.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dntevgr extends DownloadIdocToBean
{
    /**
     * These constants are declared in the opposite order from the other download classes, which
     * has no effect because they are independent static strings.
     */
    private static final String IDOC_NAME = "E1BPCC1DNTEVGR";
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNTEVGR";
    
    public static final String IDOC_TYPE = "HRCC1DNTEVGR01";
    public static final String MSG_TYPE = "HRCC1DNTEVGR";
    
    
    /**
     * The trailing comma adds no element, so this smallest list holds three fields.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("TIME_EVENT_TYPE_GROUP", 2),
            new SapDataField("TEVENTTYPE", 3),
            };

    
    
    public E1bpcc1dntevgr (SapParam sapParam)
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
        // This value is distinct from the other download classes, which use 112 to 120 once each.
        return 113;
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

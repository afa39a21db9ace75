/*
 * Supplies the DownloadIdocToBean base class with the cost center segment E1BPCC1DNCOSTC: seven
 * fields, bean type 116, and segment and IDoc names that are identical strings.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dncostc extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNCOSTC";
    private static final String IDOC_NAME = "E1BPCC1DNCOSTC";
    
    public static final String IDOC_TYPE = "HRCC1DNCOSTC01";
    public static final String MSG_TYPE = "HRCC1DNCOSTC";
    
    
    /**
     * Both COMP_CODE and COSTCENTER also appear in the E1bpcc1dnperso field list with the same
     * numbers (4 and 10).
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("COMP_CODE", 4),
            new SapDataField("COSTCENTER", 10),
            new SapDataField("COSTCENTER_GRP", 15),
            new SapDataField("FROM_DATE", 8),
            new SapDataField("TO_DATE", 8),
            new SapDataField("COCNTR_TXT", 20)
            };

    
    
    public E1bpcc1dncostc (SapParam sapParam)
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
        return 116;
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

/*
 * Describes the internal order segment E1BPCC1DNINORD to the DownloadIdocToBean base class through
 * constant field, bean type 117 and name overrides.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dninord extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNINORD";
    private static final String IDOC_NAME = "E1BPCC1DNINORD";
    
    public static final String IDOC_TYPE = "HRCC1DNINORD01";
    public static final String MSG_TYPE = "HRCC1DNINORD";
    
    
    /**
     * The trailing comma after the last entry is legal Java and adds no element, so the array
     * holds five fields.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("COMP_CODE", 4),
            new SapDataField("ORDER", 12),
            new SapDataField("ORDER_GRP", 15),
            new SapDataField("ORDER_NAME", 40),
            };

    
    
    public E1bpcc1dninord (SapParam sapParam)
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
        return 117;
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

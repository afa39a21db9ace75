/*
 * Supplies the DownloadIdocToBean base class with the objects segment E1BPCC1DNOBJID: nine fields,
 * bean type 115 and its segment and IDoc names. It enables the language filter when constructed.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dnobjid extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNOBJID";
    private static final String IDOC_NAME = "E1BPCC1DNOBJID";
    
    public static final String IDOC_TYPE = "HRCC1DNOBJID01";
    public static final String MSG_TYPE = "HRCC1DNOBJID";
    
    
    /**
     * LANGU and LANGU_ISO are among these fields, like those of the attendance reason and
     * expenditure classes, which also call setLanguFilter.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("OBJECT_TYPE", 2),
            new SapDataField("OBJ_ID", 8),
            new SapDataField("OBJ_ID_GRP", 15),
            new SapDataField("FROM_DATE", 8),
            new SapDataField("TO_DATE", 8),
            new SapDataField("LANGU", 1),
            new SapDataField("LANGU_ISO", 2),
            new SapDataField("OBJ_ID_TXT", 40)
            };

    
    
    public E1bpcc1dnobjid (SapParam sapParam)
    {
        super(sapParam);
        // Runs after super(sapParam); the base state it works on exists only from that point.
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
        // This value is distinct from the other download classes, which use 112 to 120 once each.
        return 115;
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

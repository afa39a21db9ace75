/*
 * Supplies the DownloadIdocToBean base class with the projects segment E1BPCC1DNWBSEL. It returns
 * five fields, bean type 118, and segment and IDoc names that are the same string.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dnwbsel extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNWBSEL";
    private static final String IDOC_NAME = "E1BPCC1DNWBSEL";
    
    public static final String IDOC_TYPE = "HRCC1DNWBSEL01";
    public static final String MSG_TYPE = "HRCC1DNWBSEL";
    
    
    /**
     * WBS_ELEMENT is declared with 24, the largest number among the key fields in the download
     * classes. The array is static and returned by reference, so all instances share it.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("COMP_CODE", 4),
            new SapDataField("WBS_ELEMENT", 24),
            new SapDataField("WBS_ELEMENT_GRP", 15),
            new SapDataField("WBS_SHORTTEXT", 40)
            };

    
    
    public E1bpcc1dnwbsel (SapParam sapParam)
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
        return 118;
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

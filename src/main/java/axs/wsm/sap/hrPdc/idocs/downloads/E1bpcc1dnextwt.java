/*
 * Describes the permitted employee expenditures segment E1BPCC1DNEXTWT to the DownloadIdocToBean
 * base class. It gives twelve fields and bean type 119, and it turns on the language filter at
 * construction.
 */
package axs.wsm.sap.hrPdc.idocs.downloads;

import axs.wsm.sap.SapParam;
import axs.wsm.sap.sapInterface.idocs.DownloadIdocToBean;
import axs.wsm.sap.sapInterface.idocs.SapDataField;

public class E1bpcc1dnextwt extends DownloadIdocToBean
{  
    private static final String SEGMENT_STRUCTURE_NAME = "E1BPCC1DNEXTWT";
    private static final String IDOC_NAME = "E1BPCC1DNEXTWT";
    
    public static final String IDOC_TYPE = "HRCC1DNEXTWT01";
    public static final String MSG_TYPE = "HRCC1DNEXTWT";
    
    
    /**
     * Two fields have ISO counterparts: WAGETYPE_UNIT_ISO and LANGU_ISO. The EXT_WAGETYPE_GRPG
     * entry matches the field of the same name and number in E1bpcc1dnperso.
     */
    private static final SapDataField[] FIELDS = new SapDataField[]{
            new SapDataField("SOURCE_SYS", 10),
            new SapDataField("EXT_WAGETYPE_GRPG", 3),
            new SapDataField("COUNTRY_GROUPING", 2),
            new SapDataField("EXTERNAL_WAGETYPE", 4),
            new SapDataField("FROM_DATE", 8),
            new SapDataField("TO_DATE", 8),
            new SapDataField("WAGETYPE_UNIT", 3),
            new SapDataField("WAGETYPE_UNIT_ISO", 3),
            new SapDataField("LANGU", 1),
            new SapDataField("LANGU_ISO", 2),
            new SapDataField("WAGELTEXT", 25),
            new SapDataField("UNIT_TEXT", 20)
            };

    
    
    public E1bpcc1dnextwt (SapParam sapParam)
    {
        super(sapParam);
        // This call must come after super(sapParam), because Java requires the superclass
        // constructor to run first.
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
        // Unique among the download classes; the range 112 to 120 is used once per class.
        return 119;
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

// Stand-in for the host application server that runs the SAP task.
package axs.wsm.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host application server's SAP bean helper. This is the one place holding each
 * SAP bean type's fields (the download segment's fields, ORDER stored as ORDER_) and its external
 * key; ExtSapBean and the bean tables' columns come from here.
 */
public final class SapUtils {

    public static final short PERSO = 112;
    public static final short TEVGR = 113;
    public static final short ATTAB = 114;
    public static final short OBJID = 115;
    public static final short COSTC = 116;
    public static final short INORD = 117;
    public static final short WBSEL = 118;
    public static final short EXTWT = 119;
    public static final short BALAN = 120;

    private static final Map<Short, Map<String, String>> NAME_MAPS = new HashMap<>();
    private static final Map<Short, String[]> EXTERNAL_KEYS = new HashMap<>();

    static {
        put(PERSO, new String[] {"TIMEID_NO", "TIMEID_VERSION"},
            "SOURCE_SYS", "TIMEID_NO", "FROM_DATE", "TO_DATE", "TIMEID_VERSION", "PERNO",
            "EDIT_NAME", "SORT_NAME", "LANGU", "LANGU_ISO", "PS_GRPG_ATT_ABS_TYPE",
            "COUNTRY_GROUPING", "SUBSYSTEM_GROUPING", "ES_GRPG_WORK_SCHED", "ACCESS_CONTROL_GROUP",
            "PERSONAL_CODE", "MAIL_INDICATOR", "ATT_ABS_REASON_GRPG", "EXT_WAGETYPE_GRPG",
            "TIME_EVENT_TYPE_GROUP", "COMP_CODE", "COSTCENTER", "CUSTOMER_FIELD_1",
            "CUSTOMER_FIELD_2");
        put(TEVGR, new String[] {"TIME_EVENT_TYPE_GROUP", "TEVENTTYPE"},
            "SOURCE_SYS", "TIME_EVENT_TYPE_GROUP", "TEVENTTYPE");
        put(ATTAB, new String[] {"ATT_ABS_REASON_GRPG", "PS_GRPG_ATT_ABS_TYPE",
                "ES_GRPG_WORK_SCHED", "ATT_ABS_REASON", "LANGU_ISO"},
            "SOURCE_SYS", "ATT_ABS_REASON_GRPG", "PS_GRPG_ATT_ABS_TYPE", "ES_GRPG_WORK_SCHED",
            "ATT_ABS_REASON", "FROM_DATE", "TO_DATE", "LANGU", "LANGU_ISO", "ATT_ABS_REASON_TEXT");
        put(OBJID, new String[] {"OBJECT_TYPE", "OBJ_ID", "LANGU_ISO"},
            "SOURCE_SYS", "OBJECT_TYPE", "OBJ_ID", "OBJ_ID_GRP", "FROM_DATE", "TO_DATE", "LANGU",
            "LANGU_ISO", "OBJ_ID_TXT");
        put(COSTC, new String[] {"COMP_CODE", "COSTCENTER"},
            "SOURCE_SYS", "COMP_CODE", "COSTCENTER", "COSTCENTER_GRP", "FROM_DATE", "TO_DATE",
            "COCNTR_TXT");
        put(INORD, new String[] {"COMP_CODE", "ORDER_"},
            "SOURCE_SYS", "COMP_CODE", "ORDER_", "ORDER_GRP", "ORDER_NAME");
        put(WBSEL, new String[] {"COMP_CODE", "WBS_ELEMENT"},
            "SOURCE_SYS", "COMP_CODE", "WBS_ELEMENT", "WBS_ELEMENT_GRP", "WBS_SHORTTEXT");
        put(EXTWT, new String[] {"EXT_WAGETYPE_GRPG", "COUNTRY_GROUPING", "EXTERNAL_WAGETYPE",
                "LANGU_ISO"},
            "SOURCE_SYS", "EXT_WAGETYPE_GRPG", "COUNTRY_GROUPING", "EXTERNAL_WAGETYPE",
            "FROM_DATE", "TO_DATE", "WAGETYPE_UNIT", "WAGETYPE_UNIT_ISO", "LANGU", "LANGU_ISO",
            "WAGELTEXT", "UNIT_TEXT");
        put(BALAN, new String[] {"TIMEID_NO", "PERNO"},
            "SOURCE_SYS", "TIMEID_NO", "PERNO", "SUBSYSTEM_GROUPING", "INFO_FIELD_1",
            "INFO_FIELD_2", "INFO_FIELD_3", "INFO_FIELD_4", "INFO_FIELD_5", "INFO_FIELD_6",
            "INFO_FIELD_7", "INFO_FIELD_8", "INFO_FIELD_9", "INFO_FIELD_10",
            "TIME_EVAL_MAIL_INDICATOR", "CUSTOMER_FIELD_1", "CUSTOMER_FIELD_2");
    }

    private SapUtils() {
    }

    private static void put(short type, String[] externalKey, String... fields) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String field : fields) {
            // field name -> column of the bean table (the same name)
            map.put(field, field);
        }
        NAME_MAPS.put(type, Collections.unmodifiableMap(map));
        EXTERNAL_KEYS.put(type, externalKey);
    }

    /**
     * @return the type's fields in segment order, each mapped to its bean table column
     * @throws IllegalArgumentException for a type that is not a SAP bean type
     */
    public static Map<String, String> getNameMap(short type) {
        Map<String, String> map = NAME_MAPS.get(type);
        if (map == null) {
            throw new IllegalArgumentException("not a SAP bean type: " + type);
        }
        return map;
    }

    /**
     * @return a new array of the fields whose values, joined, identify one record of the type
     * @throws IllegalArgumentException for a type that is not a SAP bean type
     */
    public static String[] getDefaultExternalKey(short type) {
        String[] key = EXTERNAL_KEYS.get(type);
        if (key == null) {
            throw new IllegalArgumentException("not a SAP bean type: " + type);
        }
        return key.clone();
    }
}

-- Stand-in for the host application server's tables (PostgreSQL; can be run again).
-- The SAP bean tables: id, name (the external key) and one column per field of
-- axs.wsm.beans.SapUtils.getNameMap(type), the segment's field with ORDER stored as ORDER_.

CREATE TABLE IF NOT EXISTS sap_perso (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    TIMEID_NO varchar,
    FROM_DATE varchar,
    TO_DATE varchar,
    TIMEID_VERSION varchar,
    PERNO varchar,
    EDIT_NAME varchar,
    SORT_NAME varchar,
    LANGU varchar,
    LANGU_ISO varchar,
    PS_GRPG_ATT_ABS_TYPE varchar,
    COUNTRY_GROUPING varchar,
    SUBSYSTEM_GROUPING varchar,
    ES_GRPG_WORK_SCHED varchar,
    ACCESS_CONTROL_GROUP varchar,
    PERSONAL_CODE varchar,
    MAIL_INDICATOR varchar,
    ATT_ABS_REASON_GRPG varchar,
    EXT_WAGETYPE_GRPG varchar,
    TIME_EVENT_TYPE_GROUP varchar,
    COMP_CODE varchar,
    COSTCENTER varchar,
    CUSTOMER_FIELD_1 varchar,
    CUSTOMER_FIELD_2 varchar
);

CREATE TABLE IF NOT EXISTS sap_tevgr (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    TIME_EVENT_TYPE_GROUP varchar,
    TEVENTTYPE varchar
);

CREATE TABLE IF NOT EXISTS sap_attab (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    ATT_ABS_REASON_GRPG varchar,
    PS_GRPG_ATT_ABS_TYPE varchar,
    ES_GRPG_WORK_SCHED varchar,
    ATT_ABS_REASON varchar,
    FROM_DATE varchar,
    TO_DATE varchar,
    LANGU varchar,
    LANGU_ISO varchar,
    ATT_ABS_REASON_TEXT varchar
);

CREATE TABLE IF NOT EXISTS sap_objid (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    OBJECT_TYPE varchar,
    OBJ_ID varchar,
    OBJ_ID_GRP varchar,
    FROM_DATE varchar,
    TO_DATE varchar,
    LANGU varchar,
    LANGU_ISO varchar,
    OBJ_ID_TXT varchar
);

CREATE TABLE IF NOT EXISTS sap_costc (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    COMP_CODE varchar,
    COSTCENTER varchar,
    COSTCENTER_GRP varchar,
    FROM_DATE varchar,
    TO_DATE varchar,
    COCNTR_TXT varchar
);

CREATE TABLE IF NOT EXISTS sap_inord (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    COMP_CODE varchar,
    ORDER_ varchar,
    ORDER_GRP varchar,
    ORDER_NAME varchar
);

CREATE TABLE IF NOT EXISTS sap_wbsel (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    COMP_CODE varchar,
    WBS_ELEMENT varchar,
    WBS_ELEMENT_GRP varchar,
    WBS_SHORTTEXT varchar
);

CREATE TABLE IF NOT EXISTS sap_extwt (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    EXT_WAGETYPE_GRPG varchar,
    COUNTRY_GROUPING varchar,
    EXTERNAL_WAGETYPE varchar,
    FROM_DATE varchar,
    TO_DATE varchar,
    WAGETYPE_UNIT varchar,
    WAGETYPE_UNIT_ISO varchar,
    LANGU varchar,
    LANGU_ISO varchar,
    WAGELTEXT varchar,
    UNIT_TEXT varchar
);

CREATE TABLE IF NOT EXISTS sap_balan (
    id serial PRIMARY KEY,
    name varchar,
    SOURCE_SYS varchar,
    TIMEID_NO varchar,
    PERNO varchar,
    SUBSYSTEM_GROUPING varchar,
    INFO_FIELD_1 varchar,
    INFO_FIELD_2 varchar,
    INFO_FIELD_3 varchar,
    INFO_FIELD_4 varchar,
    INFO_FIELD_5 varchar,
    INFO_FIELD_6 varchar,
    INFO_FIELD_7 varchar,
    INFO_FIELD_8 varchar,
    INFO_FIELD_9 varchar,
    INFO_FIELD_10 varchar,
    TIME_EVAL_MAIL_INDICATOR varchar,
    CUSTOMER_FIELD_1 varchar,
    CUSTOMER_FIELD_2 varchar
);

CREATE TABLE IF NOT EXISTS host_audit (
    id serial PRIMARY KEY,
    event_type smallint,
    event_object varchar,
    description varchar,
    event_time timestamp
);

CREATE TABLE IF NOT EXISTS host_job_run (
    id serial PRIMARY KEY,
    name varchar,
    run_at timestamp
);

-- Time events and expenditures to upload to SAP: the fields of the upload segments
-- E1BPCC1UPTEVEN and E1BPCC1UPEXTWT (without SOURCE_SYS, ORDER stored as ORDER_).
CREATE TABLE IF NOT EXISTS host_time_event (
    id serial PRIMARY KEY,
    TEVENTTYPE varchar,
    TERMINALID varchar,
    LOGDATE varchar,
    LOGTIME varchar,
    PHYSDATE varchar,
    PHYSTIME varchar,
    TIMEID_NO varchar,
    PERNO varchar,
    ATT_ABS_REASON varchar,
    OBJECT_TYPE varchar,
    OBJ_ID varchar,
    COMP_CODE varchar,
    COSTCENTER varchar,
    ORDER_ varchar,
    WBS_ELEMENT varchar,
    CUSTOMER_FIELD_1 varchar,
    CUSTOMER_FIELD_2 varchar,
    exported boolean DEFAULT false
);

CREATE TABLE IF NOT EXISTS host_expenditure (
    id serial PRIMARY KEY,
    TEVENTTYPE varchar,
    TERMINALID varchar,
    LOGDATE varchar,
    LOGTIME varchar,
    PHYSDATE varchar,
    PHYSTIME varchar,
    TIMEID_NO varchar,
    PERNO varchar,
    EXTERNAL_WAGETYPE varchar,
    NUMBER_EXT_WAGETYPE varchar,
    WAGETYPE_UNIT varchar,
    WAGETYPE_UNIT_ISO varchar,
    AMOUNT_EXT_WAGETYPE varchar,
    CURRENCY varchar,
    CURRENCY_ISO varchar,
    CUSTOMER_FIELD_1 varchar,
    CUSTOMER_FIELD_2 varchar,
    exported boolean DEFAULT false
);

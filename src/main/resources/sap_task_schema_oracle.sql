-- Tables of the SAP task (Oracle). Column order follows the positional inserts of BaseSqlSapDao.
CREATE SEQUENCE system_sap_task_id_seq;

CREATE TABLE sap_task_rfc_tid (
    tid        VARCHAR2(24) NOT NULL,
    status     VARCHAR2(32),
    time       TIMESTAMP,
    command    NUMBER(10),
    cmd_descr  VARCHAR2(255),
    conf_id    NUMBER(10) NOT NULL,
    PRIMARY KEY (tid, conf_id)
);

CREATE TABLE sap_task_hrpdc (
    received_event TIMESTAMP,
    idoc_list      NUMBER(10),
    conf_id        NUMBER(10) NOT NULL,
    tid            VARCHAR2(24),
    how_many_exec  NUMBER(10)
);

CREATE TABLE sap_task_objects (
    oid   NUMBER(10) PRIMARY KEY,
    value BLOB
);

CREATE TABLE sap_download (
    upload_structure VARCHAR2(64) PRIMARY KEY,
    updated          BOOLEAN DEFAULT FALSE
);

INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dnperso');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dnbalan');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dntevgr');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dnattab');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dnobjid');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dncostc');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dninord');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dnwbsel');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1dnextwt');
INSERT INTO sap_download (upload_structure) VALUES ('hrcc1requpextwt');

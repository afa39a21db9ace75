-- Tables of the SAP task (PostgreSQL). Column order follows the positional inserts of BaseSqlSapDao.
CREATE SEQUENCE IF NOT EXISTS system_sap_task_id_seq;

CREATE TABLE IF NOT EXISTS sap_task_rfc_tid (
    tid        VARCHAR(24) NOT NULL,
    status     VARCHAR(32),
    time       TIMESTAMP,
    command    INTEGER,
    cmd_descr  VARCHAR(255),
    conf_id    INTEGER NOT NULL,
    PRIMARY KEY (tid, conf_id)
);

CREATE TABLE IF NOT EXISTS sap_task_hrpdc (
    received_event TIMESTAMP,
    idoc_list      INTEGER,
    conf_id        INTEGER NOT NULL,
    tid            VARCHAR(24),
    how_many_exec  INTEGER
);

CREATE TABLE IF NOT EXISTS sap_task_objects (
    id    INTEGER PRIMARY KEY,
    value BYTEA
);

CREATE TABLE IF NOT EXISTS sap_download (
    upload_structure VARCHAR(64) PRIMARY KEY,
    updated          BOOLEAN DEFAULT FALSE
);

INSERT INTO sap_download (upload_structure) VALUES
    ('hrcc1dnperso'), ('hrcc1dnbalan'), ('hrcc1dntevgr'), ('hrcc1dnattab'), ('hrcc1dnobjid'),
    ('hrcc1dncostc'), ('hrcc1dninord'), ('hrcc1dnwbsel'), ('hrcc1dnextwt'), ('hrcc1requpextwt')
ON CONFLICT DO NOTHING;

-- Tables of the SAP task (SQL Server). Column order follows the positional inserts of BaseSqlSapDao.
CREATE SEQUENCE system_sap_task_id_seq START WITH 1;

CREATE TABLE sap_task_rfc_tid (
    tid        VARCHAR(24) NOT NULL,
    status     VARCHAR(32),
    time       DATETIME2,
    command    INT,
    cmd_descr  VARCHAR(255),
    conf_id    INT NOT NULL,
    PRIMARY KEY (tid, conf_id)
);

CREATE TABLE sap_task_hrpdc (
    received_event DATETIME2,
    idoc_list      INT,
    conf_id        INT NOT NULL,
    tid            VARCHAR(24),
    how_many_exec  INT
);

CREATE TABLE sap_task_objects (
    oid   INT PRIMARY KEY,
    value VARBINARY(MAX)
);

CREATE TABLE sap_download (
    upload_structure VARCHAR(64) PRIMARY KEY,
    updated          BIT DEFAULT 0
);

INSERT INTO sap_download (upload_structure) VALUES
    ('hrcc1dnperso'), ('hrcc1dnbalan'), ('hrcc1dntevgr'), ('hrcc1dnattab'), ('hrcc1dnobjid'),
    ('hrcc1dncostc'), ('hrcc1dninord'), ('hrcc1dnwbsel'), ('hrcc1dnextwt'), ('hrcc1requpextwt');
GO

-- The next large-object id, as MsSqlLargeObjectManager calls it: { ? = call SAP_TASK_NEXTVAL() }
CREATE PROCEDURE SAP_TASK_NEXTVAL AS
BEGIN
    DECLARE @next INT;
    SET @next = NEXT VALUE FOR system_sap_task_id_seq;
    RETURN @next;
END;
GO

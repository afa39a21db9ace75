/*
 * Constants shared by the SAP interface: timing values, a three-step run state and log4j logger
 * names.
 */
package axs.wsm.sap.sapInterface.util;

/**
 * Values shared across the SAP interface
 */
public interface AxsConsts {

    int MAX_STARTING_WAIT = 30 * 60;
    /**
     * Computed in int arithmetic before widening to long: 1000*60*60*24 = 86,400,000, which fits
     * in an int.
     */
    long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;
    int BASE_LISTENER_WAITING_GAP = 15;

    /**
     * The states rise in order, so STOPPED < STARTING < STARTED.
     */
    int STOPPED = 0;
    int STARTING = 1;
    int STARTED = 2;

    /**
     * Every logger name below starts with this prefix, so log4j settings on "sap.task" reach all
     * of them as child loggers.
     */
    String PREFIX_LOGGER = "sap.task.";
    String IDOCLISTENER_LOGGER = "sap.task.idoclistener";
    String IDOC_HANDLER_LOGGER = "sap.task.idochandler";
    String EXCEPION_LOGGER = "sap.task.exception.idochandling";
    String BACK_END_LOGGER = "sap.task.sap_backend";
    String MEMORY_ANALYZER_LOGGER = "sap.task.memory.analyzer";
    String SAP_CONN_LOGGER = "sap.task.sapconnpoolhandler";
    String AFTER_IDOC_HANDLER_LOGGER = "sap.task.afteridochandler";
    String TID_COMMAND_HANDLER_LOGGER = "sap.task.tid_command_handler";
    String TID_STATUS_MANAGER_LOGGER = "sap.task.tid_status_manager";
    String FIELD_FILLER_LOGGER = "sap.task.field_filler";
    String TID_RFC_LOGGER = "sap.task.tid_rfc";
    String DB_DAO_LOGGER = "sap.task.db_dao";
}

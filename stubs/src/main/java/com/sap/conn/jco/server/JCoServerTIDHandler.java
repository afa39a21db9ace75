// Stand-in for the SAP Java Connector used by this project.
package com.sap.conn.jco.server;

/**
 * The server's side of a transactional call (tRFC): checkTID before the call (false: already
 * handled, the call is skipped), commit after it or rollback when it failed, confirmTID when SAP
 * has ended the transaction.
 */
public interface JCoServerTIDHandler {

    boolean checkTID(JCoServerContext serverCtx, String tid);

    void commit(JCoServerContext serverCtx, String tid);

    void rollback(JCoServerContext serverCtx, String tid);

    void confirmTID(JCoServerContext serverCtx, String tid);
}

/*
 * Keeps serialized data as BLOBs in LARGEOBJ_TABLE on Oracle, keyed by oid, with new oids drawn
 * from the system_sap_task_id_seq sequence. store inserts the bytes, getLargeObject reads them
 * back whole, and delete removes the row. Each method prepares and closes its own statement on the
 * connection given at construction.
 */
package axs.wsm.sap.sapInterface.util.data;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OraLargeObjectManager implements DbLargeObjectManager {

    private Connection cn = null; // Connection Object to the database holding
    // the large objects

    /**
     * 
     * @param cn
     *            - Connection Object to the Oracle database needed to manage
     *            large objects
     */
    public OraLargeObjectManager(Connection cn) {
        this.cn = cn;
    }

    @Override
    public int getNextOid() throws SQLException {
        // Stays 0 if the sequence query returns no row.
        int oid = 0;
        PreparedStatement ps = cn.prepareStatement("select system_sap_task_id_seq.nextval from dual");
        try {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
            	oid = rs.getInt(1);
            }
        } finally {
            ps.close();
        }
        return oid;
    }

    @Override
    public byte[] getLargeObject(int oid) throws SQLException {
        PreparedStatement ps = cn.prepareStatement("select value from " + LARGEOBJ_TABLE + " where oid = " + oid);
        try {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Blob blob = rs.getBlob("value");
                // Blob positions start at 1; the length is cast to int, so the object must be
                // shorter than Integer.MAX_VALUE bytes.
                return blob.getBytes(1, (int) blob.length());
            }
            return null;
        } finally {
            ps.close();
        }
    }

    @Override
    public void delete(int oid) throws SQLException {
        PreparedStatement ps = cn.prepareStatement("delete from "
                + LARGEOBJ_TABLE + " where oid = " + oid);
        try {
            ps.execute();
        } finally {
            ps.close();
        }
    }

    @Override
    public void store(int oid, ByteArrayInputStream bais) throws Exception {
        PreparedStatement ps = cn
                .prepareStatement("insert into " + LARGEOBJ_TABLE + " (oid, value) values (?,?)");
        try {
            ps.setInt(1, oid);
            // For a ByteArrayInputStream, available() is the count of unread bytes, so the whole
            // remaining buffer is written.
            ps.setBinaryStream(2, bais, bais.available());
            ps.execute();
        } finally {
            ps.close();
        }
    }
}

package axs.wsm.sap.sapInterface.util.data;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Each instance is bound to the one connection it was given. BaseSqlSapDao creates a new instance
 * for every call.
 */
public class MsSqlLargeObjectManager implements DbLargeObjectManager {
	
    private Connection cn = null;

	/**
	 * 
	 * @param cn
	 *            - Connection Object to the MsSql database needed to manage
	 *            large objects
	 */
	public MsSqlLargeObjectManager(Connection cn) {
		this.cn = cn;
	}

	@Override
	public int getNextOid() throws SQLException {
		// The oid is taken from the SAP_TASK_NEXTVAL database function using the JDBC escape call
		// syntax, with the return value as parameter 1.
		CallableStatement cst = cn.prepareCall("{ ? = call SAP_TASK_NEXTVAL() }");
		try {
			cst.registerOutParameter(1, java.sql.Types.INTEGER);
			cst.execute();
			int oid = cst.getInt(1);		
			return oid;
		} finally {
			cst.close();
		}
	}
	
	/**
	 * get BLOB data from large object table
	 * @param oid - ID of large object record in table previously inserted
	 * @return BLOB data extracted from rows belonging to a large datatype field, or null if those weren't found
	 * @throws SQLException
	 */
	@Override
	public byte[] getLargeObject(int oid) throws SQLException {
		PreparedStatement ps = cn.prepareStatement("select value from " + LARGEOBJ_TABLE + " where oid = " + oid);
		try {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				Blob blob = rs.getBlob("value");
				// JDBC Blob positions start at 1, and the length is narrowed to int.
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

	/**
	 * 
	 * @param oid
	 *            Unique ID to identify the entity to be saved
	 * @param bais
	 *            ByteArrayInputStream
	 * @throws Exception
	 */
	@Override
	public void store(int oid, ByteArrayInputStream bais) throws Exception {
		PreparedStatement ps = cn
				.prepareStatement("insert into " + LARGEOBJ_TABLE + " (oid, value) values (?,?)");
		try {
			ps.setInt(1, oid);
			// On a freshly built stream, available() is the full serialized size, which is used as the
			// stream length.
			ps.setBinaryStream(2, bais, bais.available());
			ps.execute();
		} finally {
			ps.close();
		}
	}
}

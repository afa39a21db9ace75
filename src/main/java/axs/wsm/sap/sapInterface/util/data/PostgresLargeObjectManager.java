package axs.wsm.sap.sapInterface.util.data;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class to manage large binary objects within a Postgres database
 *
 */
public class PostgresLargeObjectManager implements DbLargeObjectManager {

	private Connection cn = null;
	
	/**
	 * 
	 * Constructor
	 * @param cn SQL connection
	 */
	public PostgresLargeObjectManager (Connection cn) {
		this.cn = cn;
	}
	
	/**
	 * 
	 * Returns the next object ID
	 * @return the next object ID
	 * @throws SQLException
	 */
	@Override
	public int getNextOid() throws SQLException {
				
		// Draws from the same sequence that the Oracle DAO uses for row ids, so object ids and
		// those row ids share one numbering.
		PreparedStatement ps = cn.prepareStatement("select nextval('" + SapDao.SEQUEN_SAP_ID + "')");
		try {
			ResultSet rs = ps.executeQuery();
			
			// Stays 0 if the query returns no row.
			int oid = 0;
		
			if (rs.next()) oid = rs.getInt(1);
			
			return oid;
		} finally {
			// Closing the statement also closes its result set.
			ps.close();
		}
	} // end of getNextOid

	/**
	 * 
	 * Gets the object via its ID
	 * @param oid the object ID
	 * @return the object itself
	 * @throws SQLException
	 */
	@Override
	public byte[] getLargeObject(int oid) throws SQLException {
		// A missing row and a null value both come back as this empty array, so callers cannot
		// tell them apart from a stored empty object.
		byte[] result = new byte[0];
		
		PreparedStatement ps = cn.prepareStatement("select value from sap_task_objects" + 
				 " where id = " + oid);
		try {
			ResultSet rs = ps.executeQuery();
			
			
			if (rs.next()) {
				byte[] bResult = rs.getBytes(1);
				if (bResult != null) {
					result = bResult;
					return result;
				}  // end of valid object
			} // end of valid result set
		} finally {
			ps.close();
		}
		
		return result;
	} // end of getLargeObject
	
	
	/**
	 * 
	 * Deletes the object via its id
	 * @param oid the object ID
	 * @throws SQLException
	 */
	@Override
	public void delete (int oid) throws SQLException {
		PreparedStatement ps = cn.prepareStatement("delete from sap_task_objects" +
									" where id = " + oid);
		try {
			ps.execute();
		} finally {
			ps.close();
		}
	}
	
	/**
	 * 
	 * Stores an object
	 * @param oid the object ID under which the object has to be stored
	 * @param bis the source object
	 * @throws Exception
	 */
	@Override
	public void store (int oid, ByteArrayInputStream bis) throws Exception {
		
		
		// The id is supplied by the caller, typically from getNextOid, and is not generated here.
		PreparedStatement ps = cn.prepareStatement("insert into sap_task_objects (id, value) values (?,?)");
		try {
			ps.setInt(1, oid);
			// available() on a ByteArrayInputStream is the count of unread bytes, so only the unread
			// remainder is stored.
			ps.setBinaryStream(2, bis, bis.available());
			ps.execute();
		} finally {
			ps.close();
		}
	}	
}

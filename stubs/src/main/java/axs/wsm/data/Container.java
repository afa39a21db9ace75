// Stand-in for the host application server that runs the SAP task.
package axs.wsm.data;

import axs.wsm.beans.ExtSapBean;
import axs.wsm.beans.SapUtils;
import axs.wsm.data.init.DataManager;
import axs.wsm.data.query.ObjectNameFilter;
import axs.wsm.descriptor.LogEvent;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host application server's bean container: the beans of one SAP bean type in
 * that type's table (DataManager.metaData[type].tableName: id, name, one varchar column per field
 * of SapUtils.getNameMap(type)). Each call uses its own DBManager connection in auto-commit.
 */
public class Container {

    private static final Logger logger = Logger.getLogger("host.container");

    private final short type;
    private final String table;
    private final List<String> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();

    /**
     * @throws IllegalArgumentException when type is not a SAP bean type
     */
    public Container(short type) {
        if (type < 0 || type >= DataManager.metaData.length || DataManager.metaData[type] == null) {
            throw new IllegalArgumentException("not a SAP bean type: " + type);
        }
        this.type = type;
        this.table = DataManager.metaData[type].tableName;
        for (Map.Entry<String, String> e : SapUtils.getNameMap(type).entrySet()) {
            fields.add(e.getKey());
            columns.add(e.getValue());
        }
    }

    /**
     * @return the beans whose name equals the filter's, by id
     */
    public Collection<ExtSapBean> readBean(ObjectNameFilter filter) throws DataException {
        String sql = "SELECT * FROM " + table + " WHERE name = ? ORDER BY id";
        List<ExtSapBean> result = new ArrayList<>();
        Connection con = null;
        try {
            con = DBManager.getConnection();
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, filter.getName());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ExtSapBean bean = newBean();
                        bean.setId(rs.getInt("id"));
                        bean.setName(rs.getString("name"));
                        for (int i = 0; i < fields.size(); i++) {
                            bean.setFieldValue(fields.get(i), rs.getString(columns.get(i)));
                        }
                        result.add(bean);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataException(DataException.FAILURE, "reading " + table, e);
        } finally {
            DBManager.close(con);
        }
        return result;
    }

    /**
     * Inserts the bean with a new id when its id is 0, otherwise updates the row with its id.
     *
     * @return bean, its id set
     */
    public ExtSapBean writeBean(ExtSapBean bean, LogEvent event) throws DataException {
        if (bean.getType() != type) {
            throw new IllegalArgumentException("bean type " + bean.getType() + " in container of " + type);
        }
        Connection con = null;
        try {
            con = DBManager.getConnection();
            if (bean.getId() == 0) {
                insert(con, bean);
            } else {
                update(con, bean);
            }
        } catch (SQLException e) {
            throw new DataException(DataException.FAILURE, "writing " + table + " " + bean, e);
        } finally {
            DBManager.close(con);
        }
        logger.debug("written to " + table + " id=" + bean.getId() + " [" + event + "]");
        return bean;
    }

    private void insert(Connection con, ExtSapBean bean) throws SQLException, DataException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (name");
        StringBuilder marks = new StringBuilder("?");
        for (String column : columns) {
            sql.append(", ").append(column);
            marks.append(", ?");
        }
        sql.append(") VALUES (").append(marks).append(")");
        try (PreparedStatement ps = con.prepareStatement(sql.toString(), new String[] {"id"})) {
            setValues(ps, bean);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new DataException(DataException.FAILURE, "no id generated in " + table);
                }
                bean.setId(keys.getInt(1));
            }
        }
    }

    private void update(Connection con, ExtSapBean bean) throws SQLException, DataException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET name = ?");
        for (String column : columns) {
            sql.append(", ").append(column).append(" = ?");
        }
        sql.append(" WHERE id = ?");
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            setValues(ps, bean);
            ps.setInt(fields.size() + 2, bean.getId());
            if (ps.executeUpdate() == 0) {
                throw new DataException(DataException.NOT_FOUND, "no row " + bean.getId() + " in " + table);
            }
        }
    }

    /** Parameters 1 (name) to fields.size() + 1. */
    private void setValues(PreparedStatement ps, ExtSapBean bean) throws SQLException {
        ps.setString(1, bean.getName());
        for (int i = 0; i < fields.size(); i++) {
            ps.setString(i + 2, bean.getFieldValue(fields.get(i)));
        }
    }

    /**
     * @return true when the row with that id was deleted, false when there was none
     */
    public boolean deleteBean(int id, Object ignored) throws RemoteException {
        Connection con = null;
        try {
            con = DBManager.getConnection();
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE id = ?")) {
                ps.setInt(1, id);
                return ps.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            throw new RemoteException("deleting " + id + " from " + table, e);
        } finally {
            DBManager.close(con);
        }
    }

    private ExtSapBean newBean() throws DataException {
        try {
            return DataManager.metaData[type].extendedBean.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DataException(DataException.FAILURE, "cannot create bean of type " + type, e);
        }
    }
}

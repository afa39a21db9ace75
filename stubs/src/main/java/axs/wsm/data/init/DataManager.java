package axs.wsm.data.init;

import axs.wsm.beans.ExtSapBean;

/**
 * Stand-in for the host application server's bean type metadata: for each SAP bean type its table
 * and its bean class. Entries of other types are null.
 */
public final class DataManager {

    /** Table and bean class of one bean type. */
    public static final class MetaData {
        public final String tableName;
        public final Class<? extends ExtSapBean> extendedBean;

        MetaData(String tableName, Class<? extends ExtSapBean> extendedBean) {
            this.tableName = tableName;
            this.extendedBean = extendedBean;
        }
    }

    /** Indexed by bean type. */
    public static final MetaData[] metaData = new MetaData[121];

    static {
        put(ExtSapBean.Perso.class);
        put(ExtSapBean.Tevgr.class);
        put(ExtSapBean.Attab.class);
        put(ExtSapBean.Objid.class);
        put(ExtSapBean.Costc.class);
        put(ExtSapBean.Inord.class);
        put(ExtSapBean.Wbsel.class);
        put(ExtSapBean.Extwt.class);
        put(ExtSapBean.Balan.class);
    }

    private DataManager() {
    }

    /** The table is sap_ followed by the class's name in lower case, e.g. sap_perso. */
    private static void put(Class<? extends ExtSapBean> beanClass) {
        try {
            short type = beanClass.getDeclaredConstructor().newInstance().getType();
            String table = "sap_" + beanClass.getSimpleName().toLowerCase(java.util.Locale.ROOT);
            metaData[type] = new MetaData(table, beanClass);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}

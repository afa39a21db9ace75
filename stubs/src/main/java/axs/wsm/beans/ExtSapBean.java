package axs.wsm.beans;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host application server's SAP master data bean: id, name (the external key)
 * and one string value per field of its type (SapUtils.getNameMap). One subclass per bean type.
 */
public abstract class ExtSapBean {

    private final short type;
    private int id;
    private String name;
    private final Map<String, String> values = new LinkedHashMap<>();

    protected ExtSapBean(short type) {
        this.type = type;
        for (String field : SapUtils.getNameMap(type).keySet()) {
            values.put(field, null);
        }
    }

    public short getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @throws IllegalArgumentException when the type has no such field
     */
    public String getFieldValue(String field) {
        checkField(field);
        return values.get(field);
    }

    /**
     * @throws IllegalArgumentException when the type has no such field
     */
    public void setFieldValue(String field, String value) {
        checkField(field);
        values.put(field, value);
    }

    /**
     * Copies other's field values into this bean; id and name stay.
     *
     * @return true when a value changed
     */
    public boolean merge(ExtSapBean other) {
        if (other.type != type) {
            throw new IllegalArgumentException("cannot merge type " + other.type + " into " + type);
        }
        boolean changed = false;
        for (Map.Entry<String, String> e : other.values.entrySet()) {
            if (!Objects.equals(values.get(e.getKey()), e.getValue())) {
                values.put(e.getKey(), e.getValue());
                changed = true;
            }
        }
        return changed;
    }

    private void checkField(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("bean type " + type + " has no field " + field);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", id=" + id + ", name=" + name
            + ", " + values + "]";
    }

    public static class Perso extends ExtSapBean {
        public Perso() {
            super(SapUtils.PERSO);
        }
    }

    public static class Tevgr extends ExtSapBean {
        public Tevgr() {
            super(SapUtils.TEVGR);
        }
    }

    public static class Attab extends ExtSapBean {
        public Attab() {
            super(SapUtils.ATTAB);
        }
    }

    public static class Objid extends ExtSapBean {
        public Objid() {
            super(SapUtils.OBJID);
        }
    }

    public static class Costc extends ExtSapBean {
        public Costc() {
            super(SapUtils.COSTC);
        }
    }

    public static class Inord extends ExtSapBean {
        public Inord() {
            super(SapUtils.INORD);
        }
    }

    public static class Wbsel extends ExtSapBean {
        public Wbsel() {
            super(SapUtils.WBSEL);
        }
    }

    public static class Extwt extends ExtSapBean {
        public Extwt() {
            super(SapUtils.EXTWT);
        }
    }

    public static class Balan extends ExtSapBean {
        public Balan() {
            super(SapUtils.BALAN);
        }
    }
}

// Stand-in for the host application server that runs the SAP task.
package axs.wsm.beans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the host application server's configuration bean (bean type 80): id, name and the
 * task's settings. In the stand-in a configuration is a task file (java.util.Properties) whose
 * keys "id" and "name" give the id and name; all its keys are the properties.
 */
public class ConfigurationBean {

    public static final int BEAN_TYPE = 80;

    private final int id;
    private final String name;
    private final Properties properties;

    public ConfigurationBean(int id, String name, Properties properties) {
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    /**
     * Reads a task file.
     *
     * @throws IOException when it cannot be read or has no integer "id" or no "name"
     */
    public static ConfigurationBean read(File taskFile) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(taskFile)) {
            props.load(in);
        }
        String id = props.getProperty("id");
        String name = props.getProperty("name");
        if (id == null || name == null || name.trim().isEmpty()) {
            throw new IOException(taskFile + ": keys id and name are required");
        }
        try {
            return new ConfigurationBean(Integer.parseInt(id.trim()), name.trim(), props);
        } catch (NumberFormatException e) {
            throw new IOException(taskFile + ": id is not an integer: " + id, e);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "ConfigurationBean[id=" + id + ", name=" + name + "]";
    }
}

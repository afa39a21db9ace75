/*
 * Checks PropsUtils.getPrefixedProperties, which returns only the keys that start with the prefix,
 * with the prefix cut off, and null when either argument is null.
 */
package axs.wsm.sap.sapInterface.util.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The properties under a prefix, with the prefix removed.
 */
class PropsUtilsTest {

    @Test
    void thePrefixedPropertiesAreExtractedWithoutThePrefix() {
        Properties props = new Properties();
        props.putAll(Map.of("jco.server.progid", "AXS", "jco.server.gwserv", "sapgw00", "jco.client.sysnr", "00",
            "enabled", "true"));

        // The key "jco.server.progid" becomes "progid", because the prefix includes the trailing
        // dot. The keys "jco.client.sysnr" and "enabled" lack the prefix, so the result leaves
        // them out.
        assertEquals(Map.of("progid", "AXS", "gwserv", "sapgw00"), PropsUtils.getPrefixedProperties(props, "jco.server."));
        assertNull(PropsUtils.getPrefixedProperties(null, "jco.server."));
        assertNull(PropsUtils.getPrefixedProperties(props, null));
    }
}

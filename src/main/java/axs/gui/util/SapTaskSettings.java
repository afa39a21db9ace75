/*
 * Holds a SAP task's settings as a Properties copy of its configuration bean and turns the text
 * into typed values on every read. load swaps the whole content under a lock on the map. Every
 * getter goes through text, which trims the value, and then through flag, the defaulting text or
 * number. The getters read the live map instead of cached fields, so after a reload anyone holding
 * this object sees the new values on their next call.
 */
package axs.gui.util;

import axs.wsm.beans.ConfigurationBean;
import axs.wsm.sap.sapInterface.util.AxsConsts;

import java.util.Properties;

/**
 * Settings of a SAP task, read from its configuration. The JCo getters use JCo's own property
 * names; every other key is the getter's name without get/is in dotted lower case, for example
 * getHowManyIdocHandlingAttempts reads "how.many.idoc.handling.attempts". A missing key gives ""
 * for text, false for a flag and the default named in the getter for a number.
 */
public class SapTaskSettings {

    /**
     * Never replaced, only cleared and refilled, so a reference handed out by getContents stays
     * valid across reloads.
     */
    private final Properties contents = new Properties();

    /**
     * Reloads in place, so every holder of this object sees the new values.
     */
    public void load(ConfigurationBean configBean) {
        // The lock makes clearing and refilling one step for any other code that synchronizes on
        // the same map.
        synchronized (contents) {
            contents.clear();
            // putAll copies only the bean's own entries as they are now, not defaults chained
            // inside its Properties; later changes to the bean are seen only at the next load.
            contents.putAll(configBean.getProperties());
        }
    }

    /**
     * Returns the live map, not a copy: changes made through it reach every getter until the next
     * load discards them.
     */
    public Properties getContents() {
        return contents;
    }

    /**
     * Every read starts here: a missing key yields the empty string and surrounding whitespace is
     * dropped, so " true " reads as true in flag and " 30 " parses in number.
     */
    private String text(String key) {
        return contents.getProperty(key, "").trim();
    }

    /**
     * Boolean.parseBoolean accepts only "true", ignoring case; "yes", "1" or a missing key all
     * give false.
     */
    private boolean flag(String key) {
        return Boolean.parseBoolean(text(key));
    }

    /**
     * A key that is present but blank counts as missing: "key=   " trims to empty and yields
     * defaultValue.
     */
    private String text(String key, String defaultValue) {
        String value = text(key);
        return value.isEmpty() ? defaultValue : value;
    }

    /**
     * The default also goes through the text path: a missing key with default 30000 parses
     * "30000". A value that is present but not a number throws NumberFormatException instead of
     * falling back.
     */
    private long number(String key, long defaultValue) {
        return Long.parseLong(text(key, String.valueOf(defaultValue)));
    }

    // --- JCo client and server

    public String getJcoClientAshost() { return text("jco.client.ashost"); }

    public String getJcoClientSysnr() { return text("jco.client.sysnr"); }

    public String getJcoClientClient() { return text("jco.client.client"); }

    public String getJcoClientUser() { return text("jco.client.user"); }

    public String getJcoClientPasswd() { return text("jco.client.passwd"); }

    public String getJcoClientLang() { return text("jco.client.lang"); }

    public String getJcoServerProgid() { return text("jco.server.progid"); }

    public String getJcoServerGwhost() { return text("jco.server.gwhost"); }

    public String getJcoServerGwserv() { return text("jco.server.gwserv"); }

    /**
     * Returned as text, not parsed, so a blank value stays empty instead of throwing.
     */
    public String getJcoServerConnectionCount() { return text("jco.server.connection_count"); }

    // --- task

    public boolean isEnabled() { return flag("enabled"); }

    /** Milliseconds, 30000 when missing. */
    public long getWaitCheckCoordinator() { return number("wait.check.coordinator", 30000); }

    /** Seconds, 90 when missing. */
    public int getTimeoutToRebootTheListenerInSec() { return (int) number("timeout.to.reboot.the.listener.in.sec", 90); }

    /** 3 when missing. */
    public int getHowManyIdocHandlingAttempts() { return (int) number("how.many.idoc.handling.attempts", 3); }

    /** 3 when missing. */
    public int getHowManyIdocSendAttempts() { return (int) number("how.many.idoc.send.attempts", 3); }

    /** Milliseconds, one day when missing. */
    public long getWaitBeforeCleanigRecover() { return number("wait.before.cleanig.recover", AxsConsts.MILLISECONDS_IN_A_DAY); }

    public String getAfterIdocHandlerClassName() { return text("after.idoc.handler.class.name"); }

    // --- downloads

    public boolean isDeleteMissingEnabled() { return flag("delete.missing.enabled"); }

    /**
     * MasterDataDownloadTest passes an SQL condition here, such as COMP_CODE = 'A'.
     */
    public String getDeleteMissingWhereFilter() { return text("delete.missing.where.filter"); }

    /** A fraction, 0.10 when missing. */
    public float getDeleteMissingMaxPercentage() { return Float.parseFloat(text("delete.missing.max.percentage", "0.10")); }

    public boolean isSkippingPerso() { return flag("skipping.perso"); }

    /** Days, 30 when missing. */
    public int getRangeFromDateToDateTabPerso() { return (int) number("range.from.date.to.date.tab.perso", 30); }

    public String getPersoAfterScheduledJobName() { return text("perso.after.scheduled.job.name"); }

    public String getAttabAfterScheduledJobName() { return text("attab.after.scheduled.job.name"); }

    /**
     * Unlike the dotted keys, this key is the caller's segment name plus a fixed upper-case
     * suffix: "E1BPCC1DNEXTWT" reads "E1BPCC1DNEXTWT_ENABLE_LANGU_FILTER".
     */
    public boolean isEnableLanguFilter(String idoc) { return flag(idoc + "_ENABLE_LANGU_FILTER"); }

    /**
     * Uses the same per-segment scheme, "E1BPCC1DNEXTWT_LANGU_ISO" for example; the value comes
     * back as one trimmed string.
     */
    public String getLanguIso(String idoc) { return text(idoc + "_LANGU_ISO"); }

    /** "," when missing. */
    public String getLanguIsoSeparator() { return text("langu.iso.separator", ","); }

    // --- uploads

    public boolean isHaveToSendDummyIdoc() { return flag("have.to.send.dummy.idoc"); }

    public String getRecipientPartnerType() { return text("recipient.partner.type"); }

    public String getRecipientPartnerNumber() { return text("recipient.partner.number"); }

    public String getSenderPort() { return text("sender.port"); }

    public String getSenderPartnerType() { return text("sender.partner.type"); }

    public String getSenderPartnerNumber() { return text("sender.partner.number"); }

    public String getTransExportDataSelect() { return text("trans.export.data.select"); }

    public String getTransExportDataUpdate() { return text("trans.export.data.update"); }

    public String getTransExportDataDelete() { return text("trans.export.data.delete"); }

    /**
     * Despite the get prefix, this is read through flag like the is getters, so a missing key
     * gives false.
     */
    public boolean getTransExportedUpdate() { return flag("trans.exported.update"); }

    public boolean getTransExportedDelete() { return flag("trans.exported.delete"); }

    public String getExpendExportDataSelect() { return text("expend.export.data.select"); }

    public String getExpendExportDataUpdate() { return text("expend.export.data.update"); }

    public String getExpendExportDataDelete() { return text("expend.export.data.delete"); }

    public boolean isExpendExportedUpdate() { return flag("expend.exported.update"); }

    public boolean isExpendExportedDelete() { return flag("expend.exported.delete"); }
}

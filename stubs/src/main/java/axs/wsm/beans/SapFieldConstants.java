package axs.wsm.beans;

/**
 * Stand-in for the host application server's SAP field constants interface; the project only
 * implements it.
 */
public interface SapFieldConstants {
}

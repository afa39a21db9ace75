/*
 * Checked wrapper that keeps the cause and copies its message.
 */
package axs.wsm.sap;

public class SapTaskConfigEnvironmentException extends Exception
{
    private static final long serialVersionUID = 1;

    public SapTaskConfigEnvironmentException(Exception ex) {
        super(ex.getMessage(), ex);
    }
}

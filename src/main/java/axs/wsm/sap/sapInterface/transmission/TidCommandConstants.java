package axs.wsm.sap.sapInterface.transmission;

/**
 * Constant values for possible commands (to be send, to be executed, to be
 * confirmed, to be committed, to be rolled back)
 */
public interface TidCommandConstants {

	String STR_NO_OPER = "NO_OPER";
	String STR_TO_EXECUTE = "TO_BE_EXECUTED";
	String STR_EXECUTE = "EXECUTE";
	String STR_TO_COMMIT = "TO_COMMIT";
	String STR_COMMIT = "COMMIT";
	String STR_TO_CONFIRM = "TO_CONFIRM";
	String STR_CONFIRM = "CONFIRM";
	String STR_TO_ROLL_BACK = "TO_ROLL_BACK";
	String STR_ROLL_BACK = "ROLL_BACK";
	String STR_TO_DELETE = "TO_DELETE";
	String STR_TO_RECOVER = "TO_RECOVER";

	/**
	 * NO_OPER is 1 and every other code is a distinct prime, listed in the same order as the
	 * string names above.
	 */
	int NO_OPER = 1;
	int TO_EXECUTE = 2;
	int EXECUTE = 3;
	int TO_COMMIT = 5;
	int COMMIT = 7;
	int TO_CONFIRM = 11;
	int CONFIRM = 13;
	int TO_ROLL_BACK = 17;
	int ROLL_BACK = 19;
	int TO_DELETE = 23;
	int TO_RECOVER = 29;
}

package axs.wsm.sap.sapInterface.idocs;

/**
 * One field of an IDoc segment: its SAP name, its length and the value set for it.
 */
public class SapDataField {

	private final String name;
	private final int length;
	private String value = null;

	public SapDataField(String name, int length) {
		this.name = name;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}

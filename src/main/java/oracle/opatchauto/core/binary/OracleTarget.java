package oracle.opatchauto.core.binary;

/**
 * The home that a session patches, and its type.
 */
public class OracleTarget {

	private String home;
	private String targetType = "oracle_home";

	public OracleTarget(String home) {
		this.home = home;
	}

	public String getHome() {
		return home;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}
}

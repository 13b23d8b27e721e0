/*
 * Accumulates patch ids under success or failure and renders them as a text summary.
 */
package oracle.opatchauto.core.binary;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the patches that succeeded and failed in a registration or a session.
 */
public class SessionResults {

	private boolean rollback;
	private boolean analyze;
	private List<String> successfulPatches = new ArrayList<String>();
	private List<String> failedPatches = new ArrayList<String>();

	/**
	 * Registration results use this constructor, so their summary would read as a non-analyze
	 * apply.
	 */
	public SessionResults() {
		this(false, false);
	}

	public SessionResults(boolean rollback, boolean analyze) {
		this.rollback = rollback;
		this.analyze = analyze;
	}

	public List<String> getSuccessfulPatches() {
		return successfulPatches;
	}

	public List<String> getFailedPatches() {
		return failedPatches;
	}

	/**
	 * For a rollback that is not analyze-only, with 1001 succeeding and nothing failing, this
	 * yields "Patches rolled back: [1001]" and "Patches that failed: []". The brackets come from
	 * List.toString.
	 */
	public String collectSessionSummary() {
		String session = rollback ? "rollback" : "apply";
		StringBuffer sb = new StringBuffer("\nOPatchAuto Session Summary\n");
		if(analyze) {
			sb.append("Patches that passed the analysis for " + session + ": " + successfulPatches + "\n");
		} else {
			sb.append("Patches " + (rollback ? "rolled back" : "applied") + ": " + successfulPatches + "\n");
		}
		sb.append("Patches that failed: " + failedPatches + "\n");
		return sb.toString();
	}
}

/*
 * Holds the target home and the flags that OPatchAutoBinary reads for each patch. Every flag
 * starts false, and invPtrLocn starts null.
 */
package oracle.opatchauto.core.binary;

public class PatchingSessionOptions {

	private OracleTarget target;
	/**
	 * When null, no -invPtrLoc argument is added to the opatch command.
	 */
	private String  invPtrLocn;
	/**
	 * When true, only the -analyze checks run, and a passing check counts as success.
	 */
	private boolean analyze = false;
	/**
	 * When true, the first failed -analyze check ends the session.
	 */
	private boolean stopOnPrereqFailure = false;
	/**
	 * When true, the first failed real run ends the session.
	 */
	private boolean stopOnPatchFailure = false;
	private boolean hasPatchLocn = false;
	private boolean hasPatchDir = false;

	public PatchingSessionOptions(OracleTarget target) {
		this.target = target;
	}

	public OracleTarget getTarget() {
		return target;
	}

	public String getInvPtrLocn() {
		return invPtrLocn;
	}

	public void setInvPtrLocn(String invPtrLocn) {
		this.invPtrLocn = invPtrLocn;
	}

	public boolean getAnalyze() {
		return analyze;
	}

	public void setAnalyze(boolean analyze) {
		this.analyze = analyze;
	}

	public boolean getStopOnPrereqFailure() {
		return stopOnPrereqFailure;
	}

	public void setStopOnPrereqFailure(boolean stopOnPrereqFailure) {
		this.stopOnPrereqFailure = stopOnPrereqFailure;
	}

	public boolean getStopOnPatchFailure() {
		return stopOnPatchFailure;
	}

	public void setStopOnPatchFailure(boolean stopOnPatchFailure) {
		this.stopOnPatchFailure = stopOnPatchFailure;
	}

	public boolean getHasPatchLocn() {
		return hasPatchLocn;
	}

	public void setHasPatchLocn(boolean hasPatchLocn) {
		this.hasPatchLocn = hasPatchLocn;
	}

	public boolean getHasPatchDir() {
		return hasPatchDir;
	}

	public void setHasPatchDir(boolean hasPatchDir) {
		this.hasPatchDir = hasPatchDir;
	}
}

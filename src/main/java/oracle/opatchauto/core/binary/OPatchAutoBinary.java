/*
 * Runs the home's opatch tool once per registered patch, in list order, and sorts the patch ids
 * into a SessionResults. For each patch, patch() builds one argument list and runs it first with
 * -analyze, then again without it unless the options ask only for analysis. runOPatch() starts the
 * process, logs its output and treats exit code 0 as success. The shared options object supplies
 * the home, the inventory pointer and the flags that decide whether a failure ends the loop.
 */
package oracle.opatchauto.core.binary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies or rolls back the session's patches with the home's patch tool, <home>/OPatch/opatch.
 */
public class OPatchAutoBinary {

	private PatchingSessionOptions options;

	public OPatchAutoBinary(PatchingSessionOptions options) {
		this.options = options;
	}

	public SessionResults apply(SessionPatches patches) throws IOException, InterruptedException {
		return patch("apply", patches);
	}

	public SessionResults rollback(SessionPatches patches) throws IOException, InterruptedException {
		return patch("rollback", patches);
	}

	/**
	 * Checks each patch with -analyze, then, unless the session only analyzes, runs the same
	 * command for real.
	 */
	private SessionResults patch(String session, SessionPatches patches) throws IOException, InterruptedException {
		OracleTarget target = options.getTarget();
		// The summary wording comes from these flags: rollback only for the exact session name
		// "rollback", analyze straight from the options.
		SessionResults results = new SessionResults(session.equals("rollback"), options.getAnalyze());
		OACLogger.info("Target: " + target.getHome() + " of type " + target.getTargetType());
		String opatch = new File(target.getHome(), "OPatch" + File.separator + "opatch").getPath();
		for(File patch : patches.getPatches()) {
			// For home /u01/app and patch /p/1001 this is [/u01/app/OPatch/opatch, apply, /p/1001,
			// -oh, /u01/app].
			List<String> cmd = new ArrayList<String>(Arrays.asList(opatch, session, patch.getPath(), "-oh", target.getHome()));
			if(options.getInvPtrLocn() != null) {
				cmd.addAll(Arrays.asList("-invPtrLoc", options.getInvPtrLocn()));
			}
			// The check runs on a copy, so -analyze never reaches the real command.
			List<String> check = new ArrayList<String>(cmd);
			check.add("-analyze");
			if(!runOPatch(check)) {
				results.getFailedPatches().add(patch.getName());
				// A break leaves every later patch out of both result lists.
				if(options.getStopOnPrereqFailure()) break;
			} else if(!options.getAnalyze() && !runOPatch(cmd)) {
				results.getFailedPatches().add(patch.getName());
				if(options.getStopOnPatchFailure()) break;
			} else {
				results.getSuccessfulPatches().add(patch.getName());
			}
		}
		return results;
	}

	private boolean runOPatch(List<String> cmd) throws IOException, InterruptedException {
		OACLogger.info("Running: " + String.join(" ", cmd));
		// Merging stderr into stdout lets one reader drain all output. Reading it to the end
		// before waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for(String line = out.readLine(); line != null; line = out.readLine()) {
			OACLogger.info(line);
		}
		int exit = process.waitFor();
		OACLogger.info("Exit code: " + exit);
		return exit == 0;
	}
}

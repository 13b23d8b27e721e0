/*
 * Runs a command-line binary patching session: arguments are parsed into instance fields, checked
 * against the file system, and then turned into session options and a set of patches that
 * OPatchAutoBinary applies or rolls back. The static runOPatchAutoBinary drives the whole sequence
 * and needs parseArgs, then validateParams, before logging starts, because validation may fill in
 * the home that logging is set up under. Any exception along the way is logged and reported on the
 * console rather than thrown, and the log files are closed in every case.
 */
package oracle.opatchauto.core;

import java.io.File;
import java.util.Arrays;

import oracle.opatchauto.core.binary.BinarySession;
import oracle.opatchauto.core.binary.BinarySessionException;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinary;
import oracle.opatchauto.core.binary.OPatchAutoUtil;
import oracle.opatchauto.core.binary.OracleTarget;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.binary.SessionResults;

public class OPatchAutoCore {

	/**
	 * Every option field starts as an empty string, which the checks below treat as "not given";
	 * session holds the first argument.
	 */
	private String  session       = "";
	private String  patch_locn    = "";
	private String  oracle_home   = "";
	private String  invPtrLoc     = "";
	private String  target_type   = "";
	private String  patchBaseDir  = "";
	private boolean analyze       = false;
	private boolean cmdLineSession = false;
	private boolean help          = false;
	private boolean hasPatchBaseDir = false;

	/**
	 * runOPatchAutoBinary catches every Exception, so failures are reported on the console and in
	 * the log rather than escaping from main.
	 */
	public static void main(String[] args) throws BinarySessionException {
		runOPatchAutoBinary(args);
	}

	public static BinarySession initBinarySession() {
		return new BinarySession();
	}

	public static void runOPatchAutoBinary(String[] args) throws BinarySessionException {
		try {
			OPatchAutoCore core = new OPatchAutoCore();
			core.parseArgs(args);
			core.validateParams();
			// The help check can follow validateParams because validation returns at once when
			// help is set; the finally block below still runs on this return.
			if(core.help) {
				OPatchAutoUtil.printOutFile("binary_help.txt");
				return ;
			}

			// validateHome may have replaced an empty oracle_home with the OPatchauto.ORACLE_HOME
			// property, so logging is set up only after validation.
			OACLogger.setupLogging(core.oracle_home);
			OACLogger.enableConsoleOutput();

			printSessionInfo(core.oracle_home, args);

			//Prints to console
			System.out.println("opatchauto log file: "+OACLogger.binaryLog+ "\n");

			OracleTarget ot = new OracleTarget(core.oracle_home);
			if(core.target_type != null && !core.target_type.equals("")) {
				ot.setTargetType(core.target_type);
			}

			PatchingSessionOptions options = new PatchingSessionOptions(ot);
			if(core.invPtrLoc     !=null && !core.invPtrLoc.equals("")) {
				options.setInvPtrLocn(core.invPtrLoc);
			}

			if(core.analyze) options.setAnalyze(true);

			// Both stop flags are forced on; no command-line option turns them off.
			options.setStopOnPrereqFailure(true);
			options.setStopOnPatchFailure(true);
			if((core.patch_locn != null) && (core.patch_locn.length() > 0)) {
				options.setHasPatchLocn(true);
			}
			if((core.patchBaseDir != null) && (core.patchBaseDir.length() > 0)) {
				options.setHasPatchDir(true);
			}

			SessionPatches patches = new SessionPatches();
			SessionResults result = new SessionResults();

			if(options.getHasPatchLocn()) {
				//a single patch location was given; the -phBaseDir case is handled below
				result = patches.addPatch(core.patch_locn);
			} else if(options.getHasPatchDir()) {
				//register all the sub-dirs of the patch base dir as patches of the session
				result = patches.addParentLocn(core.patchBaseDir);
			}

			// When neither a patch location nor -phBaseDir was given, validatePatchLocnOrDir sets
			// patch_locn to ".", so one of these two flags is always set here and an empty
			// registration always ends in an exception.
			if(result.getSuccessfulPatches().size() < 1) {
				if(options.getHasPatchLocn()) {
					System.out.println("ERROR: Unable to register this patch "+core.patch_locn);
					throw new BinarySessionException("Selected Patch is not valid.");
				} else if(options.getHasPatchDir()) {
					System.out.println("ERROR: Unable to register the patches in "+core.patchBaseDir);
					throw new BinarySessionException("None of the patches in the patch directory are valid patches.");
				}
			}

			OPatchAutoBinary binaryPatching = new OPatchAutoBinary(options);
			// This default survives only if the session matched neither name, which
			// validateSession already rules out.
			SessionResults results =  new SessionResults(false, false);
			if(core.session.equalsIgnoreCase("apply")) {
				results =  binaryPatching.apply(patches);
			}

			if(core.session.equalsIgnoreCase("rollback")) {
				results =  binaryPatching.rollback(patches);
			}

			System.out.println(results.collectSessionSummary());
			// The outcome depends only on whether any patch is in the failed list.
			if( results.getFailedPatches().size()>0 ) {
				OACLogger.severe("\nopatchauto FAILED on some patches.\n");
			} else {
				OACLogger.console("\nopatchauto SUCCEEDED.\n");
			}

		} catch(Exception e) {
			OACLogger.severe("OPatchAutoBinary hit an Exception: "+e.toString());
			e.printStackTrace();
			OACLogger.console("\nopatchauto FAILED with an Exception.");
		} finally {
			try {
				// Errors from closing are swallowed so they cannot replace the reported outcome;
				// this also runs after the help return, when logging was never set up.
				OACLogger.closeLogFiles();
			} catch(Exception e) { }
		}
	}

	/**
	 * Fills the fields from args. For example, ["apply", "/p/123", "-oh", "/u01/home"] gives
	 * session "apply", patch_locn "/p/123" and oracle_home "/u01/home". Option names match
	 * case-insensitively.
	 */
	private void parseArgs(String[] args) throws BinarySessionException {
		//check if args[i] starts with -
		//if it does, it is an option and we need to get its arg too..
		//if it does not start with -, it is the location of the patch
		session = args[0];
		// A help option in place of the session asks for help as well.
		help = session.equalsIgnoreCase("-help") || session.equalsIgnoreCase("help");

		// Options that take a value read it with ++i, which also skips it in the loop.
		for(int i=1; i<args.length; ++i) {
			if(args[i].startsWith("-") || args[i].equalsIgnoreCase("help")) {
				if(args[i].equalsIgnoreCase("-oh")) {
					oracle_home = args[++i];
				} else if(args[i].equalsIgnoreCase("-invPtrLoc")) {
					invPtrLoc = args[++i];
				} else if(args[i].equalsIgnoreCase("-target_type")) {
					target_type = args[++i];
				} else if(args[i].equalsIgnoreCase("-jre")) {
					//skip the value of -jre, it is not used here
					i++;
				} else if(args[i].equalsIgnoreCase("-analyze")) {
					analyze = true;
				} else if(args[i].equalsIgnoreCase("-binary")) {
					cmdLineSession = true;
				} else if(args[i].equalsIgnoreCase("-phBaseDir")) {
					patchBaseDir = args[++i];
					hasPatchBaseDir = true;
				} else if(args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("help")) {
					help = true;
				} else {
					throw new BinarySessionException("ERROR :- Unrecognized option: " + args[i]);
				}
			} else {
				//only one patch location is allowed
				if(patch_locn != null && !patch_locn.equals("")) {
					// A second bare argument is rejected, so at most one patch location is kept.
					throw new BinarySessionException("ERROR :- Unrecognized option: " + args[i]);
				}
				patch_locn = args[i];
			}
		}
	}

	/**
	 * Checks run in the order session, home, inventory pointer, then patch location, and the first
	 * failure throws.
	 */
	private void validateParams() throws BinarySessionException {

		if(help) return; //No more validation required

		if(!validateSession()) {
			throw new BinarySessionException("ERROR: Invalid session: " + session);
		}
		if(!validateHome()) {
			throw new BinarySessionException("ERROR: Invalid value for ORACLE HOME: " + oracle_home);
		}
		if(!validateInvPtrLoc()) {
			throw new BinarySessionException("ERROR: Invalid value for Inventory Pointer: " + invPtrLoc);
		}
		if(!validatePatchLocnOrDir()) {
			// The error names the -phBaseDir when one was given; otherwise it names the single
			// patch location.
			if(patchBaseDir != null && !patchBaseDir.equals("")) {
				System.out.println("ERROR: Invalid Patch directory: " + patchBaseDir);
				throw new BinarySessionException("ERROR: Invalid Patch directory: " + patchBaseDir);
			} else {
				System.out.println("ERROR: Invalid Patch location: " + patch_locn);
				throw new BinarySessionException("ERROR: Invalid Patch location: " + patch_locn);
			}
		}
	}

	private boolean validateSession() {
		if(! (session.equalsIgnoreCase("apply") ||
					session.equalsIgnoreCase("rollback") ) ) {
			return false;
		}
		return true;
	}


	/**
	 * Returns true only for an existing directory, taken from -oh or else from the JVM property;
	 * the property value is stored in oracle_home for later use.
	 */
	private boolean validateHome() {
		File home;
		if(oracle_home == null || oracle_home.equals("")) {
			//fall back to the JVM argument 'OPatchauto.ORACLE_HOME' when -oh was not given
			oracle_home = System.getProperty("OPatchauto.ORACLE_HOME");
			if(oracle_home == null || oracle_home.equals("")) {
				System.out.println("ERROR: Need to select an Oracle Home to patch.");
				return false;
			}
		}
		home = new File(oracle_home);
		if( (!(home.exists())) || (!(home.isDirectory()))) return false;
		return true;
	}


	/**
	 * An empty value is accepted and means no pointer was given; otherwise the path must exist,
	 * must not be a directory, and must be named oraInst.loc in any letter case.
	 */
	private boolean validateInvPtrLoc() {
		File inv;
		if(invPtrLoc == null || invPtrLoc.equals("")) return true;
		inv = new File(invPtrLoc);
		if( (!(inv.exists())) || inv.isDirectory() || !(inv.getName().equalsIgnoreCase("oraInst.loc"))) return false;
		return true;
	}


	/**
	 * Returns false for a missing or unusable path, but throws when both a patch location and a
	 * -phBaseDir are given. A base directory passes if it has at least one subdirectory; an empty
	 * directory or one holding only plain files fails.
	 */
	private boolean validatePatchLocnOrDir() throws BinarySessionException {
		//validate patch location or/and patch Dir
		//Cannot pass both the patch location and patch dir at the same time
		if( (patchBaseDir!=null && !patchBaseDir.equals("")) &&
				(patch_locn!=null && !patch_locn.equals(""))
		) {
			System.out.println("ERROR: Patch location \"" + patch_locn + "\" and -phBaseDir \"" + patchBaseDir + "\" cannot be used at the same time.");
			throw new BinarySessionException("ERROR: Patch location \"" + patch_locn + "\" and -phBaseDir \"" + patchBaseDir + "\" cannot be used at the same time.");
		}
		File patch;
		if(patchBaseDir!=null && !patchBaseDir.equals("")) {
			File patchBaseDirFile = new File(patchBaseDir);
			boolean validPatch = false;
			if(!patchBaseDirFile.exists() || !patchBaseDirFile.isDirectory()) {
				return false;
			} else {
				File[] patchDirList = patchBaseDirFile.listFiles();
				for(File patchDir : patchDirList) {
					if ( !patchDir.isDirectory() ) {
						//plain files under the patch dir are reported and ignored
						System.out.println("INFO: \"" + patchDir.getName() + "\" under " + patchBaseDir + " is not a valid patch location.");
					} else {
						//at least one sub-dir makes the patch dir valid
						validPatch = true;
					}
				}
				if(validPatch) {
					return true;
				} else {
					return false;
				}
			}
		} else if(patch_locn!=null && !patch_locn.equals("")) {
			patch = new File(patch_locn);
			if( (!(patch.exists())) || (!(patch.isDirectory()))) return false;
			return true;
		} else {
			//Here we will assume that the patchLocn is current dir
			patch_locn = ".";
			// Storing "." in patch_locn makes the run treat the current directory as the single
			// patch to register.
			patch = new File(patch_locn);
			if( (!(patch.exists())) || (!(patch.isDirectory()))) return false;
			return true;
		}
	}

	/**
	 * The banner goes to both the console and the log; the Java home and the arguments, printed as
	 * a bracketed list such as [apply, -oh, /u01/home], go to the log only.
	 */
	private static void printSessionInfo(String oh, String[] args) {
		StringBuffer sb = new StringBuffer();
		sb.append("OPatchAuto binary patching Tool\n");
		sb.append("Copyright (c)2014, Example Vendor Inc. All rights reserved.\n\n");
		sb.append("OPatchauto Version : " + OPatchAutoUtil.getOPatchAutoVersion() + "\n");
		sb.append("Running from       : " + oh + "\n");
		System.out.println(sb.toString());
		OACLogger.info(sb.toString());
		OACLogger.info("Java Home : " + System.getProperty("java.home"));
		OACLogger.info("Command-line Arguments : " + Arrays.asList(args));
	}

}

package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The patches of a session, in the order they were registered. A patch is a directory that holds
 * etc/config/inventory.xml; its id is the directory's name.
 */
public class SessionPatches {

	private List<File> patches = new ArrayList<File>();

	public List<File> getPatches() {
		return patches;
	}

	public SessionResults addPatch(String locn) throws IOException {
		SessionResults results = new SessionResults();
		register(new File(locn), results);
		return results;
	}

	/** Registers each sub-directory of dir, in name order. */
	public SessionResults addParentLocn(String dir) throws IOException {
		SessionResults results = new SessionResults();
		File[] files = new File(dir).listFiles();
		Arrays.sort(files);
		for(File file : files) {
			if(file.isDirectory()) register(file, results);
		}
		return results;
	}

	private void register(File locn, SessionResults results) throws IOException {
		File patch = locn.getCanonicalFile();
		File inventory = new File(patch, "etc" + File.separator + "config" + File.separator + "inventory.xml");
		if(inventory.isFile()) {
			patches.add(patch);
			results.getSuccessfulPatches().add(patch.getName());
			OACLogger.info("Registered patch " + patch.getName() + " at " + patch);
		} else {
			results.getFailedPatches().add(patch.getName());
			OACLogger.console("INFO: " + patch + " is not a patch: " + inventory + " does not exist.");
		}
	}
}

/*
 * End-to-end tests that call OPatchAutoCore.runOPatchAutoBinary with command-line arrays and check
 * three things: the captured console text, the session log, and the files that the stub opatch
 * copied into a temporary home leaves behind. Each home and patch lives under a per-test
 * TemporaryFolder. Some tests rely on the static OACLogger.binaryLog that the previous run left
 * set.
 */
package oracle.opatchauto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.opatchauto.core.binary.OACLogger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OPatchAutoCoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * COPY_ATTRIBUTES keeps the stub's file attributes, such as the execute permission it needs to
	 * be started as a process.
	 */
	private File home() throws Exception {
		File home = tmp.newFolder();
		new File(home, "OPatch").mkdir();
		Files.copy(Paths.get("stubs/opatch"), home.toPath().resolve("OPatch/opatch"), StandardCopyOption.COPY_ATTRIBUTES);
		return home;
	}

	/**
	 * Creating an empty inventory.xml is enough for SessionPatches to accept the directory as a
	 * patch named id.
	 */
	private File patch(File dir, String id) throws Exception {
		File patch = new File(dir, id);
		new File(patch, "etc/config").mkdirs();
		new File(patch, "etc/config/inventory.xml").createNewFile();
		return patch;
	}

	/** Runs the program and returns what it printed on stdout and stderr. */
	private String run(String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// By now System.out is the capture stream, so stderr lands in the same buffer.
		System.setErr(System.out);
		try {
			OPatchAutoCore.runOPatchAutoBinary(args);
		} finally {
			// Restoring in finally keeps a failing run from leaving the streams redirected for
			// later tests.
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	private String read(File file) throws Exception {
		// An absent file reads as "", so assertions compare one string either way.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	@Test
	public void applyOneLocation() throws Exception {
		File home = home();
		File patch = patch(tmp.getRoot(), "1001");
		String out = run("apply", patch.getPath(), "-oh", home.getPath(), "-target_type", "crs", "-binary", "-jre", "/none");
		assertTrue(out, out.contains("opatchauto SUCCEEDED."));
		assertEquals("1001\n", read(new File(home, "inventory/patches")));
		// The log path is static state set when logging opens, so this checks the run placed it
		// under the target home.
		assertTrue(OACLogger.binaryLog.startsWith(new File(home, "cfgtoollogs/opatchauto/opatchauto").getPath()));
		String log = read(new File(OACLogger.binaryLog));
		assertTrue(log, log.contains("of type crs") && log.contains("Patch 1001 applied"));
	}

	@Test
	public void rollbackWithHomeFromProperty() throws Exception {
		File home = home();
		File patch = patch(tmp.getRoot(), "1001");
		run("apply", patch.getPath(), "-oh", home.getPath());
		// The home comes from this system property instead of -oh. Clearing it in finally keeps
		// other tests from inheriting it.
		System.setProperty("OPatchauto.ORACLE_HOME", home.getPath());
		try {
			String out = run("rollback", patch.getPath());
			assertTrue(out, out.contains("Patches rolled back: [1001]") && out.contains("opatchauto SUCCEEDED."));
		} finally {
			System.clearProperty("OPatchauto.ORACLE_HOME");
		}
		assertEquals("", read(new File(home, "inventory/patches")));
	}

	@Test
	public void patchBaseDirRegistersEachSubDirectory() throws Exception {
		File home = home();
		File dir = tmp.newFolder();
		// Patches are created in reverse order to show that registration sorts them by name.
		patch(dir, "2002");
		patch(dir, "2001");
		// A plain file and a directory without inventory.xml should each be reported and skipped,
		// not abort the session.
		new File(dir, "readme.txt").createNewFile();
		new File(dir, "docs").mkdir();
		String out = run("apply", "-phBaseDir", dir.getPath(), "-oh", home.getPath());
		assertTrue(out, out.contains("\"readme.txt\" under") && out.contains("docs is not a patch"));
		assertTrue(out, out.contains("Patches applied: [2001, 2002]") && out.contains("opatchauto SUCCEEDED."));
		assertEquals("2001\n2002\n", read(new File(home, "inventory/patches")));
	}

	@Test
	public void analyzeChangesNothing() throws Exception {
		File home = home();
		String out = run("apply", patch(tmp.getRoot(), "1001").getPath(), "-oh", home.getPath(), "-analyze");
		assertTrue(out, out.contains("passed the analysis for apply: [1001]"));
		// An analyze-only run must leave no record file behind.
		assertFalse(new File(home, "inventory/patches").exists());
	}

	@Test
	public void applyingAnAppliedPatchFails() throws Exception {
		File home = home();
		File patch = patch(tmp.getRoot(), "1001");
		run("apply", patch.getPath(), "-oh", home.getPath());
		String out = run("apply", patch.getPath(), "-oh", home.getPath());
		assertTrue(out, out.contains("Patches that failed: [1001]") && out.contains("opatchauto FAILED on some patches."));
		assertTrue(read(new File(OACLogger.binaryLog)).contains("Patch 1001 is already applied"));
		// The failed second apply leaves the record unchanged.
		assertEquals("1001\n", read(new File(home, "inventory/patches")));
	}

	@Test
	public void invPtrLocPointsAtTheInventory() throws Exception {
		File home = home();
		File inv = new File(tmp.getRoot(), "oraInventory");
		File ptr = tmp.newFile("oraInst.loc");
		// The pointer file names an inventory outside the home. The test expects the patch to be
		// recorded there and the home's own inventory directory never to be created.
		Files.write(ptr.toPath(), ("inventory_loc=" + inv + "\ninst_group=dba\n").getBytes());
		String out = run("apply", patch(tmp.getRoot(), "1001").getPath(), "-oh", home.getPath(), "-invPtrLoc", ptr.getPath());
		assertTrue(out, out.contains("opatchauto SUCCEEDED."));
		assertEquals("1001\n", read(new File(inv, "patches")));
		assertFalse(new File(home, "inventory").exists());
	}

	@Test
	public void noLocationRegistersTheCurrentDirectory() throws Exception {
		String out = run("apply", "-oh", home().getPath());
		// With no location given, the run falls back to ".", which holds no inventory.xml.
		assertTrue(out, out.contains("ERROR: Unable to register this patch ."));
	}

	@Test
	public void helpWritesNoLog() throws Exception {
		File home = home();
		String out = run("apply", "-help", "-oh", home.getPath());
		assertTrue(out, out.startsWith("Usage: opatchauto apply|rollback") && out.contains("-phBaseDir <dir>"));
		// The absent cfgtoollogs directory shows that help returns before the session log is
		// opened.
		assertFalse(new File(home, "cfgtoollogs").exists());
		assertTrue(run("-help").startsWith("Usage: opatchauto apply|rollback"));
	}

	@Test
	public void reportsArgumentAndValidationErrors() throws Exception {
		String home = home().getPath();
		String patch = patch(tmp.getRoot(), "1001").getPath();
		File ptr = tmp.newFile("inst.loc");
		assertTrue(run("patch", patch, "-oh", home).contains("ERROR: Invalid session: patch"));
		assertTrue(run("apply", patch).contains("ERROR: Need to select an Oracle Home to patch."));
		// The pointer file is empty here, so validation must reject it.
		assertTrue(run("apply", patch, "-oh", home, "-invPtrLoc", ptr.getPath()).contains("ERROR: Invalid value for Inventory Pointer"));
		assertTrue(run("apply", patch, "-oh", home, "-phBaseDir", home).contains("cannot be used at the same time."));
		assertTrue(run("apply", patch + "x", "-oh", home).contains("ERROR: Invalid Patch location: " + patch + "x"));
		assertTrue(run("apply", patch, "-oh", home, "-force").contains("ERROR :- Unrecognized option: -force"));
		// None of the rejected runs should open a log under the home.
		assertFalse(new File(home, "cfgtoollogs").exists());
	}
}

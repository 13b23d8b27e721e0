package oracle.opatchauto.core.binary;

import java.util.Scanner;

public class OPatchAutoUtil {

	/** The version that the build writes into version.txt. */
	public static String getOPatchAutoVersion() {
		return readResource("version.txt").trim();
	}

	/** Prints a text resource of this package on the console. */
	public static void printOutFile(String name) {
		System.out.print(readResource(name));
	}

	private static String readResource(String name) {
		try(Scanner in = new Scanner(OPatchAutoUtil.class.getResourceAsStream(name), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}
}

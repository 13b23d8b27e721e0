package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The session log. Until setupLogging() opens it, messages go to the console only where the
 * method says so, and no file is written.
 */
public class OACLogger {

	public static String binaryLog = "";
	private static PrintWriter log;
	private static boolean consoleOutput = false;

	/**
	 * Opens, appending, <home>/cfgtoollogs/opatchauto/opatchauto<date-time>.log.
	 */
	public static void setupLogging(String home) throws IOException {
		File dir = new File(home, "cfgtoollogs" + File.separator + "opatchauto");
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		binaryLog = new File(dir, "opatchauto" + time + ".log").getPath();
		log = new PrintWriter(new FileWriter(binaryLog, true), true);
	}

	public static void enableConsoleOutput() {
		consoleOutput = true;
	}

	/** Writes to the log only. */
	public static void info(String msg) {
		if(log != null) log.println(msg);
	}

	/** Prints on the console and writes to the log. */
	public static void console(String msg) {
		System.out.println(msg);
		info(msg);
	}

	/** Writes to the log and, once console output is enabled, prints on the console too. */
	public static void severe(String msg) {
		if(consoleOutput) System.out.println(msg);
		info(msg);
	}

	public static void closeLogFiles() {
		if(log != null) log.close();
		log = null;
	}
}

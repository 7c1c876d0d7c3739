package zaldetra.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Processes of the operating system and its default programs.
 */
public final class Sys {

	public static final class CommandResult {
		public final boolean isSuccess;
		public final String output;

		CommandResult(boolean isSuccess, String output) {
			this.isSuccess = isSuccess;
			this.output = output;
		}
	}

	private Sys() {
	}

	/** Runs the command and returns its output (stdout and stderr). Throws on a non-zero exit code. */
	public static String run(Object... args) throws Exception {
		CommandResult result = exec(args);
		if (!result.isSuccess) {
			throw new Exception("Command failed: " + String.join(" ", strings(args)) + "\n" + result.output);
		}
		return result.output;
	}

	/** Runs the command with administrator rights through pkexec (its only caller installs on Linux). */
	public static CommandResult runAsAdmin(String... cmd) throws Exception {
		List<String> args = new ArrayList<>();
		args.add("pkexec");
		args.addAll(List.of(cmd));
		return exec(args.toArray());
	}

	/** Opens the address in the browser; a failure is only logged. */
	public static void openUrl(String url) {
		try {
			openUrlException(url);
		} catch (Exception e) {
			Log.e("[Sys] openUrl '" + url + "' failed", e);
		}
	}

	/** Opens the address with Desktop where it can browse, else with xdg-open (Linux) or open (macOS). */
	public static void openUrlException(String url) throws Exception {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(new URI(url));
		} else {
			open(url);
		}
	}

	/** Opens the file with its default program; throws when there is none or it cannot start. */
	public static void openFileException(File file) throws Exception {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file);
		} else {
			open(file.getAbsolutePath());
		}
	}

	/** The launcher's output is not read, so a program it leaves running does not hold this call. */
	private static void open(String target) throws Exception {
		String opener = SystemUtils.IS_OS_MAC ? "open" : "xdg-open";
		int code = new ProcessBuilder(opener, target).inheritIO().start().waitFor();
		if (code != 0) {
			throw new Exception(opener + " could not open '" + target + "' (exit code " + code + ")");
		}
	}

	private static CommandResult exec(Object... args) throws Exception {
		Process process = new ProcessBuilder(strings(args)).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
		return new CommandResult(process.waitFor() == 0, output);
	}

	private static List<String> strings(Object... args) {
		List<String> list = new ArrayList<>();
		for (Object arg : args) {
			list.add(String.valueOf(arg));
		}
		return list;
	}
}

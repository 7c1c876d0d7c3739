/*
 * Collects the host name, board product, manufacturer and a stable machine identifier once per
 * process and hands them out through a lazily built singleton. get() builds the instance under a
 * class lock and calls loadFromOS, which sets hostname first and then picks a Windows, macOS or
 * Linux loader that fills the other public fields by running system commands or reading files.
 * Most helpers catch their own failures and return an empty string. Anything that still escapes is
 * logged by get(), which publishes the partly filled object anyway, so fields that were never set
 * stay null.
 */
package zaldetra.utils;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import juno.io.Files;
import juno.util.Strings;

import org.apache.commons.lang3.SystemUtils;

public final class SysInfo {

	public String manufacturer;
	public String product;
	public String serialnumber;
	public String hostname;

	/**
	 * Volatile so the unlocked first check in get() sees a fully built object once another thread
	 * has published it.
	 */
	private static volatile SysInfo instance;

	private SysInfo() {
	}

	public static SysInfo get() {
		if (instance == null) {
			synchronized (SysInfo.class) {
				if (instance == null) {
					// Loads into a local and assigns the shared field only afterwards, so a thread
					// taking the unlocked path never sees an object still being filled.
					SysInfo info = new SysInfo();
					try {
						info.loadFromOS();
					} catch (Exception ex) {
						Log.e("[SysInfo] get: loadFromOS failed", ex);
					}
					// Published even when loading threw, so a failed load is never retried for the
					// life of the process.
					instance = info;
				}
			}
		}
		return instance;
	}

	private void loadFromOS() throws Exception {
		// Set before the OS check, so even an unsupported OS still gets a host name.
		hostname = detectHostname();
		if (SystemUtils.IS_OS_WINDOWS) {
			loadWin();
		} else if (SystemUtils.IS_OS_MAC) {
			loadMac();
		} else if (SystemUtils.IS_OS_LINUX) {
			loadLinux();
		} else {
			Log.e("[SysInfo] loadFromOS: OS no soportado");
		}
	}

	// ---- Hostname --------------------------------------------------------

	private static String detectHostname() {
		// Preferimos InetAddress.getLocalHost(); cae a env var si falla.
		try {
			String host = InetAddress.getLocalHost().getHostName();
			if (Strings.isNotEmpty(host)) return host;
		} catch (Exception e) {
			Log.w("[SysInfo] detectHostname via InetAddress failed, falling back to env var: %s", e.getMessage());
		}
		// Used when the lookup throws or returns an empty name; if the variable is unset as well,
		// the result is an empty string, not null.
		String env = System.getenv(SystemUtils.IS_OS_WINDOWS ? "COMPUTERNAME" : "HOSTNAME");
		return env != null ? env : "";
	}

	// ---- Windows ---------------------------------------------------------

	private void loadWin() throws Exception {
		Log.d("[SysInfo] loadWin");
		// wmic returns an empty string on any failure, so these fields are never null on Windows.
		product = wmic("baseboard", "product");
		manufacturer = wmic("baseboard", "manufacturer");
		serialnumber = windowsMachineGuid();
	}

	// Identificador estable de equipo en Windows: HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid.
	private static String windowsMachineGuid() {
		String guid = queryMachineGuid(false);
		if (guid != null && !guid.isEmpty()) return guid;
		// Reintenta forzando la vista de registro de 64 bits.
		guid = queryMachineGuid(true);
		return guid != null ? guid : "";
	}

	private static String queryMachineGuid(boolean force64) {
		try {
			String output = force64
					? Sys.run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid", "/reg:64")
					: Sys.run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid");
			for (String line : output.split("\\r?\\n")) {
				if (!line.contains("MachineGuid")) continue;
				// A line such as "    MachineGuid    REG_SZ    <uuid>" trims and splits into three
				// tokens, and the last one is taken as the value.
				String[] parts = line.trim().split("\\s+");
				// Formato: MachineGuid  REG_SZ  <uuid>
				if (parts.length >= 3) return parts[parts.length - 1].trim();
			}
		} catch (Exception e) {
			Log.w("[SysInfo] queryMachineGuid(force64=%b) failed: %s", force64, e.getMessage());
		}
		return null;
	}

	// ---- macOS -----------------------------------------------------------

	private void loadMac() throws Exception {
		Log.d("[SysInfo] loadMac");
		// Hardware UUID via IOPlatformUUID.
		serialnumber = macPlatformUUID();
		// Unlike the other helpers, a failure here propagates out of loadMac to get(), leaving
		// serialnumber set but product and manufacturer null.
		List<String> lines = runAsList("system_profiler", "SPHardwareDataType");
		for (String line : lines) {
			// Only the text between the first and second colons becomes the value, so "Model Name:
			// X" gives key "Model Name" and value "X".
			String[] parts = line.trim().split(":");
			if (parts.length < 2) continue;
			String key = parts[0].trim();
			String val = parts[1].trim();
			if (key.equalsIgnoreCase("Model Name")) product = val;
			if (key.equalsIgnoreCase("Model Identifier")) manufacturer = val;
		}
	}

	private static String macPlatformUUID() {
		try {
			String output = Sys.run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
			for (String line : output.split("\\r?\\n")) {
				if (!line.contains("IOPlatformUUID")) continue;
				// Forma: "IOPlatformUUID" = "0FDBB0A2-...."
				int eq = line.indexOf('=');
				if (eq < 0) continue;
				// Takes everything after the first '=' and removes one leading and one trailing
				// double quote.
				return line.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
			}
		} catch (Exception e) {
			Log.e("[SysInfo] macPlatformUUID failed", e);
		}
		return "";
	}

	// ---- Linux -----------------------------------------------------------

	private void loadLinux() throws Exception {
		Log.d("[SysInfo] loadLinux");
		// Product comes from the os.name property; manufacturer is never set on Linux and stays
		// null.
		product = System.getProperty("os.name", "Linux");
		serialnumber = linuxMachineId();
	}

	private static String linuxMachineId() {
		// Probamos en orden los paths canonicos.
		String[] candidates = { "/etc/machine-id", "/var/lib/dbus/machine-id" };
		// The first candidate that exists, is readable and has non-empty trimmed content wins; a
		// read error only moves the loop on to the next path.
		for (String path : candidates) {
			try {
				File f = new File(path);
				if (!f.exists() || !f.canRead()) continue;
				String id = Files.readString(f, StandardCharsets.UTF_8).trim();
				if (Strings.isNotEmpty(id)) {
					Log.d("[SysInfo] linuxMachineId: found id at %s", path);
					return id;
				}
			} catch (Exception e) {
				Log.w("[SysInfo] linuxMachineId candidate failed (%s): %s", path, e.getMessage());
			}
		}
		return "";
	}

	// ---- helpers ---------------------------------------------------------

	private static List<String> runAsList(Object... args) throws Exception {
		String output = Sys.run(args);
		// Splits on the platform line separator as a literal string, not as a regex.
		return Strings.splitNonRegex(output, System.getProperty("line.separator"), false);
	}

	private static String wmic(String type, String name) {
		try {
			List<String> lines = runAsList("wmic", type, "get", name);
			// The value is taken from the third line of the output; with two or fewer lines the
			// result is empty.
			if (lines.size() <= 2) return "";
			return lines.get(2).trim();
		} catch (Exception e) {
			Log.w("[SysInfo] wmic(%s, %s) failed: %s", type, name, e.getMessage());
			return "";
		}
	}

	// ---- public API ------------------------------------------------------

	public String deviceName() {
		// A null field is printed as "null", for example "null-Linux" on Linux.
		return manufacturer + "-" + product;
	}

	public String label() {
		String osName = System.getProperty("os.name", "");
		String osVersion = System.getProperty("os.version", "");
		String osArch = System.getProperty("os.arch", "");
		return "[" + manufacturer + "-" + product + "]" + "[" + osName + "-" + osVersion + "-" + osArch + "]";
	}

	@Override
	public String toString() {
		return "SysInfo{product=" + product + ", manufacturer=" + manufacturer + ", serialnumber=" + serialnumber
				+ ", hostname=" + hostname + '}';
	}

	public static void main(String[] args) throws Exception {
		System.out.println(get());
	}

}

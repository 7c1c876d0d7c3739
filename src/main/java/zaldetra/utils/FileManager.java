package zaldetra.utils;

import java.awt.Desktop;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JFileChooser;

import juno.io.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Carpetas de la aplicación y operaciones con archivos.
 */
public final class FileManager {

	public static final String USER_HOME = System.getProperty("user.home");
	public static final String appDataDir = Paths.join(USER_HOME, ".zaldetra");
	public static final String userDataDir = Paths.join(appDataDir, "user");
	public static final String userTmpDir = Paths.join(System.getProperty("java.io.tmpdir"), "zaldetra");

	private FileManager() {
	}

	/** Returns the file and creates its parent folder. */
	public static File file(String first, String... more) {
		File file = Path.of(first, more).toFile();
		file.getParentFile().mkdirs();
		return file;
	}

	public static File file(File dir, String... more) {
		return file(dir.getPath(), more);
	}

	/** Returns the folder, created if missing. */
	public static File dir(String first, String... more) {
		File dir = Path.of(first, more).toFile();
		dir.mkdirs();
		return dir;
	}

	/** Deletes the files and folders (with their content). A null array does nothing. */
	public static void delete(File... files) {
		if (files == null) return;
		for (File f : files) {
			FileUtils.deleteQuietly(f);
		}
	}

	/** Position of the first byte that differs, or -1 when both files are identical. */
	public static long compareByByte(File a, File b) throws IOException {
		return Files.mismatch(a.toPath(), b.toPath());
	}

	/** Extension without the dot, in its original case; "" when there is none. */
	public static String ext(File file) {
		return ext(file.getName());
	}

	public static String ext(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** A file in dir that does not exist yet, its folder made: name, then "base (1).ext", "base (2).ext"... */
	public static File createUniqueFile(String dir, String name) {
		String ext = ext(name);
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		return unique(file, ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1), ext);
	}

	/** Like createUniqueFile with the marker as the new extension: "name.marker", "name (1).marker"... */
	public static File createUniqueFileWithName(String dir, String name, String marker) {
		return unique(new File(dir, name + "." + marker), name, marker);
	}

	private static File unique(File file, String base, String ext) {
		File parent = file.getParentFile();
		base = new File(base).getName();
		for (int i = 1; file.exists(); i++) {
			file = new File(parent, base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
		}
		return file;
	}

	/**
	 * Moves the file to the system trash: through Desktop where supported, otherwise to the
	 * freedesktop trash (~/.local/share/Trash/files with its info/*.trashinfo).
	 */
	public static boolean moveToTrash(File file) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
			return Desktop.getDesktop().moveToTrash(file);
		}
		try {
			File trash = dir(USER_HOME, ".local", "share", "Trash");
			File target = createUniqueFile(dir(trash.getPath(), "files").getPath(), file.getName());
			String path = file.getAbsoluteFile().toPath().toUri().getRawPath();
			Files.move(file.toPath(), target.toPath());
			String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
			Files.writeString(file(trash.getPath(), "info", target.getName() + ".trashinfo").toPath(),
					"[Trash Info]\nPath=" + path + "\nDeletionDate=" + date + "\n", StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			Log.w("[FileManager] moveToTrash '%s' failed: %s", file, e);
			return false;
		}
	}

	public static void copy(File src, File dst) throws IOException {
		FileUtils.copyFile(src, dst);
	}

	public static void close(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) {
			Log.w("[FileManager] close failed", e);
		}
	}

	/** A file chooser opened in dir, or in the user's default folder when dir is null. */
	public static JFileChooser newChooser(String dir) {
		return new JFileChooser(dir);
	}
}

/*
 * Extracts zip archives into a directory, lists entry names, and pulls out the first .txt entry
 * either as text or as an extracted file. unzipApache streams entries through Commons Compress and
 * writes each one at its archive path, while unzip uses java.util.zip, gets each file's target
 * from FileManager.createUniqueFile and returns what it made. Both extractors resolve each entry
 * against the canonical destination and throw before writing when the result falls outside it. The
 * overloads without a charset decode entry names as Cp437, and descomprimeYObtenTxt chains
 * emptying a temp folder, unzip and a name search.
 */
package zaldetra.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

public final class ZipUtil {

	private ZipUtil() {
	}

	public static void unzipApache(File zip, File destDir) throws IOException {
		Log.d("[ZipUtil] unzipApache: zip='%s' destDir='%s'", zip, destDir);
		String destDirectory = destDir.getAbsolutePath();
		String canonicalDest = new File(destDirectory).getCanonicalPath();
		// Entry names are decoded as UTF-8, Unicode extra fields are ignored, and stored entries
		// that use a data descriptor are accepted.
		try (ArchiveInputStream i = new ZipArchiveInputStream(new FileInputStream(zip), "UTF-8", false, true)) {
			ArchiveEntry entry = null;

			while ((entry = i.getNextEntry()) != null) {

				// Entries the stream reports it cannot read are printed to standard output and
				// skipped, not treated as errors.
				if (!i.canReadEntryData(entry)) {
					System.out.println("Can't read entry: " + entry);
					continue;
				}
				String name = destDirectory + File.separator + entry.getName();
				File f = new File(name);
				// Rechaza entradas que apuntan fuera de la carpeta destino
				String canonicalTarget = f.getCanonicalPath();
				// The separator suffix matters: with destination /tmp/out, an entry "../outx"
				// resolves to /tmp/outx, which starts with "/tmp/out" but not "/tmp/out/", so it
				// is rejected.
				if (!canonicalTarget.equals(canonicalDest) && !canonicalTarget.startsWith(canonicalDest + File.separator)) {
					throw new IOException("entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!f.isDirectory() && !f.mkdirs()) {
						throw new IOException("failed to create directory " + f);
					}
				} else {
					File parent = f.getParentFile();
					// Missing parent folders are created first, because a file entry may come
					// before its folder entry or have none at all.
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("failed to create directory " + parent);
					}
					try (OutputStream o = Files.newOutputStream(f.toPath())) {
						// Copies only the current entry's data, since the archive stream reports
						// end of input at the entry boundary.
						IOUtils.copy(i, o);
					}
				}
			}
		}
	}

	public static List<String> unzipNames(File zip, Charset charset) throws IOException {
		Log.d("[ZipUtil] unzipNames: '%s'", zip);
		List<String> result = new ArrayList<>();
		// Only the headers are walked; closeEntry skips each entry's data, and the charset decides
		// how names are decoded.
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip), charset)) {
			ZipEntry salida;
			while ((salida = zis.getNextEntry()) != null) {
				String name = salida.getName();
				zis.closeEntry();
				result.add(name);
			}
			return result;
		}
	}

	public static List<String> unzipNames(File zip) throws IOException {
		return unzipNames(zip, Charset.forName("Cp437"));
	}

	public static List<File> unzip(File zip, File destDir, Charset charset) throws IOException {
		Log.d("[ZipUtil] unzip: zip='%s' destDir='%s'", zip, destDir);
		ArrayList<File> result = new ArrayList<>();
		byte[] buffer = new byte[4096];
		String canonicalDest = destDir.getCanonicalPath();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip), charset)) {
			ZipEntry salida;
			while ((salida = zis.getNextEntry()) != null) {
				// Rechaza entradas que apuntan fuera de la carpeta destino
				String canonicalTarget = new File(destDir, salida.getName()).getCanonicalPath();
				if (!canonicalTarget.equals(canonicalDest) && !canonicalTarget.startsWith(canonicalDest + File.separator)) {
					throw new IOException("entry outside target directory: " + salida.getName());
				}
				// Files get their path from createUniqueFile instead of the archive name, so the
				// returned path is checked against the destination a second time.
				File fichero = salida.isDirectory() ? new File(destDir, salida.getName()) : FileManager.createUniqueFile(destDir.toString(), salida.getName());
				String canonicalFichero = fichero.getCanonicalPath();
				if (!canonicalFichero.equals(canonicalDest) && !canonicalFichero.startsWith(canonicalDest + File.separator)) {
					throw new IOException("entry outside target directory: " + salida.getName());
				}
				if (salida.isDirectory()) {
					Log.d("[ZipUtil] unzip: creando carpeta '%s'", salida.getName());
					fichero.mkdirs();
				} else {
					// When the parent folder does not exist yet, nothing is written, but the file
					// is still added to the result.
					if (fichero.getParentFile().exists()) {
						Log.d("[ZipUtil] unzip: extrayendo '%s'", salida.getName());
						try (FileOutputStream fos = new FileOutputStream(fichero)) {
							int leer;
							while (0 < (leer = zis.read(buffer))) {
								fos.write(buffer, 0, leer);
							}
						}
					}
				}
				zis.closeEntry();
				// Folder entries are added to the result as well, not only extracted files.
				result.add(fichero);
			}
			return result;
		}
	}

	public static List<File> unzip(File zip, File destPath) throws IOException {
		return unzip(zip, destPath, Charset.forName("Cp437"));
	}

	public static String leerTxtDeZip(File zip) throws IOException {
		Log.d("[ZipUtil] leerTxtDeZip: '%s'", zip);
		// Without a charset argument, entry names are decoded as UTF-8.
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry salida;
			while ((salida = zis.getNextEntry()) != null) {
				String name = salida.getName().toLowerCase();
				// The suffix test runs on the lower-cased name, so "NOTES.TXT" also matches; only
				// the first match is read, and the method returns null when none matches.
				if (name.endsWith(".txt")) {
					// Lee la entrada .txt en un byte[]
					byte[] buffer = new byte[4096];
					ByteArrayOutputStream result = new ByteArrayOutputStream();
					int leer;
					while (0 < (leer = zis.read(buffer))) {
						result.write(buffer, 0, leer);
					}
					zis.closeEntry();
					return new String(result.toByteArray(), "UTF-8");
				}
				zis.closeEntry();
			}
		}
		return null;
	}

	public static File descomprimeYObtenTxt(File zip) throws IOException {
		File dest = FileManager.dir(FileManager.userTmpDir, "extractor");
		// Clears the folder first so that the search below finds only files from this archive.
		FileManager.delete(dest.listFiles()); // Vacia la carpeta "extractor"
		List<File> files = unzip(zip, dest);
		for (File file : files) {
			String name = file.getName().toLowerCase();
			// Search runs in the order unzip returned the entries, so the first entry whose name
			// ends in .txt is returned, or null if there is none.
			if (name.endsWith(".txt")) {
				return file;
			}
		}
		return null;
	}
}

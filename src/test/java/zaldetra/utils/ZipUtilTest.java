package zaldetra.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ZPL job: the first .txt of a zip is unpacked for conversion, even inside a folder without its own entry. */
class ZipUtilTest {

    @TempDir
    Path tmp;

    @Test
    void firstTxtInAFolderIsUnpacked() throws Exception {
        File zip = tmp.resolve("labels.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("notes.md"));
            out.write("x".getBytes());
            out.putNextEntry(new ZipEntry("sub/labels.txt"));
            out.write("^XA^XZ".getBytes());
        }
        assertEquals("^XA^XZ", Files.readString(ZipUtil.descomprimeYObtenTxt(zip).toPath()));
    }
}

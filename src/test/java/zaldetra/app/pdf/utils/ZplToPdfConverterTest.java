/*
 * Converts ZPL files to PDF through an HTTP server started as a child JVM, which runs once for the
 * whole class. The tests check that each ^XA...^XZ label becomes one page sized from the
 * template's label settings, and that an error status from the server reaches the caller as an
 * exception.
 */
package zaldetra.app.pdf.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zaldetra.app.template.PdfTemplate;

/** Starts the ZPL server's stand-in (stubs/zpl) and points the property zaldetra.zpl.url at it. */
class ZplToPdfConverterTest {

    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // A free port is found by binding to port 0 and closing the socket before the server
        // starts.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The server source is run as a single-file program with the test's class path, and
        // inheritIO sends its output to the test log.
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "stubs/zpl/ZplServer.java", String.valueOf(port)).inheritIO().start();
        System.setProperty("zaldetra.zpl.url", "http://127.0.0.1:" + port);
        // Waits up to 100 x 200 ms = 20 s for the port to accept; if it never does, the method
        // still returns and the tests fail on connecting.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @TempDir
    Path tmp;

    @Test
    void eachLabelBecomesAPageOfTheLabelSize() throws Exception {
        // Two labels, one per line.
        File zpl = Files.writeString(tmp.resolve("two.zpl"),
                "^XA^FO20,20^A0N,40,40^FDFirst^FS^XZ\n^XA^FO20,20^FDSecond^FS^FO10,80^GB100,50,3^FS^XZ").toFile();
        PdfTemplate template = new PdfTemplate();
        // 2 x 72 = 144 and 1 x 72 = 72 points, as checked below.
        template.zplViewerConfig.width = 2;
        template.zplViewerConfig.height = 1;

        try (PDDocument pdf = PDDocument.load(ZplToPdfConverter.convert(zpl, template))) {
            assertEquals(2, pdf.getNumberOfPages());
            // Index 1 is the second label's page.
            PDRectangle box = pdf.getPage(1).getMediaBox();
            assertEquals(144, box.getWidth(), 1);
            assertEquals(72, box.getHeight(), 1);
        }
    }

    @Test
    void serverErrorReachesTheCaller() throws Exception {
        File empty = Files.writeString(tmp.resolve("empty.zpl"), "").toFile();
        // An empty file makes the server answer with status 400, and the exception message carries
        // that code.
        Exception e = assertThrows(Exception.class, () -> ZplToPdfConverter.convert(empty, new PdfTemplate()));
        assertTrue(e.getMessage().contains("400"), e.getMessage());
    }
}

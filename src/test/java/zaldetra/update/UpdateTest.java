/*
 * Runs the update check and the installer download against a local HTTP server on the loopback
 * address. The server answers /manifest.json with one JSON node, holding the latest version and a
 * download URL, under six platform keys, and answers any other path with an installer body. The
 * manifest URL reaches the update code through the system property zaldetra.update.url, which is
 * set when the server starts and cleared when it stops. Each test goes through check, which writes
 * the version and path the server reads next. Downloads use a progress listener that throws, so
 * the task ends before any installer is launched, and the test then reads the file it wrote.
 */
package zaldetra.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zaldetra.utils.FileManager;

/** Updates job, against a test server that serves the manifest and the installers. */
class UpdateTest {

    /**
     * The listener's exception carries this message, so download can tell its own stop apart from
     * a real download failure.
     */
    private static final String STOP = "stop before the launch";
    private static HttpServer server;
    private static String base;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread writes
     * them in check.
     */
    private static volatile String latest;
    private static volatile String download;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default, so
        // parallel runs do not clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/manifest.json")) {
                // The same node is put under every platform key, so whichever key the checker
                // picks for this machine, it sees the same version and URL.
                JSONObject node = new JSONObject().put("latest", latest).put("downloadUrl", base + download);
                JSONObject platforms = new JSONObject();
                for (String key : new String[]{"linux-deb-x64", "linux-rpm-x64", "windows-x64", "windows-x86", "mac-x64", "mac-aarch64"})
                    platforms.put(key, node);
                send(ex, new JSONObject().put("platforms", platforms).toString());
            } else {
                // Only /named.deb sends a Content-Disposition filename, Served-9.9.9.deb, which
                // the installer test expects the saved file to be called.
                if (path.equals("/named.deb")) ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"Served-9.9.9.deb\"");
                // /empty.deb gets an empty body; every other path gets the 9-byte text
                // "installer".
                send(ex, path.equals("/empty.deb") ? "" : "installer");
            }
        });
        server.start();
        // base holds the scheme, host and bound port, and download paths such as /named.deb are
        // appended to it for the manifest.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("zaldetra.update.url", base + "/manifest.json");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        // Clearing the property keeps it from leaking into other test classes that run later in
        // the same JVM.
        System.clearProperty("zaldetra.update.url");
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body of
        // unknown length; "installer" sends 9.
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Sets what the next manifest request returns, then waits for the checker; it gives null when
     * the served version is not newer.
     */
    private static UpdateInfo check(String version, String path) throws Exception {
        latest = version;
        download = path;
        return UpdateChecker.check().sync();
    }

    /** Downloads through AppUpdater; the listener stops the task once the file is written, before the launch. */
    private static void download(UpdateInfo info) {
        // The listener throws on its first progress call, and sync passes that exception back to
        // assertThrows.
        Exception e = assertThrows(Exception.class, () -> AppUpdater.downloadAndInstall(info, (done, total) -> {
            throw new IllegalStateException(STOP);
        }).sync());
        // Checking the message proves the stop came from the listener and not from a failed
        // request or write.
        assertEquals(STOP, e.getMessage());
    }

    @Test
    void onlyANewerVersionGivesAnUpdate() throws Exception {
        UpdateInfo info = check("9.9.9", "/named.deb");
        assertEquals("9.9.9", info.latestVersion);
        assertEquals(base + "/named.deb", info.downloadUrl);
        // 3.2.3 yields null, so it is not newer than the running version, while 9.9.9 is.
        assertNull(check("3.2.3", "/named.deb"));
    }

    @Test
    void installerTakesTheServedNameOrThePlatformAndVersionName() throws Exception {
        File dir = new File(FileManager.userTmpDir);
        File served = new File(dir, "Served-9.9.9.deb");
        // Deleting first keeps a file left by an earlier run from passing the content check.
        served.delete();
        download(check("9.9.9", "/named.deb"));
        assertEquals("installer", Files.readString(served.toPath()));
        served.delete();

        // The pattern allows any text between "ZaldeTraLD-" and "-9.9.9.deb", since that part
        // depends on the platform; old matches are removed first.
        String[] old = dir.list((d, name) -> name.matches("ZaldeTraLD-.+-9\\.9\\.9\\.deb"));
        for (String name : old) new File(dir, name).delete();
        download(check("9.9.9", "/plain.deb"));
        File[] named = dir.listFiles((d, name) -> name.matches("ZaldeTraLD-.+-9\\.9\\.9\\.deb"));
        // Exactly one match proves the fallback name was built from the platform and version, with
        // no stale copies counted.
        assertEquals(1, named.length);
        assertEquals("installer", Files.readString(named[0].toPath()));
        named[0].delete();
    }

    @Test
    void emptyDownloadIsAnError() throws Exception {
        UpdateInfo info = check("9.9.9", "/empty.deb");
        // The listener can be null here because the empty body fails the download with an
        // IOException whose message contains "vacío".
        IOException e = assertThrows(IOException.class, () -> AppUpdater.downloadAndInstall(info, null).sync());
        assertTrue(e.getMessage().contains("vacío"), e.getMessage());
    }
}

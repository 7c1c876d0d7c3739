/*
 * Serves a fixed free.json from an in-process HTTP server, points zaldetra.free.url at it,
 * deactivates the license and runs LicenseTask once. The test then checks that the free limits in
 * AppConfigs come from that body. The finally block stops the server, clears the property and
 * restores the print limit and ad wait.
 */
package zaldetra.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import zaldetra.config.AppConfigs;
import zaldetra.utils.LicenseManager;

class LicenseTaskTest {

    /** free.json's values reach AppConfigs; a missing key (templatesLimit) takes its default. */
    @Test
    void freeLimitsComeFromFreeJson() throws Exception {
        byte[] body = "{\"printLimit\": 2, \"secsWaitingHideAds\": 3}".getBytes(StandardCharsets.UTF_8);
        // Port 0 on loopback takes any free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/free.json", ex -> {
            // The length sent is the exact body length.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            System.setProperty("zaldetra.free.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/free.json");
            LicenseManager.get().deactivate();
            // 7 is set first, so the 3 asserted later can only come from the task.
            AppConfigs.setFreeVersionTemplateLimit(7);

            new LicenseTask().run();

            assertEquals(2, AppConfigs.getFreeVersionPrintLimit());
            assertEquals(3, AppConfigs.getWaitTimeToHideAds());
            assertEquals(3, AppConfigs.getFreeVersionTemplateLimit());
        } finally {
            server.stop(0);
            System.clearProperty("zaldetra.free.url");
            // Puts the print limit and ad wait back to 5 and 10 for later tests in the same JVM.
            AppConfigs.setFreeVersionPrintLimit(5);
            AppConfigs.setWaitTimeToHideAds(10);
        }
    }
}

package zaldetra.api;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import juno.http.HttpRequest;
import juno.http.HttpResponse;
import juno.http.RequestBody;

/**
 * Renders ZPL labels to PDF through the label rendering server. Its base address comes from the
 * system property {@code zaldetra.zpl.url}.
 */
public class ZplViewer {

    public static final String DEFAULT_URL = "http://api.labelary.com";

    private final Config config;

    public ZplViewer(Config config) {
        this.config = config;
    }

    private String url() {
        String base = System.getProperty("zaldetra.zpl.url", DEFAULT_URL);
        return base + "/v1/printers/" + config.dpmm + "dpmm/labels/" + inches(config.width) + "x" + inches(config.height) + "/";
    }

    private static String inches(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Sends the ZPL text of the file and writes the PDF the server answers into pdfOut. An error
     * answer throws with the server's message.
     */
    public void storeFile(File zplOrTxt, File pdfOut) throws Exception {
        String zpl = new String(Files.readAllBytes(zplOrTxt.toPath()), StandardCharsets.UTF_8);
        HttpRequest request = new HttpRequest("POST", url(), RequestBody.create("application/x-www-form-urlencoded", zpl))
                .addHeader("Accept", "application/pdf");
        try (HttpResponse response = request.send()) {
            if (!response.ok) {
                String message = new String(response.content.readAllBytes(), StandardCharsets.UTF_8);
                throw new Exception("ZPL server error " + response.code + ": " + message);
            }
            Files.copy(response.content, pdfOut.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * What a rendering needs: print density in dots per millimetre (6, 8, 12 or 24) and the label
     * size in inches. It is kept inside each template.
     */
    public static class Config {
        public int dpmm = 8;
        public double width = 4;
        public double height = 6;

        public ZplViewer create() {
            return new ZplViewer(this);
        }
    }
}

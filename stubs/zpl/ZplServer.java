// Stand-in for the ZPL label rendering server, for this machine only.
// It answers POST /v1/printers/{n}dpmm/labels/{w}x{h}/ (ZPL in the body) with a PDF of one page
// per ^XA...^XZ label, w x h inches, with each ^FD text drawn at its ^FO position (font height
// from ^A or ^CF) and each ^GB box drawn. An empty body or no label answers HTTP 400.
// Run: java -cp <pdfbox classpath> stubs/zpl/ZplServer.java [port]   (default port 8764)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class ZplServer {

    static final Pattern PATH = Pattern.compile("/v1/printers/(\\d+)dpmm/labels/([\\d.]+)x([\\d.]+)/?");
    static final Pattern LABEL = Pattern.compile("\\^XA(.*?)\\^XZ", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8764;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ZplServer::handle);
        server.start();
        System.out.println("ZPL stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) {
        try {
            Matcher m = PATH.matcher(ex.getRequestURI().getPath());
            if (!"POST".equals(ex.getRequestMethod()) || !m.matches()) {
                answer(ex, 404, "text/plain", "Not found: " + ex.getRequestMethod() + " " + ex.getRequestURI());
                return;
            }
            String zpl = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher labels = LABEL.matcher(zpl);
            float dots = 72f / 25.4f / Integer.parseInt(m.group(1)); // points per dot
            float w = Float.parseFloat(m.group(2)) * 72, h = Float.parseFloat(m.group(3)) * 72;
            try (PDDocument doc = new PDDocument()) {
                while (labels.find()) {
                    PDPage page = new PDPage(new PDRectangle(w, h));
                    doc.addPage(page);
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        drawLabel(cs, labels.group(1), dots, h);
                    }
                }
                if (doc.getNumberOfPages() == 0) {
                    answer(ex, 400, "text/plain", "ERROR: no ZPL label (^XA...^XZ) in the request body");
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                doc.save(out);
                answer(ex, 200, "application/pdf", out.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                answer(ex, 500, "text/plain", "ERROR: " + e);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void drawLabel(PDPageContentStream cs, String label, float dots, float pageH) throws Exception {
        float x = 0, y = 0, def = 20, font = def; // ^CF sets the default height, ^A the field's
        for (String cmd : label.split("[\\^~]")) {
            if (cmd.length() < 2) continue;
            String code = cmd.substring(0, 2).toUpperCase(), arg = cmd.substring(2);
            String[] p = arg.split(",");
            switch (code.charAt(0) == 'A' ? "A" : code) {
                case "FO":
                    x = num(p, 0, 0) * dots;
                    y = num(p, 1, 0) * dots;
                    break;
                case "CF": // ^CFf,h,w
                    def = font = num(p, 1, def / dots) * dots;
                    break;
                case "A": // ^Afo,h,w
                    font = num(cmd.substring(1).split(","), 1, font / dots) * dots;
                    break;
                case "FD":
                    cs.beginText();
                    // Every field is drawn in Helvetica at the computed height, whatever font ^A
                    // names, while a ZPL renderer uses the printer font chosen.
                    cs.setFont(PDType1Font.HELVETICA, font);
                    cs.newLineAtOffset(x, pageH - y - font);
                    cs.showText(arg.replaceAll("[^\\x20-\\x7E]", "?"));
                    cs.endText();
                    break;
                case "FS":
                    font = def;
                    break;
                case "GB": { // ^GBw,h,t
                    float t = num(p, 2, 1) * dots;
                    float bw = Math.max(num(p, 0, 1) * dots, t), bh = Math.max(num(p, 1, 1) * dots, t);
                    cs.setLineWidth(t);
                    cs.addRect(x + t / 2, pageH - y - bh + t / 2, bw - t, bh - t);
                    cs.stroke();
                    break;
                }
                // Each command not handled above, such as barcode commands, is skipped here and
                // leaves no mark on the page, whereas a full ZPL renderer draws it.
                default:
            }
        }
    }

    static float num(String[] p, int i, float def) {
        return i < p.length && !p[i].isBlank() ? Float.parseFloat(p[i].trim()) : def;
    }

    static void answer(HttpExchange ex, int code, String type, Object body) throws Exception {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

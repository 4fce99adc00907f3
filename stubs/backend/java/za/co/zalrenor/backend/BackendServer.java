/*
 * Stands in for the app's backend: a small HTTP server (JDK com.sun.net.httpserver) answering
 *   POST /jsonpcallback                  every backend request (form fields; see Api)
 *   GET|POST /maps/api/geocode/json      the geocoding requests (from the store's own address table)
 *   GET /images/logo|progress/<id>.png   restaurant logos and progress images (PNGs drawn here)
 *   GET /pay?order=<id>                  the card-payment page; it ends on a URL holding Success/Insufficient/Failure
 *   GET /activate?id=&code=              the link of the validation mail sent at registration
 *   GET /kiosk/index.html?imei=          the browser-kiosk page (it calls the app's browserKioskInterface)
 * The app reaches it through tasks2.TaskManager.serverUrl, e.g. http://127.0.0.1:<port>.
 * Run alone: java -cp <classes>:gson-2.15.0.jar za.co.zalrenor.backend.BackendServer [port]
 */
package za.co.zalrenor.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class BackendServer {
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Store store;
    private final Api api;

    /** Starts on the given port (0 = any free port) with a fresh store from the seed. */
    public static BackendServer start(int port) throws IOException {
        return start(port, Store.load());
    }

    public static BackendServer start(int port, Store store) throws IOException {
        return new BackendServer(port, store);
    }

    private BackendServer(int port, Store store) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.store = store;
        this.api = new Api(store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            boolean geocode = path.contains("/geocode/");
            Map<String, String> p = new LinkedHashMap<>();
            // the app's form bodies are percent-encoded as ISO-8859-1; the geocoding URLs as UTF-8
            form(ex.getRequestURI().getRawQuery(), geocode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1, p);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1, p);
            if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", image(path));
            } else if (geocode) {
                send(ex, 200, "application/json", ascii(api.geocode(p.get("address"))));
            } else if (path.equals("/pay")) {
                send(ex, 200, "text/html", ascii(payPage(Store.parse(p.get("order")))));
            } else if (path.equals("/pay/confirm")) {
                ex.getResponseHeaders().add("Location", "/pay/" + api.pay(Store.parse(p.get("order"))) + "?order=" + p.get("order"));
                send(ex, 302, "text/html", new byte[0]);
            } else if (path.startsWith("/pay/")) {
                String outcome = path.substring(5);
                send(ex, 200, "text/html", ascii(page("Payment", outcome.equals("Success") ? "Payment successful. Thank you!"
                        : outcome.equals("Insufficient") ? "Insufficient funds." : "Payment failed.")));
            } else if (path.equals("/activate")) {
                send(ex, 200, "text/html", ascii(page("Account", activate(Store.parse(p.get("id")), p.get("code")))));
            } else if (path.equals("/kiosk/index.html")) {
                send(ex, 200, "text/html", ascii(page("Appetite kiosk", "<p id=\"version\"></p><script>document.getElementById('version')"
                        + ".textContent = 'App ' + browserKioskInterface.getAppVersion();</script>")));
            } else if (path.startsWith("/jsonpcallback")) {
                send(ex, 200, "application/json", ascii(api.handle(p, base)));
            } else {
                send(ex, 404, "text/html", ascii(page("Not found", "Nothing here: " + path)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // the app treats a body holding "500 Server Error" (past index 0) as a failed request
            send(ex, 500, "text/html", ascii("<html><body>500 Server Error: " + e + "</body></html>"));
        } finally {
            ex.close();
        }
    }

    private static void form(String raw, Charset charset, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            into.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Pure ASCII: the app reads replies as ISO-8859-1, so anything else goes out as \\uXXXX (JSON) or &#N; (HTML). */
    private static byte[] ascii(String s) {
        boolean html = s.startsWith("<");
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 128) b.append(c);
            else b.append(html ? "&#" + (int) c + ";" : String.format("\\u%04x", (int) c));
        }
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private String payPage(int idOrderGroup) {
        synchronized (store) {
            JsonObject g = Store.find(store.list("orderGroups"), "idOrderGroup", idOrderGroup);
            if (g == null) return page("Payment", "Unknown order. <a href=\"/pay/Failure\">Back</a>");
            JsonObject u = store.user(Store.num(g, "idUser"));
            JsonObject card = u == null ? null : Store.find(Store.list(u, "cards"), "idCard", Store.num(Store.obj(g, "card"), "idCard"));
            String confirm = "/pay/confirm?order=" + idOrderGroup;
            return page("Secure payment", "Order " + idOrderGroup
                    + "<br>Amount: R " + Store.str(g, "total") + "<br>Card: **** " + (card == null ? "?" : Store.str(card, "last"))
                    + "<form action=\"/pay/confirm\"><input type=\"hidden\" name=\"order\" value=\"" + idOrderGroup
                    + "\"><button type=\"submit\">Pay</button></form><a href=\"/pay/Failure?order=" + idOrderGroup + "\">Cancel</a>"
                    + "<script>setTimeout(function(){location.href='" + confirm + "';}, 3000);</script>");
        }
    }

    private String activate(int idUser, String code) {
        synchronized (store) {
            JsonObject u = store.user(idUser);
            if (u == null || code == null || !code.equals(Store.str(u, "_activation"))) return "This validation link is not valid.";
            u.addProperty("active", true);
            u.remove("_activation");
            return "Your account is now active. You can log in.";
        }
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    /** Logos: a coloured square with a white disc; progress images: a wide bar. Colour from the path, so each restaurant differs. */
    private static byte[] image(String path) throws IOException {
        boolean progress = path.startsWith("/images/progress/");
        int w = progress ? 400 : 128, h = progress ? 60 : 128;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillRoundRect(0, 0, w, h, 24, 24);
        g.setColor(Color.WHITE);
        if (progress) g.fillRoundRect(10, h / 3, w - 20, h / 3, h / 3, h / 3);
        else g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

/*
 * Stand-in for the PC program that the app pairs with, which is not part of this code. It serves
 * one folder on loopback: the page at /?k=PIN (a wrong PIN is refused) lists the folder's files as
 * download links, has a file input that uploads through POST /upload and a sharepou:// link that
 * disconnects the app. POST /upload takes the headers X-Name (URL-encoded), X-Pin and X-SP and
 * saves the body under the decoded name.
 *
 * Run: java stubs/PcStandIn.java PIN FOLDER [PORT]   (port 8765 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class PcStandIn {
    static String pin;
    static Path folder;

    public static void main(String[] args) throws IOException {
        pin = args[0];
        folder = Files.createDirectories(Paths.get(args[1]));
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PcStandIn::page);
        server.createContext("/f/", PcStandIn::download);
        server.createContext("/upload", PcStandIn::upload);
        server.start();
        System.out.println("PC stand-in on http://localhost:" + port + "/?k=" + pin + " serving " + folder);
    }

    /** The page asks for the PIN in ?k= and leaves it in a cookie for the downloads. */
    static void page(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (!("k=" + pin).equals(query) && !hasCookie(exchange)) {
            answer(exchange, 401, "Wrong PIN");
            return;
        }
        StringBuilder html = new StringBuilder("<!doctype html><meta charset=utf-8><title>SharePou</title><h1>SharePou</h1><ul>");
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String name = file.getFileName().toString();
                html.append("<li><a href=\"/f/").append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"))
                        .append("\">").append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</a>");
            });
        }
        html.append("</ul><input type=file multiple id=pick><p><a href=\"sharepou://disconnect\">Disconnect</a>")
                .append("<script>pick.onchange = async () => { for (const file of pick.files)")
                .append(" await fetch('/upload', { method: 'POST', body: file, headers: { 'X-Name': encodeURIComponent(file.name),")
                .append(" 'X-Pin': '").append(pin).append("', 'X-SP': '1' } }); location.reload(); };</script>");
        exchange.getResponseHeaders().add("Set-Cookie", "k=" + pin + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        answer(exchange, 200, html.toString());
    }

    static void download(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(Paths.get(exchange.getRequestURI().getPath().substring(3)).getFileName());
        if (!hasCookie(exchange)) {
            answer(exchange, 401, "Wrong PIN");
        } else if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "No such file");
        } else {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            }
        }
    }

    static void upload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestHeaders().getFirst("X-Name");
        if (!pin.equals(exchange.getRequestHeaders().getFirst("X-Pin"))) {
            answer(exchange, 401, "Wrong PIN");
            return;
        }
        Path file = folder.resolve(Paths.get(URLDecoder.decode(name, StandardCharsets.UTF_8)).getFileName());
        try (InputStream body = exchange.getRequestBody()) {
            Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("Received " + file);
        answer(exchange, 200, "OK");
    }

    static boolean hasCookie(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        return cookies != null && ("; " + cookies + ";").contains("; k=" + pin + ";");
    }

    static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}

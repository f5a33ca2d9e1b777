// Stand-in for the article server, which can't be had here: it takes the two form posts that
// BgService sends, on loopback, keeps each article it accepts and answers JSON with a code.
// Run on its own: java -cp target/classes server.ArticleServer PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArticleServer {
    public final List<Map<String, String>> articles = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;

    public ArticleServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/xbew-webapi/article/add.action", exchange -> save(exchange, "url"));
        http.createContext("/xbew-webapi/article/addText.action", exchange -> save(exchange, "text"));
        http.start();
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void save(HttpExchange exchange, String content) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String missing = form.getOrDefault("userId", "").isEmpty() ? "userId" : form.getOrDefault(content, "").isEmpty() ? content : null;
        int code = missing == null ? 200 : 400;
        String body = missing == null ? "{\"code\":200,\"message\":\"saved\"}" : "{\"code\":400,\"message\":\"" + missing + " is missing\"}";
        if (missing == null) {
            articles.add(form);
            System.out.println("article " + form);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("article server at " + new ArticleServer(Integer.parseInt(args[0])).base());
    }
}

// Stand-in for the app's backend (JDK HttpServer on 127.0.0.1), for the tests and the start.
// GET serves a file of its folder, honouring "Range: bytes=N-", in 4 KB pieces 10 ms apart like
// a slow network. Other requests are read as a JSON body, or a form whose field data is decrypted
// (AES, key in AppConstants) into more fields, and answered {code "000000", message, result: the
// fields}. Each request's method, path, query and fields are kept in received.
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AppConstants;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private final File folder;
    private final HttpServer server;

    public Backend(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("method", exchange.getRequestMethod());
        fields.put("path", exchange.getRequestURI().getPath());
        readForm(exchange.getRequestURI().getRawQuery(), fields);
        if (exchange.getRequestMethod().equals("GET")) {
            fields.put("range", exchange.getRequestHeaders().getFirst("Range"));
            received.add(fields);
            serveFile(exchange, new File(folder, exchange.getRequestURI().getPath()), fields.get("range"));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        if (exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/json")) {
            fields.putAll(new Gson().<Map<String, String>>fromJson(body, new TypeToken<Map<String, String>>() {}.getType()));
        } else {
            readForm(body, fields);
            String data = fields.remove("data");
            if (data != null) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AppConstants.AES_KEY.getBytes(UTF_8), "AES"));
                readForm(new String(cipher.doFinal(Base64.getDecoder().decode(data)), UTF_8), fields);
            }
        }
        received.add(fields);
        byte[] answer = ("{\"code\":\"000000\",\"message\":\"ok\",\"result\":" + new Gson().toJson(fields) + "}").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    private void serveFile(HttpExchange exchange, File file, String range) throws Exception {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - start);
        OutputStream out = exchange.getResponseBody();
        for (int i = start; i < bytes.length; i += 4096) {
            out.write(bytes, i, Math.min(4096, bytes.length - i));
            out.flush();
            Thread.sleep(10);
        }
    }

    private static void readForm(String form, Map<String, String> fields) {
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
            }
    }
}

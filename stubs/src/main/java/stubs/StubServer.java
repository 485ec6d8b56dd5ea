package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Stand-in for the licence server and the model file server, on a free loopback port. A POST to
 * {@link #VERIFY_PATH} always refuses the key: its answer is encrypted, as the library expects, with the public
 * half of a key pair made at run time, whose private half ShadowCallNative hands to the library. A GET streams
 * a file from the folder the server is given in chunks, with no Content-Length, 404 when it is absent.
 */
public final class StubServer {
    public static final String VERIFY_PATH = "/manager/offline_verify/";
    static final KeyPair KEYS = newKeyPair();

    private final HttpServer server;
    private final File folder;

    public StubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending with "/". */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public String verifyUrl() {
        return url() + VERIFY_PATH.substring(1);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals(VERIFY_PATH)) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, refusal(form).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path);
            if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    /** {"content":[chunks]}, each chunk a part of {"msg":"error","error_msg":...} RSA-encrypted in base64. */
    private static String refusal(String form) throws Exception {
        String key = "";
        for (String field : form.split("&")) {
            if (field.startsWith("key=")) key = URLDecoder.decode(field.substring(4), "utf-8");
        }
        String answer = new JSONObject().put("msg", "error").put("error_msg", "key " + key + " is not licensed").toString();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        JSONArray content = new JSONArray();
        for (int start = 0; start < answer.length(); start += 80) {
            byte[] chunk = answer.substring(start, Math.min(answer.length(), start + 80)).getBytes(StandardCharsets.UTF_8);
            content.put(Base64.getEncoder().encodeToString(cipher.doFinal(chunk)));
        }
        return new JSONObject().put("content", content).toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the university's attendance server, which can't be had here. It listens on this
// machine only, keeps the lesson codes that are open, records each student's attendance once per
// code (with seat, position and device id) and answers JSON {"result": "ok"|"ko", "message": ...}.
// By hand: java stubs/attendanceserver/AttendanceServer.java PORT CODE...
package attendanceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AttendanceServer {
    private final HttpServer server;
    private final Set<String> openCodes;
    // "matricola codice" -> "posto latitudine longitudine id_unico"
    private final Map<String, String> attendances = new HashMap<>();

    public AttendanceServer(int port, String... openCodes) throws IOException {
        this.openCodes = new HashSet<>(Arrays.asList(openCodes));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rileva", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        byte[] answer = record(form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized String record(Map<String, String> form) {
        String matricola = form.getOrDefault("matricola", "");
        String codice = form.getOrDefault("codice", "");
        if (matricola.isEmpty() || codice.isEmpty()) {
            return json("ko", "Matricola e codice sono obbligatori");
        }
        if (!openCodes.contains(codice)) {
            return json("ko", "La lezione " + codice + " non è aperta");
        }
        String key = matricola + " " + codice;
        if (attendances.containsKey(key)) {
            return json("ko", "Presenza già registrata per la matricola " + matricola + " alla lezione " + codice);
        }
        attendances.put(key, form.get("posto") + " " + form.get("latitudine") + " " + form.get("longitudine") + " " + form.get("id_unico"));
        return json("ok", "Presenza registrata per la matricola " + matricola + " alla lezione " + codice);
    }

    private static String json(String result, String message) {
        return "{\"result\":\"" + result + "\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    public static void main(String[] args) throws IOException {
        new AttendanceServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
        System.out.println("Attendance server on http://localhost:" + args[0] + "/rileva");
    }
}

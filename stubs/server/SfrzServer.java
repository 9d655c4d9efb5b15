// Stand-in for the identity server that SfrzHttp talks to (not the real server): answers
// /workerinfo, /compare and /submitauth from workers.csv on 127.0.0.1, with a crude image
// similarity in place of face matching. Run from the repo root: java stubs/server/SfrzServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class SfrzServer {
    public static final List<Map<String, String>> RECORDS = Collections.synchronizedList(new ArrayList<>());

    /** One row of workers.csv; an empty objectid means no authentication task. */
    private record Worker(String phone, String status, String idcard, String idenid,
                          String objectid, String operatorid, List<String> taskitems) {
        boolean hasTask() {
            return !objectid.isEmpty();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, Path.of("stubs/server/workers.csv"));
        System.out.println("SfrzServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, Path workersCsv) throws IOException {
        List<Worker> workers = loadWorkers(workersCsv);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/workerinfo", ex -> serve(ex, f -> workerInfo(workers, f)));
        server.createContext("/compare", ex -> serve(ex, f -> compare(workers, f)));
        server.createContext("/submitauth", ex -> serve(ex, f -> submitAuth(workers, f)));
        // default executor: requests are handled one at a time, and stop() leaves no threads behind
        server.start();
        return server;
    }

    private static List<Worker> loadWorkers(Path csv) throws IOException {
        List<Worker> workers = new ArrayList<>();
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) { // skip the header
            if (line.isBlank()) {
                continue;
            }
            String[] c = line.split(",", -1);
            List<String> items = c[6].isBlank() ? List.of() : List.of(c[6].trim().split("\\s*;\\s*"));
            workers.add(new Worker(c[0].trim(), c[1].trim(), c[2].trim(), c[3].trim(), c[4].trim(), c[5].trim(), items));
        }
        return workers;
    }

    private static Map<String, Object> workerInfo(List<Worker> workers, Map<String, String> f) {
        if (missing(f, "phoneid", "phone")) {
            return code("3");
        }
        Worker w = workers.stream().filter(x -> x.phone().equals(f.get("phone"))).findFirst().orElse(null);
        if (w == null) {
            return code("1");
        }
        if (w.status().equals("expired")) {
            return code("2");
        }
        if (!w.hasTask()) {
            return code("5");
        }
        Map<String, Object> r = code("0");
        r.put("idcard", w.idcard());
        r.put("idenid", w.idenid());
        r.put("objectid", w.objectid());
        r.put("operatorid", w.operatorid());
        r.put("taskitems", w.taskitems());
        return r;
    }

    private static Map<String, Object> compare(List<Worker> workers, Map<String, String> f) {
        if (missing(f, "image", "idcardimage", "phoneid", "idcard")) {
            return code("3");
        }
        int[] a = thumbnail(f.get("image"));
        int[] b = thumbnail(f.get("idcardimage"));
        if (a == null || b == null) {
            return code("4");
        }
        double diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff += Math.abs(a[i] - b[i]);
        }
        double score = 1 - diff / a.length / 255.0;
        Worker w = workers.stream().filter(x -> x.hasTask() && x.idcard().equals(f.get("idcard"))).findFirst().orElse(null);
        Map<String, Object> r = code(w == null ? "5" : "0");
        r.put("results", score >= 0.8 ? "1" : "0");
        r.put("comparcores", String.format(Locale.ROOT, "%.4f", score));
        if (w != null) {
            r.put("objectid", w.objectid());
        }
        return r;
    }

    private static Map<String, Object> submitAuth(List<Worker> workers, Map<String, String> f) {
        if (missing(f, "phoneid", "requestid", "customername", "idcard", "objectid", "result",
                "authtype", "comparcores", "suspectscore", "taskitems", "timestamp")) {
            return code("3");
        }
        String objectid;
        try {
            Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
            des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("00123456".getBytes(StandardCharsets.UTF_8), "DES"));
            objectid = new String(des.doFinal(Base64.getDecoder().decode(f.get("objectid"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return code("5");
        }
        boolean known = workers.stream().anyMatch(x -> x.hasTask()
                && x.idcard().equals(f.get("idcard")) && x.objectid().equals(objectid));
        if (!known) {
            return code("5");
        }
        RECORDS.add(new LinkedHashMap<>(f));
        Map<String, Object> r = code("0");
        if (f.get("result").equals("0")) {
            r.put("nexttime", LocalDate.now().plusDays(30).toString());
        }
        return r;
    }

    /** Decodes a Base64 JPEG and returns its 16x16 grey values, or null if it is not an image. */
    private static int[] thumbnail(String base64) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
        if (img == null) {
            return null;
        }
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, 16, 16, null);
        g.dispose();
        int[] grey = new int[256];
        for (int i = 0; i < 256; i++) {
            int rgb = small.getRGB(i % 16, i / 16);
            grey[i] = (int) Math.round(0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff));
        }
        return grey;
    }

    private static void serve(HttpExchange ex, Function<Map<String, String>, Map<String, Object>> handler) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = toJson(handler.apply(parseForm(body))).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static boolean missing(Map<String, String> form, String... fields) {
        for (String field : fields) {
            String v = form.get(field);
            if (v == null || v.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> code(String resultcode) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("resultcode", resultcode);
        return r;
    }

    private static String toJson(Object v) {
        if (v instanceof Map<?, ?> m) {
            return m.entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (v instanceof List<?> l) {
            return l.stream().map(SfrzServer::toJson).collect(Collectors.joining(",", "[", "]"));
        }
        return "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

/*
 * Replacement server for the app store's backend (a stand-in in stubs/, run on loopback only).
 * It answers rest/api3.do the way the app's net layer reads it: checks the request's signature,
 * computes each API's result from the catalogue JSON (see Catalogue) and wraps it as
 * {"data":{"resultCode","result","sign"}}, the result RSA-encrypted with the private half of the
 * test key pair whose public half the security SDK stand-in hands the app. It also serves the
 * server time, generated PNG images, an APK per catalogue app (built with aapt at start; sent at once,
 * or spread over the time that paceApks sets; from a Range's start on) and the device id service (DeviceIdService).
 * Each API call is logged to stdout. Start: ReplacementServer [port] [catalogue.json].
 */
package replacement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

public class ReplacementServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Private half of the test key pair (PKCS#8, Base64). */
    private static final String PRIVATE_KEY =
            "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQCrH/PNISuYKaHdsnJiL3YCqu7l2040HA1ViNXG0DY04XIXM+XS"
            + "wnwS0w/TWm5poHbUGGVrm+16zzEKZ/IL7ItZUHgXDxVl7X44ea6aW/DJf4PSoGGQYxmbrBiScOH1M0MdYGb3piz/2GtVQzV7q5L3"
            + "mq10gBs3skJRrXh7mT09U4hPQ5lH14/OnuPjE3gCIQcAW2+jFN6amramY63NXtvQ8LRSSrp11bq3ss7AOD1/For5Mpm5xsqRo3l2"
            + "9xSMh7kX6GkXtiKkCNzaisiagtqWL8mdVstvyy/PfdbwGMFVP7DYu0IAKWPkVI8fS5uFfNFhq2Zs68wGN9N5Al1EJcjvAgMBAAEC"
            + "ggEABDZWVmRMogNt72EaUH4ByT45gM4nKXOcHtDhdXItA2kEcyHDgUg14AvyxccVR+OIfHjYdkLX7T/2x95kwBP9UiBMjg5aMbCC"
            + "fOCYT0bLSvDcM9RGBbtxJyEGi2qphTmfzoDpYYsyBfiaNV0UKFkob8PbWGGW44YVyW21tR7BufKvRn+vYYRxqWqyFEpWhimtVPXl"
            + "a7GyOxHNNhAgMl/73/RxMOqN9BnDOyz0/XkaKmET5HcpRDHtDSW4Pujddnki893s2mlHBT4e3MGr8EzTPbe0o2PyTojx+olpCl0P"
            + "yx1XuZ9khWOTXsSXUOivUyJLCMBaTkyG2JRBLZXBYJtAsQKBgQDomU3Jtlu+U7Oy0zwG/GiPTP0G2gOJwAHEX5yDcJimDVSiB6uf"
            + "tcglTnGyQsLZcabHGEy2nwXT4KqCEuve5DqOjW0ni3i4wsRYzbW0nNkbKYQcXLQEw006KzEyo9XRt2LXAKNu8oS4go1hDfwzMPkK"
            + "+Mx6wXztleFbPf2yrrpKCwKBgQC8V1riW12721iT7bBGOSr+3hV6XrHPv95ojenIRodkbc2HMJK3LckCH8hKH/F7HPs+NNZAQ1D7"
            + "6p0V4vJ1TV8oWbgkfFmfsFY1hIcE0xOCNe5FOzYGlN7erp20ZK8C4q5hRr7OzaTNiok2t101UuzNOe6fNEhpNobQTDL6cWRvLQKB"
            + "gQCAvMEaIM18dTVjh5iUwUVZ8yGkliwZJOWVe9nTwhEq7vvlxlsORX2mcFlrcZoI4eeOEHv9I90E3TdiUPit4CIs3kgI+B/0GxCz"
            + "mf+1HI7pgrv1OrYEYNgwltFfFuD0dwzEtTy/3ojo2pFHo4bwCm38zaHXW5o6oZceehwdtqmy6wKBgQC7s0tuP6RA7i9u7fk5YwwI"
            + "iQhatjj7VLqw9I3C/Rc97XhhfPUa/dRP+6C+zur4yT9TFZFY5j21cnIvN8hvQzbMne243vzq+vBP0c5F7p6IrHrUIFiNYpxizR96"
            + "gsUwWP11EO5kZ+oQtjpdf4yy8fvx5AR+QbrQsHjW6rn7gjqX2QKBgQCK99DKKKz5Ga72CdP8N1Ngk6ow27+kQ5MRtrrvfgVLpJsc"
            + "Ah6jDCW1T+Iw79HfmaFlFbYHFDjAFtGrxhzz7a7aHt5FuLm1K/UNuBHQ3fC2l0V5S8IuJgxQqTdxyon3+5+Ge7bFg4M30kPUnpRI"
            + "kddZ/5R0DfLXkl3KGaoI20jZjA==";

    /** App key -> secret the security SDK stand-in signs with. */
    private static final Map<String, String> APP_SECRETS = new HashMap<String, String>();

    static {
        APP_SECRETS.put("testappkey0", "testappsecret");
        APP_SECRETS.put("testappkey1", "testappsecret");
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final Catalogue catalogue;
    private final Map<String, Catalogue.Apk> apks = new ConcurrentHashMap<String, Catalogue.Apk>();
    private final PrivateKey privateKey;
    private volatile long apkMillis;

    private ReplacementServer(int port, File catalogueFile) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        catalogue = new Catalogue(catalogueFile, baseUrl, apks);
        buildApks();
        http.createContext("/rest/api3.do", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, "application/json", api(ex.getRequestURI().getRawQuery()).getBytes(UTF8));
            }
        });
        http.createContext("/openapi/v1/util/server/datetime/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                JsonObject r = new JsonObject();
                r.addProperty("data", String.valueOf(System.currentTimeMillis()));
                send(ex, 200, "application/json", r.toString().getBytes(UTF8));
            }
        });
        http.createContext("/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                System.out.println("[replacement] image " + ex.getRequestURI().getPath());
                send(ex, 200, "image/png", png(ex.getRequestURI().getPath()));
            }
        });
        http.createContext("/apk/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/apk/".length());
                System.out.println("[replacement] apk " + name);
                Catalogue.Apk apk = apks.get(name.replaceFirst("\\.apk$", ""));
                if (apk == null) {
                    send(ex, 404, "text/plain", "no such apk".getBytes(UTF8));
                } else {
                    byte[] body = Files.readAllBytes(apk.file.toPath());
                    // a download that continues asks for the rest: "Range: bytes=<from>-"
                    String range = ex.getRequestHeaders().getFirst("Range");
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                    OutputStream out = ex.getResponseBody();
                    int part = body.length / 20 + 1;
                    for (int i = from; i < body.length; i += part) {
                        out.write(body, i, Math.min(part, body.length - i));
                        out.flush();
                        try {
                            Thread.sleep(apkMillis / 20);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    out.close();
                }
            }
        });
        http.createContext(DeviceIdService.PATH, new DeviceIdService());
        pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /**
     * @param port 0 for any free port
     * @param catalogueOrNull null for stubs/replacement/catalogue.json
     */
    public static ReplacementServer start(int port, File catalogueOrNull) {
        try {
            return new ReplacementServer(port, catalogueOrNull != null ? catalogueOrNull
                    : new File("stubs/replacement/catalogue.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** e.g. http://127.0.0.1:8765, the value of the app's appstore.server setting. */
    public String baseUrl() {
        return baseUrl;
    }

    /** Each APK is sent in 20 parts over this time, as a real network would take, instead of at once. */
    public void paceApks(long millis) {
        apkMillis = millis;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("[replacement] serving on " + server.baseUrl());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- rest/api3.do

    String api(String rawQuery) {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (Exception e) {
                    q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        String api = q.get("api");
        JsonObject params = null;
        int code = 0;
        String result = null;
        String sign = null;
        try {
            JsonObject data = q.get("data") == null ? new JsonObject() : new JsonParser().parse(q.get("data")).getAsJsonObject();
            JsonObject system = need(data, "system", 100002);
            params = need(data, "params", 100007);
            need(data, "callBackData", 100001);
            int fieldCode = 100003;
            for (String field : new String[] {"modelType", "clientVersion", "clientType", "channelId"}) {
                if (Catalogue.s(system, field) == null) {
                    throw new Catalogue.ApiError(fieldCode, "system." + field + " missing");
                }
                fieldCode++;
            }
            String secret = APP_SECRETS.get(q.get("appKey"));
            if (secret == null || !md5Hex(secret + "&" + q.get("appKey") + "&" + api + "&" + q.get("v") + "&"
                    + q.get("imei") + "&" + q.get("imsi") + "&" + md5Hex(q.get("data")) + "&" + q.get("t"))
                    .equals(q.get("sign"))) {
                throw new Catalogue.ApiError(500, "bad signature");
            }
            JsonObject answer = catalogue.answer(api, params, system);
            if (Catalogue.CHECK_APP_LIST_UPDATE.equals(api)) {
                // plain result; the sign carries the client's channel, encrypted
                JsonObject signParam = new JsonObject();
                signParam.addProperty("channelId", Catalogue.s(system, "channelId"));
                result = answer.toString();
                sign = encrypt(signParam.toString());
            } else {
                result = encrypt(answer.toString());
            }
        } catch (Catalogue.ApiError e) {
            code = e.code;
            System.out.println("[replacement] " + api + " error " + code + ": " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            System.out.println("[replacement] " + api + " error " + code + ": " + e);
        }
        System.out.println("[replacement] api " + api + " " + params + " -> " + code);
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("resultCode", code);
        wrapper.addProperty("result", result);
        wrapper.addProperty("sign", sign);
        JsonObject body = new JsonObject();
        body.add("data", wrapper);
        return body.toString();
    }

    /** A field of the request data that holds JSON text. */
    private static JsonObject need(JsonObject data, String field, int code) throws Catalogue.ApiError {
        String text = Catalogue.s(data, field);
        if (text == null || text.trim().isEmpty()) {
            throw new Catalogue.ApiError(code, field + " missing");
        }
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** Base64 of the URL-encoded text, RSA-encrypted with the private key in 245-byte chunks. */
    String encrypt(String json) {
        try {
            byte[] plain = URLEncoder.encode(json, "UTF-8").getBytes(UTF8);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < plain.length; i += 245) {
                out.write(cipher.doFinal(plain, i, Math.min(245, plain.length - i)));
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String md5Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- APKs: one per catalogue app, package and version in a manifest compiled by aapt

    private void buildApks() throws Exception {
        File dir = Files.createTempDirectory("replacement-apks").toFile();
        dir.deleteOnExit();
        for (JsonObject app : catalogue.all("apps")) {
            String pkg = Catalogue.s(app, "packageName");
            File manifest = new File(new File(dir, pkg), "AndroidManifest.xml");
            File apk = new File(dir, pkg + ".apk");
            manifest.getParentFile().mkdirs();
            String xml = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                    + "\" android:versionCode=\"" + Catalogue.s(app, "versionCode") + "\" android:versionName=\""
                    + Catalogue.s(app, "versionName") + "\"><application android:label=\""
                    + Catalogue.s(app, "name").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                    + "\"/></manifest>";
            Files.write(manifest.toPath(), xml.getBytes(UTF8));
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                    .redirectErrorStream(true).start();
            String out = new String(readAll(p), UTF8);
            if (p.waitFor() != 0 || !apk.isFile()) {
                System.out.println("[replacement] aapt failed for " + pkg + ": " + out);
                continue;
            }
            manifest.delete();
            manifest.getParentFile().delete();
            apk.deleteOnExit();
            apks.put(pkg, new Catalogue.Apk(apk, hex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(apk.toPath())))));
        }
    }

    private static byte[] readAll(Process p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = p.getInputStream().read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- images: a solid PNG, its size by kind (/img/<kind>/<id>.png), its colour by path

    private static final int[] COLOURS = {0x3366cc, 0xdc3912, 0xff9900, 0x109618, 0x990099, 0x0099c6, 0xdd4477,
            0x66aa00, 0xb82e2e, 0x316395};

    static byte[] png(String path) throws IOException {
        String kind = path.split("/").length > 2 ? path.split("/")[2] : "";
        int w = 320;
        int h = 180;
        if ("icon".equals(kind) || "logo".equals(kind)) {
            w = 128;
            h = 128;
        } else if ("bg".equals(kind)) {
            w = 640;
            h = 360;
        }
        int rgb = COLOURS[(path.hashCode() & 0x7fffffff) % COLOURS.length];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        for (int y = 0; y < h; y++) {
            z.write(row);
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        i.writeInt(w);
        i.writeInt(h);
        i.write(new byte[] {8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}

/*
 * Replacement for the device id service (a stand-in in stubs/, part of the replacement server):
 * POST /deviceid/register, /deviceid/token and /deviceid/report with the client's JSON body, answered
 * 200 {"uuid":"..."}. The uuid is made from the device's hardware fields (the ones its token covers),
 * so the same device gets the same uuid again; a body without them but with a "uuid" is answered with
 * that uuid. Anything else gets 400. Each call is logged to stdout.
 * Mounted by ReplacementServer: http.createContext(DeviceIdService.PATH, new DeviceIdService());
 */
package replacement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

public class DeviceIdService implements HttpHandler {

    public static final String PATH = "/deviceid/";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String[] HARDWARE = {"aid", "cpu", "resolution", "ram", "storage", "imei", "wifi"};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestURI().getPath().substring(PATH.length());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        String uuid = null;
        if ("POST".equals(ex.getRequestMethod())
                && ("register".equals(type) || "token".equals(type) || "report".equals(type))) {
            try {
                uuid = uuidOf(JsonParser.parseString(new String(body.toByteArray(), UTF8)).getAsJsonObject());
            } catch (RuntimeException e) {
                uuid = null;
            }
        }
        int status = uuid == null ? 400 : 200;
        JsonObject reply = new JsonObject();
        if (uuid != null) {
            reply.addProperty("uuid", uuid);
        }
        System.out.println("[replacement] deviceid " + type + " " + ex.getRequestURI().getRawQuery() + " -> " + status
                + (uuid == null ? "" : " uuid=" + uuid));
        byte[] bytes = reply.toString().getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The device's uuid, or the one the body names, or null. */
    static String uuidOf(JsonObject json) {
        StringBuilder device = new StringBuilder();
        for (String field : HARDWARE) {
            if (json.has(field) && !json.get(field).isJsonNull()) {
                device.append(field).append('=').append(json.get(field).getAsString()).append(';');
            }
        }
        if (device.length() > 0) {
            return UUID.nameUUIDFromBytes(device.toString().getBytes(UTF8)).toString().replace("-", "").toUpperCase();
        }
        return json.has("uuid") ? json.get("uuid").getAsString() : null;
    }
}

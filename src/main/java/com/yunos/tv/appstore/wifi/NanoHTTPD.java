/*
 * Runs a minimal HTTP server over a ServerSocket: the constructor opens the port and starts a
 * daemon accept loop, and each accepted socket gets its own daemon thread running handle, which
 * parses the request line, query string and headers, reads a POST body as a url-encoded or
 * multipart form, calls serve, writes the Response with send and closes the socket. The default
 * serve uses only the URI and returns a file from the web root or a directory listing; serve is
 * public and not final, so a subclass can replace it. stop closes the listening socket, which ends
 * the accept loop, and waits for that thread.
 */
package com.yunos.tv.appstore.wifi;

import android.content.Context;
import android.util.Log;

import com.yunos.tv.as.lib.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/**
 * A small HTTP/1.0 server: one thread accepts, one thread serves each connection. A request is
 * handed to serve(uri, method, header, parms, files): header names are lower-cased; parms holds the
 * query, url-encoded form and multipart fields (for a file part its original file name); files maps
 * a file part's field name to the temp file that holds its bytes, kept in the APK download folder.
 * Static files come from the web root "files/wifi" of the app.
 */
public class NanoHTTPD {

    private static final String TAG = "alimarket-httpd";

    private final ServerSocket mServerSocket;
    private final Thread mThread;
    private final Context mContext;
    /**
     * The "wifi" folder under the app's files directory; every request path is resolved against
     * it.
     */
    private final File mWebRoot;

    public NanoHTTPD(int port, Context ctx) throws IOException {
        mContext = ctx;
        mWebRoot = new File(ctx.getFilesDir(), "wifi");
        // Binding happens here, so a port in use makes the constructor throw before any thread
        // starts.
        mServerSocket = new ServerSocket(port);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loops until accept throws, which closing the server socket in stop causes.
                    while (true) {
                        final Socket socket = mServerSocket.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        });
                        // Daemon threads: neither the acceptor nor any connection thread keeps the
                        // process from exiting.
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    logd("accept stopped: " + e);
                }
            }
        }, "NanoHTTPD");
        mThread.setDaemon(true);
        mThread.start();
    }

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Closing the socket makes the blocked accept throw, so join returns once the loop has logged
     * and ended; connection threads already running are not waited for, and failures here are
     * ignored.
     */
    public void stop() {
        try {
            mServerSocket.close();
            mThread.join();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
    }

    /**
     * Default handling serves static files with directory listing allowed; method, header, parms
     * and files are not used here.
     */
    public Response serve(String uri, String method, Properties header, Properties parms,
            Properties files) throws IOException {
        return serveFile(uri, header, true);
    }

    public Response serveFile(String uri, Properties header, boolean allowDirectoryListing)
            throws IOException {
        // Any URI containing ".." is answered with 403 before it is joined to the web root.
        if (uri.contains("..")) {
            return new Response("403 Forbidden", "text/plain", "FORBIDDEN");
        }
        File f = new File(mWebRoot, uri);
        // A directory serves its index.html when present, otherwise a listing when allowed; with
        // listing disallowed and no index, the isFile check below fails.
        if (f.isDirectory()) {
            File index = new File(f, "index.html");
            if (index.isFile()) {
                f = index;
            } else if (allowDirectoryListing) {
                StringBuilder sb = new StringBuilder("<html><body>");
                String[] names = f.list();
                for (int i = 0; names != null && i < names.length; i++) {
                    // Each entry is a relative link to its own name; f.list() gives null when the
                    // directory cannot be read, which yields an empty page.
                    sb.append("<a href=\"").append(names[i]).append("\">").append(names[i]).append("</a><br/>");
                }
                return new Response("200 OK", "text/html", sb.append("</body></html>").toString());
            }
        }
        if (!f.isFile()) {
            // Thrown for anything that is not a regular file after the directory handling.
            throw new IOException("not found: " + uri);
        }
        String name = f.getName().toLowerCase(Locale.US);
        // MIME type by lower-cased extension; anything not listed, such as .apk, is sent as
        // application/octet-stream.
        String mime = name.endsWith(".html") || name.endsWith(".htm") ? "text/html"
                : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".css") ? "text/css"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        // send closes this stream after copying it; Content-Length is the file length at this
        // moment.
        Response r = new Response("200 OK", mime, new FileInputStream(f));
        r.addHeader("Content-Length", String.valueOf(f.length()));
        return r;
    }

    /**
     * What send writes: the status text after "HTTP/1.0 ", a Content-Type from mimeType, each
     * header entry and then the data stream, if any.
     */
    public static class Response {
        public String status;
        public String mimeType;
        public InputStream data;
        public Properties header = new Properties();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        /**
         * Encodes the text as UTF-8 and sets Content-Length to the byte count, not the character
         * count: "中文" gives 6.
         */
        public Response(String status, String mimeType, String txt) {
            this(status, mimeType, (InputStream) null);
            try {
                byte[] bytes = txt.getBytes("UTF-8");
                data = new ByteArrayInputStream(bytes);
                addHeader("Content-Length", String.valueOf(bytes.length));
            } catch (UnsupportedEncodingException e) {
            }
        }

        public void addHeader(String name, String value) {
            header.put(name, value);
        }
    }

    private void handle(Socket socket) {
        Properties files = new Properties();
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // The head is everything up to the blank line; lines[0] is the request line, such as
            // "GET /a%20b?x=1 HTTP/1.1".
            String[] lines = readHead(in).split("\r\n");
            String[] req = lines[0].split(" ");
            // A request line with fewer than two words, an empty head included, gets 400.
            if (req.length < 2) {
                send(socket, new Response("400 Bad Request", "text/plain", "BAD REQUEST"));
                return;
            }
            String method = req[0].toUpperCase(Locale.US);
            String uri = req[1];
            Properties parms = new Properties();
            // The query is split off before the path is decoded, so an encoded '?' (%3F) stays
            // part of the path.
            int q = uri.indexOf('?');
            if (q >= 0) {
                decodeParms(uri.substring(q + 1), parms);
                uri = uri.substring(0, q);
            }
            // URLDecoder also turns '+' into a space in the path: "/a+b" becomes "/a b".
            uri = URLDecoder.decode(uri, "UTF-8");
            Properties header = new Properties();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                // Only lines with a name before ':' count; names are lower-cased, which is why the
                // lookups below use "content-length" and "content-type", and a repeated header
                // keeps its last value.
                if (c > 0) {
                    header.put(lines[i].substring(0, c).trim().toLowerCase(Locale.US), lines[i].substring(c + 1).trim());
                }
            }
            if ("POST".equals(method)) {
                final InputStream stream = in;
                // A missing Content-Length counts as 0, so the body reads as empty.
                final long length = Long.parseLong(header.getProperty("content-length", "0"));
                // Limits reads to Content-Length bytes of the shared buffered stream, so neither
                // the multipart parser nor the drain loop reads past the body.
                InputStream body = new InputStream() {
                    long left = length;

                    @Override
                    public int read() throws IOException {
                        return left-- > 0 ? stream.read() : -1;
                    }
                };
                String type = header.getProperty("content-type", "");
                int b = type.indexOf("boundary=");
                // Multipart only when the type starts with multipart/form-data and names a
                // boundary; 'multipart/form-data; boundary="XyZ"' gives XyZ once the 9 characters
                // of "boundary=" and the quotes are removed.
                boolean multipart = type.startsWith("multipart/form-data") && b > 0;
                if (multipart) {
                    readMultipart(body, type.substring(b + 9).replace("\"", "").trim(), parms, files);
                }
                // the url-encoded form, or what follows the last part
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                // For multipart the drained bytes are ignored; draining still consumes the rest of
                // the declared body.
                for (int c; (c = body.read()) >= 0;) {
                    rest.write(c);
                }
                if (!multipart) {
                    // Body fields go into the same parms as the query, so a body field replaces a
                    // query field of the same name.
                    decodeParms(rest.toString("UTF-8"), parms);
                }
            }
            Response r;
            // Runtime exceptions from serve become a 500 response carrying the exception text; an
            // IOException from serve goes to the outer catch, so the client gets no response at
            // all.
            try {
                r = serve(uri, method, header, parms, files);
            } catch (RuntimeException e) {
                Log.e(TAG, "serve " + uri, e);
                r = new Response("500 Internal Server Error", "text/plain", "SERVER INTERNAL ERROR: " + e);
            }
            send(socket, r);
        } catch (IOException e) {
            logd("connection failed: " + e);
        } finally {
            // The socket is closed on every path, the 400 early return included.
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, n = 0;
        // ends at the first empty line
        while ((c = in.read()) >= 0) {
            head.write(c);
            // n counts consecutive CR or LF bytes, so the head ends after "\r\n\r\n"; a bare
            // "\n\n" does not end it, and if the stream ends first, whatever was read is returned.
            n = (c == '\r' || c == '\n') ? n + 1 : 0;
            if (n == 4) {
                break;
            }
        }
        return head.toString("UTF-8").trim();
    }

    /**
     * Pairs without '=' or with an empty name are skipped: "a=1&b&=2&c=x%20y" gives a=1 and c=x y.
     */
    private static void decodeParms(String query, Properties parms) throws UnsupportedEncodingException {
        for (String pair : query.split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) {
                parms.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            }
        }
    }

    private void readMultipart(InputStream in, String boundary, Properties parms, Properties files)
            throws IOException {
        // Each part ends at CR LF, "--" and the boundary.
        byte[] delim = ("\r\n--" + boundary).getBytes("UTF-8");
        // the body starts with "--boundary", with no line break before it
        in = new SequenceInputStream(new ByteArrayInputStream("\r\n".getBytes("UTF-8")), in);
        // Skips the preamble up to and including the first delimiter; the prepended CR LF lets the
        // same delimiter match it.
        copyUntil(in, delim, null);
        // after each delimiter: "--" ends the body, "\r\n" starts a part
        while (in.read() != '-') {
            // Starts at the '\n' left after the loop test took the '\r'; trim drops it, and
            // reading stops at the blank line that ends the part headers.
            String partHead = readHead(in);
            String name = null, fileName = null;
            for (String line : partHead.split("\r\n")) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition")) {
                    // attribute matches whole ';' segments, so "filename=" is not taken for
                    // "name=": 'form-data; name="apk"; filename="a.apk"' gives apk and a.apk.
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                }
            }
            if (fileName != null) {
                // Uploads go to the APK folder on the SD card when there is one, else to the
                // internal one; createTempFile gives each upload a unique name there.
                String dir = FileUtil.hasSdcard() ? FileUtil.getSDCardApkPath() : FileUtil.getInternalApkPath(mContext);
                File tmp = File.createTempFile("upload", ".part", new File(dir));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
                try {
                    copyUntil(in, delim, out);
                } finally {
                    out.close();
                }
                // files maps the field to the temp path and parms maps the same field to the
                // client's file name.
                files.put(name, tmp.getAbsolutePath());
                parms.put(name, fileName);
            } else {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                copyUntil(in, delim, value);
                // Text fields without a name are read and dropped.
                if (name != null) {
                    parms.put(name, value.toString("UTF-8"));
                }
            }
        }
    }

    /**
     * Returns the value after "key=" with every double quote removed, or null when no
     * ';'-separated segment starts with it.
     */
    private static String attribute(String line, String key) {
        for (String s : line.split(";")) {
            s = s.trim();
            if (s.startsWith(key + "=")) {
                return s.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Copies bytes to out until delim has been read. delim holds no '\r' but its first byte, so a
     * failed partial match can only restart at the current byte.
     */
    private static void copyUntil(InputStream in, byte[] delim, OutputStream out) throws IOException {
        int matched = 0;
        int c;
        while (matched < delim.length) {
            c = in.read();
            if (c < 0) {
                throw new IOException("unexpected end of multipart body");
            }
            // Byte values are compared unsigned, as read() returns 0..255.
            if (c == (delim[matched] & 0xff)) {
                matched++;
                continue;
            }
            if (out != null) {
                // On a mismatch the bytes that had matched were data after all and are written out
                // first.
                out.write(delim, 0, matched);
            }
            matched = 0;
            // The current byte may begin a new match, such as a '\r' right after a false "\r\n-"
            // start.
            if (c == (delim[0] & 0xff)) {
                matched = 1;
            } else if (out != null) {
                out.write(c);
            }
        }
    }

    private static void send(Socket socket, Response r) throws IOException {
        OutputStream out = socket.getOutputStream();
        StringBuilder sb = new StringBuilder("HTTP/1.0 ").append(r.status).append("\r\n");
        if (r.mimeType != null) {
            // text/ types get "; charset=utf-8", matching the UTF-8 bytes that the text
            // constructor produces.
            sb.append("Content-Type: ").append(r.mimeType).append(r.mimeType.startsWith("text/") ? "; charset=utf-8\r\n" : "\r\n");
        }
        for (Enumeration<?> e = r.header.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            sb.append(key).append(": ").append(r.header.getProperty(key)).append("\r\n");
        }
        // Every response closes the connection, so a client reads the body to end of stream when
        // no Content-Length is set.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        if (r.data != null) {
            byte[] buf = new byte[8192];
            // Copies in 8192-byte chunks until end of stream, then closes the data stream, the
            // file opened by serveFile included.
            for (int n; (n = r.data.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            r.data.close();
        }
        out.flush();
    }
}

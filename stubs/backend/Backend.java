/*
 * Stands in for the app's backend, which can't be had: JSON over HTTP on port 80, named in the code under
 * several *.example hosts and graph.facebook.com (all mapped to 127.0.0.1 by stubs/hosts; the Host header
 * is ignored). Data and answers are in Store.java, seeded from stubs/backend/seed.txt.
 * Plain Java 17 (com.sun.net.httpserver); no Android classes, so it runs standalone and inside Robolectric.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    static final String KEY = "stub.backend.server";
    static final Map<String, Map<String, String>> LAST = new ConcurrentHashMap<>();
    static final Pattern LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");
    static final Pattern CHUNKED = Pattern.compile("(?im)^transfer-encoding:.*chunked");
    static Closeable running;

    public static void main(String[] args) {
        start();
    }

    /**
     * (Re)seeds the store and makes sure this class serves 127.0.0.1:80. What runs there (kept in the system
     * properties under KEY, since Robolectric may load this class in several class loaders) is closed when
     * another class made it. The JDK's HttpServer answers 400 to a request target starting with "//", which the
     * app sends (//items.json), so a small front on port 80 collapses doubled slashes in each request line
     * and passes the bytes on to the HttpServer on a free port.
     */
    public static synchronized void start() {
        try {
            synchronized (Store.class) {
                Store.seed(Path.of("stubs/backend/seed.txt"));
            }
            LAST.clear();
            Object old = System.getProperties().get(KEY);
            if (old != null && old == running) return;
            if (old instanceof Closeable) ((Closeable) old).close();
            if (running != null) running.close();
            ThreadFactory daemon = r -> {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            };
            ServerSocket front = bind80();
            ExecutorService work = Executors.newFixedThreadPool(4, daemon), relays = Executors.newCachedThreadPool(daemon);
            HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            hs.createContext("/", Backend::handle);
            hs.setExecutor(work);
            hs.start();
            int port = hs.getAddress().getPort();
            relays.execute(() -> {
                try {
                    while (true) {
                        Socket c = front.accept();
                        relays.execute(() -> relay(c, port));
                    }
                } catch (IOException closed) {
                }
            });
            running = () -> {
                front.close();
                hs.stop(0);
                work.shutdownNow();
                relays.shutdownNow();
            };
            System.getProperties().put(KEY, running);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in: " + e, e);
        }
    }

    /** Stops serving, so that the app's calls are refused until the next start(). */
    public static synchronized void stop() throws IOException {
        if (running != null) running.close();
        running = null;
        System.getProperties().remove(KEY);
    }

    /** Params (query, form and multipart fields; a file part gives its byte count) of the last request to path. */
    public static Map<String, String> last(String path) {
        return LAST.get(path.replaceAll("/{2,}", "/"));
    }

    static ServerSocket bind80() throws Exception {
        for (int i = 0; ; i++) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress("127.0.0.1", 80), 50);
                return s;
            } catch (BindException e) {
                s.close();
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Copies one client connection to the HttpServer, request by request, collapsing "//" in each target path. */
    static void relay(Socket c, int port) {
        try (c; Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            Thread back = new Thread(() -> {
                try {
                    s.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException e) {
                }
                try {
                    c.shutdownOutput();
                } catch (IOException e) {
                }
            });
            back.setDaemon(true);
            back.start();
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String head; (head = head(in)) != null; out.flush()) {
                int a = head.indexOf(' ') + 1, b = head.indexOf(' ', a), q = head.indexOf('?', a);
                int e = q < 0 || q > b ? b : q;
                if (a > 0 && e > a) head = head.substring(0, a) + head.substring(a, e).replaceAll("/{2,}", "/") + head.substring(e);
                out.write(head.getBytes(ISO_8859_1));
                Matcher m = LENGTH.matcher(head);
                if (CHUNKED.matcher(head).find()) chunked(in, out);
                else if (m.find()) copy(in, out, Long.parseLong(m.group(1)));
            }
            s.shutdownOutput();
            back.join();
        } catch (Exception e) {
        }
    }

    static String head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            b.append((char) c);
            int l = b.length();
            if (c == '\n' && (l > 1 && b.charAt(l - 2) == '\n' || l > 3 && b.substring(l - 4).equals("\r\n\r\n"))) return b.toString();
        }
        return null;
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static void chunked(InputStream in, OutputStream out) throws IOException {
        for (String l; ; ) {
            out.write(((l = line(in)) + "\r\n").getBytes(ISO_8859_1));
            long n = Long.parseLong(l.split(";")[0].trim(), 16);
            if (n == 0) {
                while (!(l = line(in)).isEmpty()) out.write((l + "\r\n").getBytes(ISO_8859_1));
                out.write("\r\n".getBytes(ISO_8859_1));
                return;
            }
            copy(in, out, n + 2);
        }
    }

    static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[8192];
        for (int r; n > 0; n -= r) {
            if ((r = in.read(buf, 0, (int) Math.min(buf.length, n))) < 0) throw new EOFException();
            out.write(buf, 0, r);
        }
    }

    static void handle(HttpExchange ex) {
        try {
            URI u = ex.getRequestURI();
            String path = u.getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (u.getRawQuery() != null) form(u.getRawQuery(), UTF_8, p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            String type = ct.toLowerCase(Locale.ROOT);
            if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, ISO_8859_1), charset(ct), p);
            else if (type.startsWith("multipart/form-data")) multipart(body, param(ct, "boundary"), p, files);
            LAST.put(path, Collections.unmodifiableMap(p));
            Object r;
            synchronized (Store.class) {
                r = Store.answer(ex.getRequestMethod(), path, p, files);
            }
            int code = 200;
            byte[] out = {};
            type = "application/json; charset=utf-8";
            if (r == null) {
                code = 404;
                out = "{\"status\":\"false\",\"error\":\"not found\"}".getBytes(UTF_8);
            } else if (r instanceof URI) {
                code = 302;
                ex.getResponseHeaders().set("Location", r.toString());
            } else if (r instanceof byte[]) {
                out = (byte[]) r;
                type = out.length > 1 && (out[0] & 255) == 0xFF && (out[1] & 255) == 0xD8 ? "image/jpeg" : "image/png";
            } else out = r.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void form(String s, Charset cs, Map<String, String> p) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(dec(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? "" : dec(kv.substring(i + 1), cs));
        }
    }

    static String dec(String s, Charset cs) {
        try {
            return URLDecoder.decode(s, cs);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** multipart/form-data: text parts go to p in their charset; a file part (with filename) goes to files, its size to p. */
    static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
        for (int i = find(b, delim, 0); i >= 0; ) {
            int s = i + delim.length;
            if (s + 1 < b.length && b[s] == '-' && b[s + 1] == '-') return;
            int h = find(b, crlf2, s), next = h < 0 ? -1 : find(b, delim, h + 4);
            if (next < 0) return;
            String heads = new String(b, s, h - s, ISO_8859_1), name = param(heads, "name");
            byte[] data = Arrays.copyOfRange(b, h + 4, Math.max(h + 4, next - 2));
            if (name != null && param(heads, "filename") != null) {
                files.put(name, data);
                p.put(name, String.valueOf(data.length));
            } else if (name != null) p.put(name, new String(data, charset(heads)));
            i = next;
        }
    }

    static int find(byte[] b, byte[] x, int from) {
        outer:
        for (int i = from; i <= b.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String param(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    static Charset charset(String header) {
        try {
            return Charset.forName(param(header, "charset"));
        } catch (RuntimeException e) {
            return UTF_8;
        }
    }
}

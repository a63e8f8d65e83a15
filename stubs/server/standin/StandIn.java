package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's back end, for runs and tests on this machine: one server on loopback,
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, answering the paths that the app calls (.asp
 * pages with key=value lines or XML, the JSON account API under /api201902) from its own state in
 * memory, seeded from the files in stubs/server/data. The JVM maps the app's host names to this
 * machine (stubs/server/hosts, -Djdk.net.hosts.file) and trusts its certificate (made by
 * stubs/server/keystore.sh). Each area of paths is one small class that registers its handlers
 * in {@link #AREAS}; licence paths always refuse.
 */
public final class StandIn {

    /** Set JVM-wide once the servers run: Robolectric loads this class in more than one loader. */
    static final String STARTED = "standin.started";

    /** Accounts, tokens, swings...; before AREAS, whose classes keep a reference to it. */
    static final State STATE = new State();

    /** One handler per area; a later area adds its class here. */
    static final Area[] AREAS = {
        new AccountPaths(),
        new LicencePaths(),
        new YouTubePaths(),
        new StorePaths(),
        new UploadPaths(),
        new CoachPaths(),
        new FeedPaths(),
        new LibraryPaths(),
        new LockerPaths(),
    };

    public interface Area { void register(StandIn routes); }

    public interface Handler { Reply handle(Req req) throws IOException; }

    private final Map<String, Handler> table = new HashMap<>();

    /** Requests served per path, for tests that check that a job asked the server. */
    private static final Map<String, Integer> HITS = new java.util.concurrent.ConcurrentHashMap<>();

    public static int hits(String path) { return HITS.getOrDefault(key(null, path), 0); }

    /** Adds a path, for every host. */
    public void on(String path, Handler h) { table.put(key(null, path), h); }

    /** Adds a path for one host only, where two hosts give one path different meanings. */
    public void on(String host, String path, Handler h) { table.put(key(host, path), h); }

    /** Adds every path under a folder ("/SwingStore/"), for one host or (host null) for every host. */
    public void onFolder(String host, String folder, Handler h) { table.put(key(host, folder) + "/*", h); }

    private static String key(String host, String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return host == null ? p : host.toLowerCase(Locale.ROOT) + p;
    }

    Handler find(String host, String path) {
        Handler h = lookup(host, path, "");
        for (int i = path.lastIndexOf('/'); h == null && i >= 0; i = path.lastIndexOf('/', i - 1)) {
            h = lookup(host, path.substring(0, i + 1), "/*");   // the nearest folder added by onFolder
        }
        return h;
    }

    private Handler lookup(String host, String path, String suffix) {
        Handler h = host == null ? null : table.get(key(host, path) + suffix);
        return h != null ? h : table.get(key(null, path) + suffix);
    }

    /** Starts both servers once per JVM; later calls (from any class loader) do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                new StandIn().listen();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server on http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    private void listen() throws Exception {
        on("/", req -> Reply.text(200, "OK"));   // the connectivity probe (setting "probe_host")
        for (Area a : AREAS) a.register(this);
        STATE.load(System.getProperty("standin.data", "stubs/server/data"));

        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("standin.keystore", "target/standin/server.p12");
        char[] pass = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            HITS.merge(key(null, req.path), 1, Integer::sum);
            Handler h = find(req.host, req.path);
            reply = h == null ? Reply.text(404, "Not found: " + req.path) : h.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }
}

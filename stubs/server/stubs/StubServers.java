package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts every stand-in server of the PTT app on loopback: the HTTP gateway ({@link GatewayHandler}, port
 * 41022, the client's GW_HTTP_PORT, which also serves the server logos at /logo/&lt;file&gt;), the lookup server and the licence server ({@link LicenceHandler}) on
 * port 48080 (host names lookup.server.example and licensing.example, both 127.0.0.1 in stubs/hosts), the
 * UDP discovery ({@link DiscoveryServer}, probes on 41023, replies to the client's port 41022) and the
 * RTSP/RTCP relay ({@link RtspRelay}) on each port of the channel URLs in the data file.
 * <p>
 * In-process use (tests):
 * <pre>
 *   StubServers s = StubServers.start();            // data stubs/data/ptt.properties, default ports
 *   StubServers s = StubServers.start(props);       // keys below; unset keys keep their defaults
 *   s.gatewayPort(); s.lookupPort(); s.udpPort(); s.rtspPorts(); s.data; s.relay
 *   s.stop();                                       // frees every port
 *   StubServers.shared();                           // one running set per JVM, default ports, never stopped
 * </pre>
 * Keys (also -D system properties or key=value arguments of main): stubs.data (data file),
 * stubs.bind (127.0.0.1), stubs.gatewayPort (41022), stubs.lookupPort (48080), stubs.licencePort (same as
 * lookup), stubs.udpPort (41023), stubs.udpReplyPort (41022), stubs.rtspPort (overrides the port of every
 * rtsp:// channel URL; 0 also moves the rtsps:// ones to a free port of their own). Port 0 picks a free port (the app itself calls 41022 and 48080, so only the RTSP port is
 * free to move when the app's own code runs against these servers). Nothing listens or sends outside the
 * bind address. The data file's path is taken relative to the working directory (the repository root).
 * <p>
 * As a process, from the repository root (plain JDK, no build of the app needed):
 * {@code javac -d target/stub-servers stubs/server/stubs/*.java && java -cp target/stub-servers stubs.StubServers}
 * (or {@code java -cp target/test-classes stubs.StubServers} after {@code mvn test-compile}); key=value
 * arguments set the keys above. It prints where each server listens and runs until killed.
 */
public class StubServers {

    public final StubData data;
    public RtspRelay relay;
    private final List<HttpServer> http = new ArrayList<>();
    private DiscoveryServer udp;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-http");
        t.setDaemon(true);
        return t;
    });
    private int gatewayPort, lookupPort, licencePort;
    private List<Integer> rtspPorts;

    private static StubServers shared;

    /**
     * One set of servers for the whole JVM on the default ports, started on first use and left running
     * (daemon threads), so that test classes need not start and stop them in turn.
     */
    public static synchronized StubServers shared() throws IOException {
        if (shared == null) {
            try {
                shared = start();
            } catch (java.net.BindException e) {
                // Already running in this JVM under another class loader (e.g. a second Robolectric
                // sandbox): hand out the data and default ports of those servers, without relay access.
                shared = new StubServers(new Properties(), true);
            }
        }
        return shared;
    }

    public static StubServers start() throws IOException {
        return start(new Properties());
    }

    public static StubServers start(Properties cfg) throws IOException {
        return new StubServers(cfg);
    }

    private static String opt(Properties cfg, String key, String def) {
        return cfg.getProperty(key, System.getProperty(key, def));
    }

    private StubServers(Properties cfg, boolean attachOnly) throws IOException {
        data = StubData.load(opt(cfg, "stubs.data", StubData.DEFAULT_FILE));
        gatewayPort = Integer.parseInt(opt(cfg, "stubs.gatewayPort", "41022"));
        lookupPort = licencePort = Integer.parseInt(opt(cfg, "stubs.lookupPort", "48080"));
        rtspPorts = new ArrayList<>();
        for (StubData.Channel c : data.channels.values()) if (!rtspPorts.contains(c.port())) rtspPorts.add(c.port());
    }

    private StubServers(Properties cfg) throws IOException {
        data = StubData.load(opt(cfg, "stubs.data", StubData.DEFAULT_FILE));
        InetAddress bind = InetAddress.getByName(opt(cfg, "stubs.bind", "127.0.0.1"));
        String rtspPort = opt(cfg, "stubs.rtspPort", "");
        if (!rtspPort.isEmpty()) {
            data.setRtspPort("rtsp", Integer.parseInt(rtspPort));
            // with a free port asked for, the TLS channels take a free port of their own
            if (Integer.parseInt(rtspPort) == 0) data.setRtspPort("rtsps", 0);
        }
        try {
            HttpServer gw = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(opt(cfg, "stubs.gatewayPort", "41022"))), 16);
            gatewayPort = gw.getAddress().getPort();
            GatewayHandler gateway = new GatewayHandler(data, false, "http://" + data.get("host", "127.0.0.1") + ":" + gatewayPort);
            gw.createContext("/api/", gateway);
            // the server logos (Provision/Logo/Default): the image files the data names, by their file name
            gw.createContext("/logo/", ex -> {
                byte[] b = new byte[0];
                for (StubData.Service s : data.services.values()) {
                    File f = new File(data.of(s, "logo"));
                    if (f.getName().equals(new File(ex.getRequestURI().getPath()).getName()) && f.isFile()) b = Files.readAllBytes(f.toPath());
                }
                // not image/png: on the JVM that type makes URL.getContent() hand the app an image
                // producer instead of the stream it gets on Android
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(b.length > 0 ? 200 : 404, b.length > 0 ? b.length : -1);
                ex.getResponseBody().write(b);
                ex.close();
            });
            http.add(gw);

            HttpServer lk = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(opt(cfg, "stubs.lookupPort", "48080"))), 16);
            lookupPort = lk.getAddress().getPort();
            lk.createContext("/api/", new GatewayHandler(data, true, gateway.gatewayBase));
            http.add(lk);
            String lic = opt(cfg, "stubs.licencePort", "");
            HttpServer li = lk;
            if (!lic.isEmpty() && Integer.parseInt(lic) != lookupPort) {
                li = HttpServer.create(new InetSocketAddress(bind, Integer.parseInt(lic)), 16);
                http.add(li);
            }
            li.createContext("/terminal/", new LicenceHandler());
            licencePort = li.getAddress().getPort();

            udp = new DiscoveryServer(bind, Integer.parseInt(opt(cfg, "stubs.udpPort", "41023")),
                    Integer.parseInt(opt(cfg, "stubs.udpReplyPort", "41022")), gateway);
            relay = new RtspRelay(data, bind);
            rtspPorts = relay.start();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        for (HttpServer h : http) {
            h.setExecutor(pool);
            h.start();
        }
        udp.start();
    }

    public int gatewayPort() {
        return gatewayPort;
    }

    public int lookupPort() {
        return lookupPort;
    }

    public int licencePort() {
        return licencePort;
    }

    public int udpPort() {
        return udp == null ? Integer.parseInt(System.getProperty("stubs.udpPort", "41023")) : udp.port();
    }

    public List<Integer> rtspPorts() {
        return rtspPorts;
    }

    private void stopHttp() {
        for (HttpServer h : http) h.stop(0);
        http.clear();
    }

    public void stop() {
        stopHttp();
        if (udp != null) udp.close();
        if (relay != null) relay.stop();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Properties cfg = new Properties();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) cfg.setProperty(a.substring(0, eq), a.substring(eq + 1));
        }
        StubServers s = start(cfg);
        String host = opt(cfg, "stubs.bind", "127.0.0.1");
        System.out.println("gateway   http://" + host + ":" + s.gatewayPort() + "/api/api.svc");
        System.out.println("lookup    http://" + host + ":" + s.lookupPort() + "/api/api.svc (lookup.server.example)");
        System.out.println("licence   http://" + host + ":" + s.licencePort() + "/terminal/api.svc (licensing.example, refuses)");
        System.out.println("discovery udp " + host + ":" + s.udpPort() + " (replies to port " + opt(cfg, "stubs.udpReplyPort", "41022") + ")");
        for (StubData.Channel c : s.data.channels.values()) {
            System.out.println("channel   " + c.id + " " + c.url);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}

package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the PTT media/control server behind each channel URL (rtsp://host:port/path of the data
 * file; one room per path, plus /group/&lt;group id&gt; rooms for OTP group calls).
 * <p>
 * An rtsps:// channel URL is served the same way over TLS on its own port, with the key pair and
 * self-signed certificate of the data file's keystore (tlsKeystore), which the gateway sends as Auth/CRT.
 * <p>
 * RTSP over TCP: OPTIONS (with a Date header), DESCRIBE (Speex 8 kHz SDP), SETUP (RTP/AVP/TCP interleaved),
 * PLAY, PAUSE, TEARDOWN. A channel with a password answers 401 with a Digest challenge until a request
 * carries valid Digest or Basic credentials for that password; a channel with authType 1 (and a group room)
 * needs an OTP issued by the gateway in the URL query (OTP=..&amp;OTP2=..), taken once.
 * <p>
 * Then the PTT control in RTCP APP packets (see {@link AppPacket}): join 0x61/0x67 and leave 0x62/0x68 are
 * told to every member as joined 0x63 / leaved 0x64 with the member count and a join session id; a second
 * token join of the same user gets duplicate login 0x66 on the older connection. Lock 0x11 is granted to
 * the first asker (locked 0x12 to all, with the locker's SDP) and refused with 0x13 to others until unlock
 * 0x16 (unlocked 0x17 to all), the locker leaves, or the channel's TOT (plus a grace) runs out. Voice and
 * video (0x25/0x26/0x27) of the locker go to every other member; chat 0x21 to all others, 0x22 to its
 * receiver; keep-alive 0x01 to each member every 3/4 of the provisioned interval (acks 0x02 are taken);
 * lock info request 0x41 is answered with 0x42. Custom commands: START (-64) and player-list requests
 * (-60) are answered with the player lists -32 / -31 built from who is joined; CALL_FUNCTION (-62) goes to
 * its target. Group calls between two members: create 0x81, invite 0x83, invited reply 0x86, ack 0x87,
 * bye 0x88, cancel 0x8a, cancel reply 0x8d, group lock 0x91 / unlock 0x94 / lock info 0x96 and group media
 * 0x23/0x24 are answered or relayed between the two.
 */
public class RtspRelay {

    public static final String REALM = "SkyTransceiver";

    final StubData data;
    final InetAddress bind;
    final List<ServerSocket> servers = new ArrayList<>();
    final Map<String, Room> rooms = new HashMap<>();
    final Map<Integer, GroupCall> calls = new HashMap<>();
    final List<Conn> conns = new ArrayList<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-rtsp-timer");
        t.setDaemon(true);
        return t;
    });
    int nextJoinSession = 1000;
    int nextGroupSession = 1;
    int nextSession = 1;

    public RtspRelay(StubData data, InetAddress bind) {
        this.data = data;
        this.bind = bind;
    }

    /** Listens on each port of the data file's channel URLs, with TLS for rtsps ones; returns the ports. */
    public List<Integer> start() throws IOException {
        List<String> endpoints = new ArrayList<>();
        for (StubData.Channel c : data.channels.values()) {
            String e = URI.create(c.url).getScheme() + ":" + c.port();
            if (!endpoints.contains(e)) endpoints.add(e);
        }
        List<Integer> ports = new ArrayList<>();
        for (String e : endpoints) {
            String scheme = e.substring(0, e.indexOf(':'));
            int port = Integer.parseInt(e.substring(e.indexOf(':') + 1));
            ServerSocket ss = scheme.equals("rtsps") ? data.tls().getServerSocketFactory().createServerSocket() : new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(bind, port));
            servers.add(ss);
            ports.add(ss.getLocalPort());
            if (port == 0) {
                // a free port was asked for (stubs.rtspPort=0): the channel URLs name the one taken
                data.setRtspPort(scheme, ss.getLocalPort());
            }
            Thread t = new Thread(() -> accept(ss), "stub-rtsp-accept-" + port);
            t.setDaemon(true);
            t.start();
        }
        long keepAliveMs = Long.parseLong(data.get("keepAliveSendMs",
                String.valueOf(Math.max(500, Integer.parseInt(data.get("keepAlive", "60")) * 750L))));
        timer.scheduleAtFixedRate(this::keepAlive, keepAliveMs, keepAliveMs, TimeUnit.MILLISECONDS);
        return ports;
    }

    public void stop() {
        timer.shutdownNow();
        for (ServerSocket ss : servers) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(conns);
        }
        for (Conn c : all) c.close();
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                Conn c = new Conn(s);
                synchronized (this) {
                    conns.add(c);
                }
                Thread t = new Thread(c, "stub-rtsp-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (ss.isClosed()) return;
            }
        }
    }

    /** Names of the joined members of a room path, for tests. */
    public synchronized List<String> members(String path) {
        List<String> out = new ArrayList<>();
        Room r = rooms.get(path);
        if (r != null) for (Conn c : r.members) out.add(c.userId);
        return out;
    }

    /** The location a joined member sent last (keep-alive ack, START or UPDATE), or null. */
    public synchronized String location(String path, String userId) {
        Room r = rooms.get(path);
        if (r != null) for (Conn c : r.members) if (c.userId.equals(userId)) return c.location;
        return null;
    }

    /** Current locker's user id of a room path, or null. */
    public synchronized String locker(String path) {
        Room r = rooms.get(path);
        return r == null || r.locker == null ? null : r.locker.userId;
    }

    // ---------------------------------------------------------------------------------------------

    static final class Room {
        final String path;
        final StubData.Channel channel;
        final List<Conn> members = new ArrayList<>();
        Conn locker;
        String lockSdp = "", lockLocation = "", lockTime = "";
        int lockSerial;

        Room(String path, StubData.Channel channel) {
            this.path = path;
            this.channel = channel;
        }
    }

    static final class GroupCall {
        final int id;
        Conn caller, callee;
        String calleeId;
        boolean accepted;
        Conn locker;
        String lockSdp = "", lockLocation = "", lockTime = "";

        GroupCall(int id) {
            this.id = id;
        }

        Conn other(Conn c) {
            return c == caller ? callee : caller;
        }
    }

    /** The room of a path: a channel of the data file or /group/&lt;known group&gt;; else null. */
    synchronized Room room(String path) {
        Room r = rooms.get(path);
        if (r != null) return r;
        StubData.Channel c = data.channelByPath(path);
        boolean group = path.startsWith("/group/") && data.groups.containsKey(path.substring(7));
        if (c == null && !group) return null;
        r = new Room(path, c);
        rooms.put(path, r);
        return r;
    }

    synchronized Conn joined(String userId) {
        for (Room r : rooms.values()) {
            for (Conn c : r.members) if (c.userId.equals(userId)) return c;
        }
        return null;
    }

    GroupCall callOf(Conn c) {
        for (GroupCall g : calls.values()) if (g.caller == c || g.callee == c) return g;
        return null;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private void keepAlive() {
        List<Conn> targets = new ArrayList<>();
        synchronized (this) {
            for (Room r : rooms.values()) targets.addAll(r.members);
        }
        for (Conn c : targets) c.send(0x01, 0, new AppPacket.Body().str(c.userId).str(c.userName).bytes());
    }

    // ---------------------------------------------------------------------------------------------

    /** One client connection: its RTSP requests, then its APP messages. */
    final class Conn implements Runnable {
        final Socket socket;
        final String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
        OutputStream out;
        Room room;
        String session;
        Boolean otpOk;
        String userId = "", userName = "", token = "", location = "", appVersion = "";
        int joinSessionId;
        long lastAck;

        Conn(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int first = in.read();
                    if (first < 0) break;
                    if (first == '$') {
                        int ch = in.readUnsignedByte();
                        int len = in.readUnsignedShort();
                        byte[] frame = new byte[len];
                        in.readFully(frame);
                        if (ch % 2 == 1) {
                            AppPacket p = AppPacket.parse(frame);
                            if (p != null && room != null) onApp(this, p);
                        }
                    } else if (!request(first, in)) {
                        break;
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (RtspRelay.this) {
                conns.remove(this);
                leave(this, false);
            }
        }

        void send(int type, int mode, byte[] body) {
            write(AppPacket.frame(type, mode, body));
        }

        void write(byte[] b) {
            try {
                synchronized (this) {
                    out.write(b);
                    out.flush();
                }
            } catch (IOException | NullPointerException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        // ---- RTSP ---------------------------------------------------------------------------

        /** Reads and answers one RTSP request; false when the connection is to end. */
        boolean request(int first, DataInputStream in) throws IOException {
            StringBuilder head = new StringBuilder().append((char) first);
            while (!head.toString().endsWith("\r\n\r\n") && !head.toString().endsWith("\n\n")) {
                int b = in.read();
                if (b < 0) throw new EOFException();
                head.append((char) b);
                if (head.length() > 16384) return false;
            }
            String[] lines = head.toString().split("\r?\n");
            String[] start = lines[0].split(" ");
            if (start.length < 3) return false;
            String method = start[0], url = start[1];
            Map<String, String> h = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) h.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            int contentLength = Integer.parseInt(h.getOrDefault("content-length", "0"));
            if (contentLength > 0) in.readFully(new byte[contentLength]);
            String cseq = h.getOrDefault("cseq", "0");

            String path = path(url);
            if (room == null) {
                room = room(path.replaceAll("/trackID=\\d+$", ""));
                if (room == null) {
                    reply(method.equals("OPTIONS") ? "200 OK" : "404 Not Found", cseq, "", "");
                    return method.equals("OPTIONS");
                }
            }
            String password = room.channel == null ? "" : room.channel.password;
            if (!password.isEmpty() && !authorized(method, h.get("authorization"), password)) {
                reply("401 Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", "");
                return true;
            }
            switch (method) {
                case "OPTIONS": {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    reply("200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\nDate: " + f.format(new Date()) + "\r\n", "");
                    return true;
                }
                case "DESCRIBE": {
                    boolean needsOtp = room.channel == null || "1".equals(room.channel.authType);
                    if (otpOk == null) {
                        otpOk = !needsOtp || data.useOtp(query(url, "OTP"), query(url, "OTP2"), room.path);
                    }
                    if (!otpOk) {
                        reply("401 Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", "");
                        return true;
                    }
                    String name = room.channel == null ? room.path : room.channel.name;
                    String sdp = "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 " + socket.getLocalAddress().getHostAddress()
                            + "\r\ns=" + name + "\r\nt=0 0\r\na=range:npt=0-\r\n"
                            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\na=fmtp:97 mode=3\r\na=ptime:60\r\na=control:trackID=1\r\n";
                    reply("200 OK", cseq, "Content-Type: application/sdp\r\nContent-Base: " + url + "/\r\n", sdp);
                    return true;
                }
                case "SETUP": {
                    synchronized (RtspRelay.this) {
                        if (session == null) session = String.valueOf(100000 + nextSession++);
                    }
                    String transport = h.getOrDefault("transport", "RTP/AVP/TCP;interleaved=0-1");
                    reply("200 OK", cseq, "Transport: " + transport + "\r\nSession: " + session + ";timeout="
                            + data.get("keepAlive", "60") + "\r\n", "");
                    return true;
                }
                case "PLAY":
                    reply("200 OK", cseq, "Session: " + session + "\r\nRTP-Info: url=" + url + "/trackID=1;seq=0;rtptime=0\r\n", "");
                    return true;
                case "PAUSE":
                    reply("200 OK", cseq, "Session: " + session + "\r\n", "");
                    return true;
                case "TEARDOWN":
                    reply("200 OK", cseq, "Session: " + session + "\r\n", "");
                    return false;
                default:
                    reply("501 Not Implemented", cseq, "", "");
                    return true;
            }
        }

        void reply(String status, String cseq, String headers, String body) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            String r = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: " + REALM + " stub\r\n" + headers
                    + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n" + body;
            write(r.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String path(String url) {
        int scheme = url.indexOf("://");
        String rest = scheme < 0 ? url : url.substring(scheme + 3);
        int slash = rest.indexOf('/');
        String p = slash < 0 ? "/" : rest.substring(slash);
        int q = p.indexOf('?');
        return q < 0 ? p : p.substring(0, q);
    }

    static String query(String url, String key) {
        int q = url.indexOf('?');
        if (q < 0) return null;
        for (String kv : url.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) {
                String v = kv.substring(eq + 1);
                int slash = v.indexOf('/');
                return slash < 0 ? v : v.substring(0, slash);
            }
        }
        return null;
    }

    /** Digest (MD5 of user:realm:password, nonce, method:uri) or Basic credentials for this password. */
    static boolean authorized(String method, String header, String password) {
        if (header == null) return false;
        if (header.startsWith("Basic ")) {
            String dec = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return dec.indexOf(':') >= 0 && dec.substring(dec.indexOf(':') + 1).equals(password);
        }
        if (!header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        for (String part : header.substring(7).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
        }
        String ha1 = StubData.md5(p.get("username") + ":" + p.get("realm") + ":" + password);
        String ha2 = StubData.md5(method + ":" + p.get("uri"));
        return REALM.equals(p.get("realm")) && StubData.md5(ha1 + ":" + p.get("nonce") + ":" + ha2).equals(p.get("response"));
    }

    // ---- PTT control ----------------------------------------------------------------------------

    synchronized void onApp(Conn c, AppPacket p) {
        Room r = c.room;
        switch (p.type) {
            case 0x61:
            case 0x67: { // join / token join
                String id = p.str(), name = p.str(), token = p.type == 0x67 ? p.str() : "";
                if (r.members.contains(c)) leave(c, false);
                for (Conn old : new ArrayList<>(r.members)) {
                    if (old.userId.equals(id) && p.type == 0x67) {
                        old.send(0x66, 0, new AppPacket.Body().str(old.userId).str(old.userName).bytes());
                        leave(old, true);
                    }
                }
                c.userId = id;
                c.userName = name;
                c.token = token;
                c.joinSessionId = nextJoinSession++;
                r.members.add(c);
                byte[] body = new AppPacket.Body().str(id).str(name).i32(r.members.size()).i32(c.joinSessionId).bytes();
                for (Conn m : r.members) m.send(0x63, 0, body);
                for (Conn m : r.members) sendPlayers(m);
                break;
            }
            case 0x62:
            case 0x68: // leave / token leave
                leave(c, true);
                break;
            case 0x11: { // lock
                String id = p.str(), name = p.str(), sdp = p.str(), location = p.str(), lockPassword = p.str();
                String need = r.channel == null ? "" : r.channel.lockPassword;
                if (!r.members.contains(c) || (r.locker != null && r.locker != c)
                        || (!need.isEmpty() && !need.equals(lockPassword))) {
                    c.send(0x13, 0, new AppPacket.Body().str(r.locker != null ? r.locker.userId : "").bytes());
                    return;
                }
                r.locker = c;
                r.lockSdp = sdp;
                r.lockLocation = location;
                r.lockTime = now();
                final int serial = ++r.lockSerial;
                byte[] body = new AppPacket.Body().str(id).str(name).str(sdp).str(location).str(r.lockTime).bytes();
                for (Conn m : r.members) m.send(0x12, 0, body);
                int tot = r.channel == null ? -1 : r.channel.tot;
                if (tot > 0) {
                    timer.schedule(() -> {
                        synchronized (RtspRelay.this) {
                            if (r.locker != null && r.lockSerial == serial) unlock(r);
                        }
                    }, tot * 1000L + 2000L, TimeUnit.MILLISECONDS);
                }
                break;
            }
            case 0x16: // unlock
                if (r.locker == c) unlock(r);
                break;
            case 0x41: // lock info request
                if (r.locker != null) {
                    c.send(0x42, 0, new AppPacket.Body().str(r.locker.userId).str(r.locker.userName).str(r.lockSdp).bytes());
                }
                break;
            case 0x25:
            case 0x26:
            case 0x27: // media of the locker
                if (r.locker == c) for (Conn m : r.members) if (m != c) m.send(p.type, p.mode, p.body);
                break;
            case 0x21: // text to all
                for (Conn m : r.members) if (m != c) m.send(0x21, p.mode, p.body);
                break;
            case 0x22: { // text to one: sent as receiver, sender; read as sender, receiver
                String rid = p.str(), rname = p.str(), sid = p.str(), sname = p.str();
                int type = p.i32();
                String msg = p.str();
                Conn to = joined(rid);
                if (to != null) to.send(0x22, p.mode, new AppPacket.Body().str(sid).str(sname).str(rid).str(rname).i32(type).str(msg).bytes());
                break;
            }
            case 0x02: // keep-alive ack
                p.str();
                p.str();
                c.location = p.str();
                c.lastAck = System.currentTimeMillis();
                break;
            case 0x71:
            case 0x75: // camera change, peer latency
                for (Conn m : r.members) if (m != c) m.send(p.type, p.mode, p.body);
                break;
            default:
                if (p.type >= 0xA0 && p.type <= 0xEF) custom(c, p);
                else group(c, p);
        }
    }

    /** Leaves the room (told to the others, and to c when it asked); ends its lock and group call. */
    void leave(Conn c, boolean tellSelf) {
        Room r = c.room;
        if (r == null || !r.members.contains(c)) return;
        if (r.locker == c) unlock(r);
        GroupCall g = callOf(c);
        if (g != null) endCall(g, c);
        r.members.remove(c);
        byte[] body = new AppPacket.Body().str(c.userId).str(c.userName).i32(r.members.size()).i32(c.joinSessionId).bytes();
        for (Conn m : r.members) m.send(0x64, 0, body);
        if (tellSelf) c.send(0x64, 0, body);
        for (Conn m : r.members) sendPlayers(m);
    }

    void unlock(Room r) {
        Conn was = r.locker;
        r.locker = null;
        r.lockSerial++;
        byte[] body = new AppPacket.Body().str(was.userId).str(was.userName).bytes();
        for (Conn m : r.members) m.send(0x17, 0, body);
    }

    /** Player list -32 to one member: receiver id, record count, total count, field count 2, records id/name. */
    void sendPlayers(Conn to) {
        Room r = to.room;
        AppPacket.Body b = new AppPacket.Body().str(to.userId).i32(r.members.size() - 1).i32(r.members.size()).i32(2);
        for (Conn m : r.members) if (m != to) b.str(m.userId).str(m.userName);
        to.send(0xE0, 0, b.bytes());
    }

    void custom(Conn c, AppPacket p) {
        Room r = c.room;
        switch ((byte) p.type) {
            case -64: // START: id, name, app version, location
                p.str();
                p.str();
                c.appVersion = p.str();
                c.location = p.str();
                if (r.members.contains(c)) sendPlayers(c);
                break;
            case -63: // UPDATE: id, name, location
                p.str();
                p.str();
                c.location = p.str();
                break;
            case -60: { // player list 2: channel id, total, records, offset 0, records id/name/status
                String channelId = r.channel == null ? r.path : r.channel.id;
                AppPacket.Body b = new AppPacket.Body().str(channelId).i32(r.members.size()).i32(r.members.size()).i32(0);
                for (Conn m : r.members) b.str(m.userId).str(m.userName).i32(callOf(m) == null ? 1 : 2);
                c.send(0xE1, 0, b.bytes());
                break;
            }
            case -62: { // CALL_FUNCTION: id, name, target ptt id, text
                p.str();
                p.str();
                Conn to = joined(p.str());
                if (to != null) to.send(p.type, p.mode, p.body);
                break;
            }
            default:
                break;
        }
    }

    void group(Conn c, AppPacket p) {
        switch ((byte) p.type) {
            case -127: { // create {creator id, name} -> 0x82 {id, name, gsid, code, data}
                String id = p.str(), name = p.str();
                int gsid = 0, code = callOf(c) == null ? 200 : 486;
                if (code == 200) {
                    GroupCall g = new GroupCall(nextGroupSession++);
                    g.caller = c;
                    calls.put(g.id, g);
                    gsid = g.id;
                }
                c.send(0x82, 0, new AppPacket.Body().str(id).str(name).i32(gsid).i32(code).str(code == 200 ? "OK" : "Busy Here").bytes());
                break;
            }
            case -125: { // invite {callee, caller, caller name, gsid} -> 0x85 to callee, or 0x84 failure to caller
                String calleeId = p.str(), callerId = p.str(), callerName = p.str();
                int gsid = p.i32();
                GroupCall g = calls.get(gsid);
                Conn callee = joined(calleeId);
                int code = g == null || g.caller != c ? 481 : callee == null ? 404 : callOf(callee) != null ? 486 : 200;
                if (code != 200) {
                    if (g != null && g.caller == c) calls.remove(g.id);
                    c.send(0x84, 0, new AppPacket.Body().str(callerId).str(calleeId).i32(gsid).i32(code)
                            .str(code == 404 ? "Not Found" : code == 486 ? "Busy Here" : "Call Does Not Exist").bytes());
                    return;
                }
                g.callee = callee;
                g.calleeId = calleeId;
                callee.send(0x85, 0, new AppPacket.Body().str(calleeId).str(callerId).str(callerName).i32(gsid).bytes());
                break;
            }
            case -122: { // invited reply {caller, callee, callee name, gsid, code, data} -> 0x84 to caller
                String callerId = p.str(), calleeId = p.str(), calleeName = p.str();
                GroupCall g = calls.get(p.i32());
                int code = p.i32();
                String rd = p.str();
                if (g == null || g.callee != c) return;
                g.caller.send(0x84, 0, new AppPacket.Body().str(callerId).str(calleeId).i32(g.id).i32(code).str(rd).bytes());
                if (code == 200) {
                    g.accepted = true;
                    g.caller.send(0x8E, 0, new AppPacket.Body().str(g.caller.userId).i32(g.id).i32(2).str(calleeId).str(calleeName).bytes());
                    c.send(0x8E, 0, new AppPacket.Body().str(c.userId).i32(g.id).i32(2).str(g.caller.userId).str(g.caller.userName).bytes());
                } else {
                    calls.remove(g.id);
                }
                break;
            }
            case -121: { // ack {receiver, ...} relayed to its receiver
                Conn to = joined(p.str());
                if (to != null) to.send(0x87, p.mode, p.body);
                break;
            }
            case -120: { // bye {sender, name, gsid} -> 0x89 to sender, notify 3 to the other
                String sid = p.str(), sname = p.str();
                GroupCall g = calls.get(p.i32());
                if (g == null || (g.caller != c && g.callee != c)) return;
                c.send(0x89, 0, new AppPacket.Body().str(sid).str(sname).i32(g.id).bytes());
                endCall(g, c);
                break;
            }
            case -118: { // cancel {caller, caller name, gsid} -> 0x8c to callee, 0x8b to caller
                String callerId = p.str(), callerName = p.str();
                GroupCall g = calls.get(p.i32());
                if (g == null || g.caller != c) return;
                calls.remove(g.id);
                if (g.callee != null) {
                    g.callee.send(0x8C, 0, new AppPacket.Body().str(g.calleeId).str(callerId).str(callerName).i32(g.id).bytes());
                }
                c.send(0x8B, 0, new AppPacket.Body().str(callerId).str(g.calleeId).i32(g.id).i32(200).str("OK").bytes());
                break;
            }
            case -115: { // cancel reply {caller, callee, callee name, gsid, code, data} -> caller
                String callerId = p.str(), calleeId = p.str(), calleeName = p.str();
                int gsid = p.i32(), code = p.i32();
                String rd = p.str();
                Conn to = joined(callerId);
                if (to != null) to.send(0x8D, 0, new AppPacket.Body().str(calleeId).str(calleeName).i32(gsid).i32(code).str(rd).bytes());
                break;
            }
            case -111: { // group lock {sender, name, sdp, location, password, gsid, tot}
                String sid = p.str(), sname = p.str(), sdp = p.str(), location = p.str();
                p.str();
                GroupCall g = calls.get(p.i32());
                if (g == null || !g.accepted || (g.caller != c && g.callee != c)) return;
                if (g.locker != null && g.locker != c) {
                    c.send(0x93, 0, new AppPacket.Body().str(c.userId).str(g.locker.userId).str(g.locker.userName).i32(g.id).bytes());
                    return;
                }
                g.locker = c;
                g.lockSdp = sdp;
                g.lockLocation = location;
                g.lockTime = now();
                for (Conn m : new Conn[] {g.caller, g.callee}) {
                    m.send(0x92, 0, new AppPacket.Body().str(m.userId).str(sid).str(sname).str(sdp).str(location)
                            .str(g.lockTime).i32(g.id).bytes());
                }
                break;
            }
            case -108: { // group unlock {sender, name, gsid}
                p.str();
                p.str();
                GroupCall g = calls.get(p.i32());
                if (g == null || g.locker != c) return;
                groupUnlock(g);
                break;
            }
            case -106: { // group lock info {sender, name, gsid} -> 0x97
                p.str();
                p.str();
                GroupCall g = calls.get(p.i32());
                if (g == null || g.locker == null) return;
                c.send(0x97, 0, new AppPacket.Body().str(c.userId).str(g.locker.userId).str(g.locker.userName).str(g.lockSdp)
                        .str(g.lockLocation).str(g.lockTime).i32(0).i32(g.id).bytes());
                break;
            }
            case 0x23:
            case 0x24:
            case 0x28:
            case 0x29: { // group media of the group locker, to the other party
                GroupCall g = callOf(c);
                if (g != null && g.locker == c && g.other(c) != null) g.other(c).send(p.type, p.mode, p.body);
                break;
            }
            default:
                break;
        }
    }

    void groupUnlock(GroupCall g) {
        Conn was = g.locker;
        g.locker = null;
        for (Conn m : new Conn[] {g.caller, g.callee}) {
            if (m != null) m.send(0x95, 0, new AppPacket.Body().str(m.userId).str(was.userId).str(was.userName).i32(g.id).bytes());
        }
    }

    /** Ends a group call that `by` left: the other party gets NOTIFY code 3. */
    void endCall(GroupCall g, Conn by) {
        if (g.locker != null) groupUnlock(g);
        calls.remove(g.id);
        Conn other = g.other(by);
        if (other != null) {
            other.send(0x8E, 0, new AppPacket.Body().str(other.userId).i32(g.id).i32(3).str(by.userId).str(by.userName).bytes());
        }
    }
}

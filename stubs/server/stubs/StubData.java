package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the PTT operator's back-end database: users, directory groups, services (servers) and
 * channels, read from the data file (default stubs/data/ptt.properties), plus the state the stand-in
 * servers share: group membership changes, issued OTPs and login tokens.
 */
public class StubData {

    public static final String DEFAULT_FILE = "stubs/data/ptt.properties";

    public static class User {
        public String id, password, name, organization, type;
    }

    public static class Group {
        public String id, name;
        public final List<String> members = new ArrayList<>();
    }

    public static class Service {
        public String id, name, description, authType, authLevel;
        public boolean token;
        public final List<String> channels = new ArrayList<>();
    }

    public static class Channel {
        public String id, no, name, url, password, authType, lockPassword;
        public int tot;
        public boolean isPrivate, recordable;

        /** Path of the channel URL, the key of its relay room. */
        public String path() {
            return URI.create(url).getPath();
        }

        public int port() {
            int p = URI.create(url).getPort();
            return p == -1 ? 554 : p;
        }
    }

    /** One issued OTP: for whom and for which channel path. */
    public static class Otp {
        public String userId, channelPath, otp2;
    }

    final Properties props = new Properties();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, Service> services = new LinkedHashMap<>();
    public final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    int groupChangeNo = 1;
    private final SecureRandom random = new SecureRandom();

    public static StubData load(String file) throws IOException {
        StubData d = new StubData();
        try (InputStream in = new FileInputStream(file)) {
            d.props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        d.build();
        return d;
    }

    public String get(String key, String def) {
        String v = props.getProperty(key);
        return v == null ? def : v.trim();
    }

    /** A provision value of a service: service.&lt;id&gt;.&lt;key&gt;, else the key for every service, else "". */
    public String of(Service s, String key) {
        return get("service." + s.id + "." + key, get(key, ""));
    }

    /** The texts of a key in other languages (key.&lt;lang&gt;), by language. */
    public Map<String, String> locals(String key) {
        Map<String, String> out = new TreeMap<>();
        for (String k : props.stringPropertyNames()) {
            if (k.startsWith(key + ".") && k.indexOf('.', key.length() + 1) < 0) out.put(k.substring(key.length() + 1), get(k, ""));
        }
        return out;
    }

    /** The relay's key pair and self-signed certificate: the keystore tlsKeystore (PKCS12). */
    KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(get("tlsKeystore", ""))) {
            ks.load(in, get("tlsPassword", "").toCharArray());
        }
        return ks;
    }

    /** The TLS context of the relay's rtsps endpoints. */
    public SSLContext tls() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), get("tlsPassword", "").toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return c;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The relay's certificate as the channel config's Auth/CRT: its base64 body, without the PEM lines. */
    public String certificate() throws IOException {
        try {
            KeyStore ks = keyStore();
            return Base64.getEncoder().encodeToString(ks.getCertificate(ks.aliases().nextElement()).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        for (String s : get(key, "").split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private List<String> ids(String prefix) {
        List<String> out = new ArrayList<>();
        for (String k : props.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                String id = k.substring(prefix.length(), k.indexOf('.', prefix.length()));
                if (!out.contains(id)) out.add(id);
            }
        }
        Collections.sort(out);
        return out;
    }

    private void build() {
        for (String id : ids("user.")) {
            User u = new User();
            u.id = id;
            u.password = get("user." + id + ".password", "");
            u.name = get("user." + id + ".name", id);
            u.organization = get("user." + id + ".organization", "");
            u.type = get("user." + id + ".type", "1");
            users.put(id, u);
        }
        for (String id : ids("group.")) {
            Group g = new Group();
            g.id = id;
            g.name = get("group." + id + ".name", id);
            g.members.addAll(list("group." + id + ".members"));
            groups.put(id, g);
        }
        for (String id : ids("channel.")) {
            Channel c = new Channel();
            c.id = id;
            c.no = get("channel." + id + ".no", "");
            c.name = get("channel." + id + ".name", id);
            c.url = get("channel." + id + ".url", "");
            c.password = get("channel." + id + ".password", "");
            c.authType = get("channel." + id + ".authType", "");
            c.lockPassword = get("channel." + id + ".lockPassword", "");
            c.tot = Integer.parseInt(get("channel." + id + ".tot", "-1"));
            c.isPrivate = Boolean.parseBoolean(get("channel." + id + ".private", "false"));
            c.recordable = Boolean.parseBoolean(get("channel." + id + ".recordable", "false"));
            channels.put(id, c);
        }
        for (String id : ids("service.")) {
            Service s = new Service();
            s.id = id;
            s.name = get("service." + id + ".name", id);
            s.description = get("service." + id + ".description", "");
            s.authType = get("service." + id + ".authType", "");
            s.authLevel = get("service." + id + ".authLevel", "1");
            s.token = Boolean.parseBoolean(get("service." + id + ".token", "9".equals(s.authType) ? "true" : "false"));
            s.channels.addAll(list("service." + id + ".channels"));
            services.put(id, s);
        }
    }

    public List<Service> gatewayServices() {
        return pick(list("gateway.services"));
    }

    public List<Service> lookupServices() {
        return pick(list("lookup.services"));
    }

    private List<Service> pick(List<String> ids) {
        List<Service> out = new ArrayList<>();
        for (String id : ids) {
            if (services.containsKey(id)) out.add(services.get(id));
        }
        return out;
    }

    /** Sets the port of every channel URL of the scheme, rtsp or rtsps (tests that want other ports). */
    public void setRtspPort(String scheme, int port) {
        for (Channel c : channels.values()) {
            URI u = URI.create(c.url);
            if (u.getScheme().equals(scheme)) c.url = scheme + "://" + u.getHost() + ":" + port + u.getRawPath();
        }
    }

    public Channel channelByPath(String path) {
        for (Channel c : channels.values()) {
            if (c.path().equals(path)) return c;
        }
        return null;
    }

    /** The user whose stored password hashes (MD5 hex, any case) to hashedPassword, else null. */
    public synchronized User authenticate(String id, String hashedPassword) {
        User u = users.get(id);
        if (u == null || hashedPassword == null) return null;
        return md5(u.password).equalsIgnoreCase(hashedPassword.trim()) ? u : null;
    }

    public synchronized String issueToken(String userId) {
        String t = hex(16);
        tokens.put(t, userId);
        return t;
    }

    public synchronized String tokenUser(String token) {
        return tokens.get(token);
    }

    public synchronized String[] issueOtp(String userId, String channelPath) {
        Otp o = new Otp();
        o.userId = userId;
        o.channelPath = channelPath;
        o.otp2 = hex(4);
        String otp = hex(8);
        otps.put(otp, o);
        return new String[] {otp, o.otp2};
    }

    /** Takes a one-time password for a channel path: true once, when it was issued for that path. */
    public synchronized boolean useOtp(String otp, String otp2, String channelPath) {
        Otp o = otp == null ? null : otps.get(otp);
        if (o == null || !o.channelPath.equals(channelPath)) return false;
        if (otp2 != null && !otp2.equals(o.otp2)) return false;
        otps.remove(otp);
        return true;
    }

    public synchronized boolean addToGroup(String groupId, String userId) {
        Group g = groups.get(groupId);
        if (g == null || !users.containsKey(userId) || g.members.contains(userId)) return false;
        g.members.add(userId);
        groupChangeNo++;
        return true;
    }

    public synchronized boolean removeFromGroup(String groupId, String userId) {
        Group g = groups.get(groupId);
        if (g == null || !g.members.remove(userId)) return false;
        groupChangeNo++;
        return true;
    }

    /** Group ids of a user, comma separated. */
    public synchronized String groupsOf(String userId) {
        StringBuilder sb = new StringBuilder();
        for (Group g : groups.values()) {
            if (g.members.contains(userId)) sb.append(sb.length() > 0 ? "," : "").append(g.id);
        }
        return sb.toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Answers each HTTP exchange by reading the whole request body as UTF-8 and routing it in
 * dispatch, which looks at the /api/service/ path prefix, the HTTP method and the api field of the
 * Message form XML, then writes the chosen Reply as text/xml with its status. Any exception while
 * reading or routing, such as a body without a Message field, becomes a 400 reply with code
 * E00001. The answering methods take users, services, channels, groups, OTPs and tokens from the
 * one shared StubData, build XML text with the Xml helpers, and wrap it through ok or error. With
 * the lookup flag set, the instance answers only service discovery. An empty reply body is sent
 * with length -1, so no response body follows the headers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the PTT HTTP gateway (http://host:41022/api/api.svc and the service URLs it hands out)
 * and for the lookup server (http://lookup.server.example:48080/api/api.svc).
 * <p>
 * Gateway: requestServiceDiscovery (services of gateway.services, with their required version, localized
 * names and notices), GET of a service URL (IxnoNor channel config: its provision, with the homepage, logo,
 * location update, minimum app version and model lists the data gives; its channels, each with its notice,
 * description, function and localized texts; encrypted="true" and Auth/CRT, the relay's certificate, for
 * rtsps:// channels), POST requestChannels to a service URL (ID + MD5 password, else HTTP 401 with isError=y, code
 * E00004), requestOTP / requestOTPURL (an OTP the RTSP relay then takes once), searchUsers, requestBuddies,
 * requestGroups, addUserIntoGroup, deleteUserInGroup over the users and groups of the data file.
 * Lookup: requestServiceDiscovery with the services of lookup.services, filtered by the requested Name.
 * Requests are the client's form field Message=&lt;XML&gt;; replies are its message/header/response envelope.
 */
public class GatewayHandler implements HttpHandler {

    static final String SERVICE_CODE = "10000021";

    final StubData data;
    final boolean lookup;
    /** Base of the URLs handed out, e.g. http://127.0.0.1:41022 */
    final String gatewayBase;

    public GatewayHandler(StubData data, boolean lookup, String gatewayBase) {
        this.data = data;
        this.lookup = lookup;
        this.gatewayBase = gatewayBase;
    }

    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = dispatch(ex.getRequestMethod(), ex.getRequestURI(), readBody(ex.getRequestBody()));
        } catch (Exception e) {
            r = error(400, "E00001", "bad request: " + e.getMessage());
        }
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Reply dispatch(String method, URI uri, String body) throws Exception {
        String path = uri.getPath();
        String serviceId = path.startsWith("/api/service/") ? path.substring("/api/service/".length()) : null;
        if (lookup && serviceId != null) return error(404, "E00005", "not found");
        if (serviceId != null && "GET".equals(method)) return channelConfigGet(serviceId);
        if (!"POST".equals(method)) return error(405, "E00001", "method not allowed");

        Map<String, String> req = Xml.request(form(body).get("Message"));
        String api = req.get("api");
        if (serviceId != null) {
            if (!"requestChannels".equals(api)) return error(400, "E00001", "unknown api " + api);
            return requestChannels(serviceId, req);
        }
        if ("requestServiceDiscovery".equals(api)) return discovery(req);
        if (lookup) return error(400, "E00001", "unknown api " + api);
        switch (api) {
            case "requestOTP":
                return otp(req, req.get("channel"), null);
            case "requestOTPURL":
                return otp(req, req.get("pttChannel"), req.get("token"));
            case "searchUsers":
            case "requestBuddies":
            case "requestGroups":
            case "addUserIntoGroup":
            case "deleteUserInGroup":
                return directory(api, req);
            default:
                return error(400, "E00001", "unknown api " + api);
        }
    }

    // ---- service discovery -------------------------------------------------------------------

    Reply discovery(Map<String, String> req) {
        if (!SERVICE_CODE.equals(req.get("ServiceCode"))) return error(400, "E00002", "unknown service code");
        String name = req.getOrDefault("Name", "");
        List<StubData.Service> list = lookup ? data.lookupServices() : data.gatewayServices();
        return ok(servicesXml(list, name));
    }

    /** The Services element; with a name, only the services whose id or name contain it. */
    String servicesXml(List<StubData.Service> list, String name) {
        StringBuilder sb = new StringBuilder("<Services>");
        for (StubData.Service s : list) {
            String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
            if (!n.isEmpty() && !s.id.toLowerCase(Locale.ROOT).contains(n) && !s.name.toLowerCase(Locale.ROOT).contains(n)) continue;
            String key = "service." + s.id;
            sb.append("<Service authType=\"").append(Xml.esc(s.authType)).append("\" required=\"")
              .append(Xml.esc(data.get(key + ".required", "0"))).append("\">")
              .append(Xml.el("ID", s.id)).append(Xml.el("Name", s.name)).append(locals("NameLocal", "", key + ".name"))
              .append(Xml.el("AuthLevel", s.authLevel))
              .append(Xml.el("URL", gatewayBase + "/api/service/" + s.id)).append(Xml.el("Description", s.description))
              .append(locals("DescriptionLocal", "", key + ".description"));
            String notice = data.get(key + ".notification", ""), index = data.get(key + ".notificationIndex", "1");
            if (!notice.isEmpty()) {
                sb.append("<Notification").append(attr("index", index)).append(">").append(Xml.esc(notice)).append("</Notification>")
                  .append(locals("NotificationLocal", attr("index", index), key + ".notification"));
            }
            sb.append("</Service>");
        }
        return sb.append("</Services>").toString();
    }

    // ---- channel config ----------------------------------------------------------------------

    Reply channelConfigGet(String serviceId) throws IOException {
        StubData.Service s = data.services.get(serviceId);
        if (s == null) return new Reply(404, "");
        if ("9".equals(s.authType)) return error(401, "E00004", "login required");
        return new Reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + ixnoNor(s, null, ""));
    }

    Reply requestChannels(String serviceId, Map<String, String> req) throws IOException {
        StubData.Service s = data.services.get(serviceId);
        if (s == null) return error(404, "E00005", "unknown service");
        StubData.User u = data.authenticate(req.getOrDefault("ID", ""), req.get("hashedPassword"));
        if (u == null) return error(401, "E00004", "ID or password mismatch");
        String token = s.token ? data.issueToken(u.id) : "";
        return ok(ixnoNor(s, u, token));
    }

    String ixnoNor(StubData.Service s, StubData.User u, String token) throws IOException {
        boolean encrypted = false;
        for (String cid : s.channels) {
            StubData.Channel c = data.channels.get(cid);
            encrypted |= c != null && c.url.startsWith("rtsps:");
        }
        StringBuilder sb = new StringBuilder("<IxnoNor>");
        sb.append("<Auth>").append(Xml.el("OTPURL", gatewayBase + "/api/api.svc"));
        if (!token.isEmpty()) sb.append(Xml.el("Token", token));
        if (encrypted) sb.append(Xml.el("CRT", data.certificate()));
        sb.append("</Auth>");
        if (u != null) {
            sb.append("<Profile>").append(Xml.el("UserName", u.name)).append(Xml.el("Info", u.organization)).append("</Profile>");
        }
        sb.append("<Provision>")
          .append(Xml.el("KeepAlive", data.get("keepAlive", "60")))
          .append(Xml.el("VAD", data.get("vad", "0")))
          .append(Xml.el("ServerVersion", data.get("serverVersion", "1.4.0")))
          .append(Xml.el("GPS", data.get("gps", "off")))
          .append(Xml.el("GroupCall", data.get("groupCall", "off")))
          .append(Xml.el("UserSearchURL", gatewayBase + "/api/api.svc"))
          .append("<Audio><Codecs>").append(Xml.el("Codec", "speex")).append("</Codecs></Audio>")
          .append(opt("Homepage", data.of(s, "homepage")))
          .append(opt("WakeLockModels", data.of(s, "wakeLockModels")))
          .append(opt("BluetoothButtonSPPModels", data.of(s, "bluetoothButtonSPPModels")))
          .append(opt("BluetoothButtonBLEModels", data.of(s, "bluetoothButtonBLEModels")));
        if (!data.of(s, "logo").isEmpty()) {
            sb.append("<Logo>").append(Xml.el("Default", gatewayBase + "/logo/" + new java.io.File(data.of(s, "logo")).getName())).append("</Logo>");
        }
        if (!data.of(s, "locationUpdate").isEmpty()) {
            sb.append("<LocationUpdate").append(attr("interval", data.of(s, "locationUpdateInterval"))).append(">")
              .append(Xml.esc(data.of(s, "locationUpdate"))).append("</LocationUpdate>");
        }
        if (!data.of(s, "minAppVersion").isEmpty()) {
            sb.append("<MinAppVersions><MinAppVersion").append(attr("upgrade", data.of(s, "upgrade"))).append(">")
              .append(Xml.el("Platform", "android")).append(Xml.el("Version", data.of(s, "minAppVersion")))
              .append(opt("UpgradeURL", data.of(s, "upgradeURL"))).append("</MinAppVersion></MinAppVersions>");
        }
        sb.append("</Provision>");
        sb.append("<Channels autoConnect=\"").append(data.get("autoConnect", "true")).append("\">");
        for (String cid : s.channels) {
            StubData.Channel c = data.channels.get(cid);
            if (c == null) continue;
            sb.append("<Channel private=\"").append(c.isPrivate).append("\" TOT=\"").append(c.tot)
              .append("\" recordable=\"").append(c.recordable).append("\" authType=\"").append(Xml.esc(c.authType))
              .append("\" encrypted=\"").append(c.url.startsWith("rtsps:")).append("\">")
              .append(Xml.el("ID", c.id)).append(Xml.el("No", c.no)).append(Xml.el("Name", c.name))
              .append(locals("NameLocal", "", "channel." + c.id + ".name"))
              .append(opt("Description", data.get("channel." + c.id + ".description", "")))
              .append(locals("DescriptionLocal", "", "channel." + c.id + ".description"))
              .append(opt("Notification", data.get("channel." + c.id + ".notification", "")))
              .append(locals("NotificationLocal", "", "channel." + c.id + ".notification"))
              .append(opt("Function", data.get("channel." + c.id + ".function", "")))
              .append(Xml.el("URL", c.url)).append("</Channel>");
        }
        return sb.append("</Channels></IxnoNor>").toString();
    }

    /** The attribute with the value, or nothing for an empty value. */
    static String attr(String name, String value) {
        return value.isEmpty() ? "" : " " + name + "=\"" + Xml.esc(value) + "\"";
    }

    /** The element with the text, or nothing for an empty text. */
    static String opt(String tag, String text) {
        return text.isEmpty() ? "" : Xml.el(tag, text);
    }

    /** One element a language of the key's texts in other languages: &lt;tag attrs lang="ko"&gt;text&lt;/tag&gt;. */
    String locals(String tag, String attrs, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : data.locals(key).entrySet()) {
            sb.append("<").append(tag).append(attrs).append(" lang=\"").append(Xml.esc(e.getKey())).append("\">")
              .append(Xml.esc(e.getValue())).append("</").append(tag).append(">");
        }
        return sb.toString();
    }

    // ---- OTP ---------------------------------------------------------------------------------

    Reply otp(Map<String, String> req, String target, String token) {
        StubData.User u = data.authenticate(req.getOrDefault("ID", ""), req.get("hashedPassword"));
        if (u == null) return error(401, "E00004", "ID or password mismatch");
        if (token != null && !u.id.equals(data.tokenUser(token))) return error(401, "E00006", "invalid token");
        String url;
        StubData.Channel c = data.channels.get(target == null ? "" : target);
        if (c != null) {
            url = c.url;
        } else if (data.groups.containsKey(target) && data.groups.get(target).members.contains(u.id)
                && !data.channels.isEmpty()) {
            URI first = URI.create(data.channels.values().iterator().next().url);
            url = first.getScheme() + "://" + first.getHost() + ":" + first.getPort() + "/group/" + target;
        } else {
            return error(404, "E00005", "unknown channel " + target);
        }
        String[] otp = data.issueOtp(u.id, URI.create(url).getPath());
        // requestOTP: the client appends the OTP to the channel URL itself; requestOTPURL: the full URL.
        String otpUrl = token == null ? "" : url + "?OTP=" + otp[0] + "&OTP2=" + otp[1];
        return ok(Xml.el("OTP", otp[0]) + Xml.el("OTP2", otp[1]) + Xml.el("OTPURL", otpUrl));
    }

    // ---- directory ---------------------------------------------------------------------------

    Reply directory(String api, Map<String, String> req) {
        StubData.User me = data.authenticate(req.getOrDefault("ID", ""), req.get("hashedPassword"));
        if (me == null) return error(401, "E00004", "ID or password mismatch");
        String keyword = req.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        switch (api) {
            case "searchUsers":
                sb.append("<users>");
                for (StubData.User u : data.users.values()) {
                    if (!matches(u, keyword)) continue;
                    sb.append("<user>").append(Xml.el("id", u.id)).append(Xml.el("organization", u.organization))
                      .append(Xml.el("name", u.name)).append("</user>");
                }
                return ok(sb.append("</users>").toString());
            case "requestBuddies":
                sb.append("<users>");
                for (StubData.User u : data.users.values()) {
                    if (u.id.equals(me.id) || !matches(u, keyword)) continue;
                    sb.append("<user>").append(Xml.el("id", u.id)).append(Xml.el("name", u.name))
                      .append(Xml.el("type", u.type)).append(Xml.el("groups", data.groupsOf(u.id))).append("</user>");
                }
                return ok(sb.append("</users>").toString());
            case "requestGroups":
                synchronized (data) {
                    sb.append("<groups>").append(Xml.el("changeNumber", String.valueOf(data.groupChangeNo)));
                    for (StubData.Group g : data.groups.values()) {
                        if (!keyword.isEmpty() && !g.id.toLowerCase(Locale.ROOT).contains(keyword)
                                && !g.name.toLowerCase(Locale.ROOT).contains(keyword)) continue;
                        sb.append("<group>").append(Xml.el("id", g.id)).append(Xml.el("name", g.name))
                          .append(Xml.el("members", String.join(",", g.members))).append("</group>");
                    }
                }
                return ok(sb.append("</groups>").toString());
            case "addUserIntoGroup":
                if (!data.addToGroup(req.getOrDefault("groupID", ""), req.getOrDefault("userID", "")))
                    return error(200, "E00007", "user not added");
                return ok("");
            default:
                if (!data.removeFromGroup(req.getOrDefault("groupID", ""), req.getOrDefault("userID", "")))
                    return error(200, "E00007", "user not in group");
                return ok("");
        }
    }

    private static boolean matches(StubData.User u, String keyword) {
        return keyword.isEmpty() || u.id.toLowerCase(Locale.ROOT).contains(keyword)
                || u.name.toLowerCase(Locale.ROOT).contains(keyword)
                || u.organization.toLowerCase(Locale.ROOT).contains(keyword);
    }

    // ---- envelope ----------------------------------------------------------------------------

    static Reply ok(String response) {
        return new Reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message><header><isError>n</isError></header><response>"
                + response + "</response></message>\n");
    }

    static Reply error(int status, String code, String message) {
        return new Reply(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<message><header><isError>y</isError></header><response>"
                + Xml.el("code", code) + Xml.el("message", message) + "</response></message>\n");
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> out = new java.util.HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        if (!out.containsKey("Message")) throw new IllegalArgumentException("no Message field");
        return out;
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        return bo.toString(StandardCharsets.UTF_8);
    }
}

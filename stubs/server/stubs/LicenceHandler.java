package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * Stand-in for the media library's licence server (ApplLicenseAuthManager.LICENSE_URL,
 * http://licensing.example:48080/terminal/api.svc). It never accepts: a well-formed ApplLicenseAuth3
 * request gets a Result whose code is not the accepting RC00001; anything else gets an Error reply
 * (Header isError Y). Replies use the Message/Header/Response layout the xmlbinder classes read.
 */
public class LicenceHandler implements HttpHandler {

    /** The Result code of every answered licence request: the key is not registered here. */
    public static final String REFUSED = "RC00002";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String api = "";
        String reply;
        try {
            String xml = GatewayHandler.form(GatewayHandler.readBody(ex.getRequestBody())).get("Message");
            Element root = Xml.parse(xml).getDocumentElement();
            Element header = Xml.child(root, "Header");
            api = Xml.text(header == null ? null : Xml.child(header, "api"));
            Element request = Xml.child(root, "Request");
            Element auth = request == null ? null : Xml.child(request, "ApplLicenseAuth");
            if (!"ApplLicenseAuth3".equals(api) || auth == null) throw new IllegalArgumentException("not a licence request");
            String key = Xml.text(Xml.child(auth, "licenseKey"));
            reply = message(api, "N", "<Result>" + Xml.el("code", REFUSED)
                    + Xml.el("message", "licence key not registered: " + key) + "</Result>");
        } catch (Exception e) {
            reply = message(api, "Y", "<Error>" + Xml.el("errorCode", "E0014")
                    + Xml.el("errorMessage", "invalid licence request") + "</Error>");
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String message(String api, String isError, String body) {
        return "<?xml version='1.0' encoding='UTF-8'?>\n<Message>\n<Header>" + Xml.el("api", api)
                + Xml.el("isError", isError) + "</Header>\n<Response>" + body + "</Response>\n</Message>\n";
    }
}

package stubs;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML helpers of the stand-in servers: escaping for the replies, and reading a client request
 * envelope (message/header/api and the leaf elements under message/request) into a map.
 */
final class Xml {

    private Xml() {
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Leaf element: no whitespace inside, as the client reads tag text raw. */
    static String el(String tag, String text) {
        return "<" + tag + ">" + esc(text) + "</" + tag + ">";
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
    }

    /**
     * Reads a request envelope. The map holds "api" (from the header) and every leaf under request,
     * by tag name (nested leaves too, e.g. ServiceDiscovery/ServiceCode as "ServiceCode").
     */
    static Map<String, String> request(String xml) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        Element root = parse(xml).getDocumentElement();
        Element header = child(root, "header");
        out.put("api", header == null ? "" : text(child(header, "api")));
        Element request = child(root, "request");
        if (request != null) leaves(request, out);
        return out;
    }

    private static void leaves(Element e, Map<String, String> out) {
        boolean hasChild = false;
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                hasChild = true;
                leaves((Element) nl.item(i), out);
            }
        }
        if (!hasChild) out.put(e.getTagName(), e.getTextContent().trim());
    }

    static Element child(Element parent, String tag) {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(tag)) return (Element) n;
        }
        return null;
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }
}

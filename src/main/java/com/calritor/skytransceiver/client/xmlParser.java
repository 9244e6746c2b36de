/*
 * Parses an XML string into an in-memory tree of xmlParser nodes and offers typed lookups over it.
 * The public constructor parses the text, checks the root element's name and builds nodes
 * recursively. Each node keeps its element name, every attribute and all descendant text joined in
 * document order, plus its child elements grouped by name. Lookups return a caller's default when
 * a value is missing or empty. The child lookups act only when exactly one child has the name;
 * with zero or several they return the default or null.
 */
package com.calritor.skytransceiver.client;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class xmlParser {
    /**
     * Attribute name to value; a repeated name from the DOM would simply overwrite the earlier
     * entry.
     */
    private Map attributes = new HashMap();

    /**
     * Child element name to the list of child nodes with that name, kept in document order.
     */
    private Map children = new HashMap();

    /**
     * Text of all descendant text nodes joined; for <a>x<b>y</b>z</a> it is "xyz".
     */
    private String content;

    private String nodeName;

    public xmlParser(String xmlStr, String rootNodeName) {
        this(parseRootElement(xmlStr, rootNodeName));
    }

    /**
     * Walks only element children, so comments and processing instructions never become child
     * nodes.
     */
    private xmlParser(Element element) {
        this.nodeName = element.getNodeName();
        this.content = this.collectText(element);

        NamedNodeMap allAttributes = element.getAttributes();
        int attributePos = 0;
        for (attributePos = 0; attributePos < allAttributes.getLength(); attributePos++) {
            Node attributeNode = allAttributes.item(attributePos);
            this.putAttr(attributeNode.getNodeName(), attributeNode.getNodeValue());
        }

        NodeList childNodes = element.getChildNodes();
        int childPos = 0;
        for (childPos = 0; childPos < childNodes.getLength(); childPos++) {
            Node node = childNodes.item(childPos);
            if (node.getNodeType() == Element.ELEMENT_NODE) {
                this.addChild(node.getNodeName(), new xmlParser((Element) node));
            }
        }
    }

    /**
     * An element's own node value is null, so text comes from its children; elements with children
     * are descended into, giving a depth-first join of every text value.
     */
    private String collectText(Node node) {
        String content = "";
        if (node.getNodeValue() != null)
            content = node.getNodeValue();

        NodeList nodeList = node.getChildNodes();
        int nodePos;
        for (nodePos = 0; nodePos < nodeList.getLength(); nodePos++) {
            content += nodeList.item(nodePos).getNodeValue() != null ? nodeList.item(nodePos).getNodeValue() : "";

            if (nodeList.item(nodePos).getChildNodes().getLength() > 0) {
                content += collectText(nodeList.item(nodePos));
            }
        }

        return content;
    }

    private static Element parseRootElement(String xmlStr, String expectRootName) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
            disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlStr));
            Document document = db.parse(is);
            Element documentElement = document.getDocumentElement();
            // This exception is itself caught by the block below and wrapped again, so callers see
            // a RuntimeException whose cause carries the message.
            if (!documentElement.getNodeName().equals(expectRootName))
                throw new RuntimeException("not find root node: " + expectRootName);
            return documentElement;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A parser that does not know a feature throws ParserConfigurationException here; parsing then
     * goes on with that feature left as the factory had it.
     */
    private static void disableFeature(DocumentBuilderFactory dbf, String feature) {
        try {
            dbf.setFeature(feature, false);
        } catch (ParserConfigurationException ignored) {
        }
    }

    /**
     * Creates the list for a name on its first child, so later same-named siblings are appended
     * after it.
     */
    private void addChild(String nodeName, xmlParser childNode) {
        List nodes = (List) this.children.get(nodeName);
        if (nodes == null) {
            nodes = new ArrayList();
            this.children.put(nodeName, nodes);
        }

        nodes.add(childNode);
    }

    private void putAttr(String attrName, String attrValue) {
        this.attributes.put(attrName, attrValue);
    }

    /**
     * Returns the default when the node is null or the attribute is missing or empty, since
     * getAttr maps a missing attribute to "".
     */
    public static String getAttStringFromNode(xmlParser xParser, String att, String defaultValue) {
        String value = "";

        try {
            if (xParser != null)
                value = xParser.getAttr(att);

            if (value != null && !value.isEmpty())
                return value;
        } catch (Exception e) {

        }

        return defaultValue;
    }

    /**
     * An element with no text has content "", which also yields the default.
     */
    public static String getStringFromNode(xmlParser xParser, String defaultValue) {
        String value = "";

        try {
            if (xParser != null)
                value = xParser.getContent();

            if (value != null && !value.isEmpty())
                return value;
        } catch (Exception e) {

        }

        return defaultValue;
    }

    /**
     * Unlike getAttrString, a missing attribute gives "" rather than a caller-chosen value.
     */
    public String getAttr(String attrName) {
        try {
            String result = (String) this.attributes.get(attrName);
            return result != null ? result : "";
        } catch (Exception ex) {
            throw sneakyThrow(new Exception());
        }
    }

    /**
     * Boolean.valueOf gives false for any text other than "true" in any case, so "yes" returns
     * false, not the default.
     */
    public boolean getAttrBoolean(String attrName, boolean defaultValue) {
        try {
            String value = this.getAttrString(attrName, "");
            if (!value.isEmpty())
                defaultValue = Boolean.valueOf(value);
        } catch (Exception e) {

        }

        return defaultValue;
    }

    /**
     * Text that is not a decimal int, such as "12a", throws NumberFormatException, which is
     * swallowed so the default comes back.
     */
    public int getAttrInteger(String attrName, int defaultValue) {
        try {
            String value = this.getAttrString(attrName, "");
            if (!value.isEmpty())
                defaultValue = Integer.valueOf(value);
        } catch (Exception e) {

        }

        return defaultValue;
    }

    public Iterator getAttrNames() {
        return this.attributes.keySet().iterator();
    }

    public String getAttrString(String attrName, String defaultValue) {
        try {
            String result = (String) this.attributes.get(attrName);
            return result != null ? result : defaultValue;
        } catch (Exception ex) {
            throw sneakyThrow(new Exception());
        }
    }

    /**
     * With two children of the same name the single-child test fails and the default is returned,
     * as it is with none.
     */
    public String getChildAttrString(String nodeName, String att, String defaultValue) {
        String value = "";

        try {
            List xParser = this.getNods(nodeName);
            if (xParser.size() == 1)
                value = ((xmlParser) xParser.get(0)).getAttr(att);

            if (value != null && !value.isEmpty())
                return value;
        } catch (Exception ex) {
            throw sneakyThrow(new Exception());
        }

        return defaultValue;
    }

    /**
     * Any exception from the string lookup or the number parse is caught here, so this method
     * always yields a number.
     */
    public int getChildNodInteger(String nodeName, int defaultValue) {
        try {
            String value = this.getChildNodString(nodeName, "");

            if (!value.isEmpty())
                defaultValue = Integer.valueOf(value);
        } catch (Exception e) {

        }

        return defaultValue;
    }

    public String getChildNodString(String nodeName, String defaultValue) {
        String value = "";

        try {
            List xParser = this.getNods(nodeName);
            if (xParser.size() == 1)
                value = ((xmlParser) xParser.get(0)).getContent();

            if (value != null && !value.isEmpty())
                return value;
        } catch (Exception ex) {
            throw sneakyThrow(new Exception());
        }

        return defaultValue;
    }

    public String getContent() {
        return this.content;
    }

    public String getName() {
        return this.nodeName;
    }

    public xmlParser getNod(String name) {

        try {
            List result = this.getNods(name);
            if (result.size() != 1)
                return null;
            return (xmlParser) result.get(0);
        } catch (Exception ex) {
            throw sneakyThrow(new Exception());
        }

    }

    public Iterator getNodNames() {
        return this.children.keySet().iterator();
    }

    /**
     * A missing name gives a fresh empty list; otherwise the stored list itself is returned, so a
     * caller changing it changes this node's children.
     */
    public List getNods(String name) {
        try {
            List result = (List) this.children.get(name);

            if (result == null)
                return new ArrayList();

            return result;
        } catch (Exception ex) {
            throw sneakyThrow(new Exception());
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

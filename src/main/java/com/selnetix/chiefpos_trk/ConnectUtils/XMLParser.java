/*
 * Parses the service's XML reply into a DOM and reads text values out of it. getDomElement turns
 * the reply string into a Document, or null if it cannot be parsed. getValue and getChildValue
 * find elements by tag name anywhere beneath a given element and take the first text child through
 * getElementValue. They then URL-decode the text as UTF-8 unless it looks like a URL.
 */
package com.selnetix.chiefpos_trk.ConnectUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {

    /**
     * A configuration, parse or read failure prints the stack trace and returns null, so callers
     * must check for null before reading the document.
     */
    public Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DTDs and entity expansion where the parser supports it
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        dbf.setExpandEntityReferences(false);
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return null;
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // return DOM
        return doc;
    }

    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        // Takes the first element with this tag among all descendants, not only direct children. A
        // missing tag gives an empty string.
        String s = this.getElementValue(n.item(0));
        // Text containing an http, https or ftp scheme is returned raw. Other text is decoded, so
        // "A%20B" and "A+B" both become "A B". A malformed escape such as "100%" makes URLDecoder
        // throw IllegalArgumentException, which is not caught here.
        if (!s.contains("http://") && !s.contains("https://") && !s.contains("ftp://")) {
            try {
                s = URLDecoder.decode(s, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;

    }

    public String getChildValue(Element item, String str, int i) {
        NodeList nl = item.getElementsByTagName(str);
        // Reads the i-th match in document order. An index past the last match gives null from
        // item(i) and therefore an empty string.
        String s = this.getElementValue(nl.item(i));
        if (!s.contains("http://") && !s.contains("https://") && !s.contains("ftp://")) {
            try {
                s = URLDecoder.decode(s, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return s;
    }

    /**
     * Returns only the first TEXT_NODE child. CDATA sections have a different node type and are
     * skipped, and a node with no text child yields an empty string.
     */
    private String getElementValue(Node nodeob) {
        if (nodeob != null) {
            if (nodeob.hasChildNodes()) {
                Node curchild = nodeob.getFirstChild();
                while (curchild != null) {
                    if (curchild.getNodeType() == Node.TEXT_NODE)
                        return curchild.getNodeValue();
                    curchild = curchild.getNextSibling();
                }
            }
        }
        return "";
    }
}

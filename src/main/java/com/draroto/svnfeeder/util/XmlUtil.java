package com.draroto.svnfeeder.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utilities for XML documents
 * <p/>
 */
public class XmlUtil {

    /**
     * Thrown when a file or a string can't be read as an XML document
     */
    @SuppressWarnings("serial")
    public static class XmlUtilException extends Exception {
        public XmlUtilException(String message) {
            super(message);
        }
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Loads an xml file
     *
     * @param fileName path of the file
     * @return the document
     * @throws XmlUtilException if the file is missing or is not well-formed XML
     */
    public static Document loadXmlFile(String fileName) throws XmlUtilException {
        try {
            return newBuilder().parse(new File(fileName));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new XmlUtilException(ex.getMessage());
        }
    }

    /**
     * Parses a string as an xml document
     *
     * @param xml the xml text
     * @return the document
     * @throws XmlUtilException if the text is not well-formed XML
     */
    public static Document stringToXmlDoc(String xml) throws XmlUtilException {
        try {
            return newBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new XmlUtilException(ex.getMessage());
        }
    }

    /**
     * Parses a string known to be well-formed, such as a constant
     *
     * @param xml the xml text
     * @return the document
     */
    public static Document stringToXmlDocSafe(String xml) {
        try {
            return stringToXmlDoc(xml);
        } catch (XmlUtilException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the first child element of that name, or null if there is none
     */
    public static Element getFirstChildElement(Element parent, String name) {
        return nextElement(parent.getFirstChild(), name);
    }

    /**
     * Returns the next sibling element of that name, or null if there is none
     */
    public static Element getNextSiblingElement(Element element, String name) {
        return nextElement(element.getNextSibling(), name);
    }

    private static Element nextElement(Node node, String name) {
        while ((node != null) && !((node instanceof Element) && name.equals(node.getNodeName()))) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * Returns the text of the first child element of that name, or null if there is none. A null
     * parent throws NullPointerException.
     */
    public static String getChildElementText(Element parent, String name) {
        Element child = getFirstChildElement(parent, name);
        return (child == null) ? null : child.getTextContent();
    }

    /**
     * Appends a text node to the element
     */
    public static void appendTextToElement(Document doc, Element element, String text) {
        element.appendChild(doc.createTextNode(text));
    }

    /**
     * Serializes a node as XML text, without the XML declaration
     */
    public static String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}

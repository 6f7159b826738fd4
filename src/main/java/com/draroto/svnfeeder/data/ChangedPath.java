package com.draroto.svnfeeder.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Path on which changes occurred
 * <p/>
 */
public class ChangedPath {
    public char changeType;
    public String path;

    /**
     * Gives the change character as a one-character string, matching the XML type attribute.
     */
    public String getChangeType() {
        return "" + changeType;
    }

    public String getPath() {
        return path;
    }

    /**
     * Encodes the changed path as an Element for this changed path
     *
     * @param doc document in which this element is created
     * @return the changedpath as an element
     */
    public Element encodeXml(Document doc) {
        // Element is named path, with the path as its text.
        Element ret = doc.createElement("path");
        ret.setAttribute("type", "" + changeType);
        ret.appendChild(doc.createTextNode(path));
        return ret;
    }
}

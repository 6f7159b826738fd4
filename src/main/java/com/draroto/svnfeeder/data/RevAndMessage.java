package com.draroto.svnfeeder.data;

import com.draroto.svnfeeder.util.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that holds all the attributes of a commit (or sub set of those)
 */
public class RevAndMessage {
    public int rev;
    public String message;
    public Date date;
    public String author;
    public String dateDisp;
    public ArrayList<ChangedPath> changed;

    public RevAndMessage() {
    }

    public ArrayList<ChangedPath> getChanged() {
        return changed;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Seconds are dropped and the JVM default time zone applies, so the same commit can print
     * differently on other hosts.
     */
    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    public int getRev() {
        return rev;
    }

    /**
     * Tests if the message contains a pattern to be qualified as a Jira number
     *
     * @return true if must be considered a Jira number
     */
    public boolean isMessageJirable() {
        return isMessageJirable(message);
    }

    /**
     * Tests if the message contains a pattern to be qualified as a Jira number
     *
     * @param in the trial string
     * @return true if must be considered a Jira number
     */

    public static boolean isMessageJirable(String in) {
        if (StringUtils.isEmpty(in)) {
            return false;
        }
        // True as soon as a '-' is directly followed by a digit, anywhere: "ABC-12 fix" and
        // "see-3" match, "ABC-x" and a trailing "-" do not. The bound length-1 keeps charAt(i+1)
        // in range.
        for (int i = 0; i < in.length() - 1; i++) {
            if (in.charAt(i) == '-') {
                if (Character.isDigit(in.charAt(i + 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Encodes the commit as an xml document in style:
     * <commit rev="XXX">
     * <message>`message`</message>
     * <author><AUTHOR></author>
     * <date><DATE_GOES_HERE></DATE_GOES_HERE></date>
     * <path type="A">"/path1</path>
     * <path type="M">"/path2</path>
     * </commit>
     *
     * @return XML document
     */
    public Document encodeXml() {
        Document doc = XmlUtil.stringToXmlDocSafe("<commit />");
        Element main = doc.getDocumentElement();
        main.setAttribute("rev", "" + rev);

        // Message, author and date elements are always emitted, left empty when the value is
        // missing, so the layout stays fixed.
        Element messageElement = (Element) main.appendChild(doc.createElement("message"));
        if (!StringUtils.isEmpty(message)) {
            XmlUtil.appendTextToElement(doc, messageElement, message);
        }

        Element authorElement = (Element) main.appendChild(doc.createElement("author"));
        if (!StringUtils.isEmpty(author)) {
            XmlUtil.appendTextToElement(doc, authorElement, author);
        }

        Element dateElement = (Element) main.appendChild(doc.createElement("date"));
        if (date != null) {
            XmlUtil.appendTextToElement(doc, dateElement, getDate());
        }

        // Paths follow the date, one element per entry in list order.
        for (ChangedPath c : changed) {
            Element changedElement = c.encodeXml(doc);
            main.appendChild(changedElement);
        }
        return doc;
    }
}

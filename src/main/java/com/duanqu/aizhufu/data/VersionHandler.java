/*
 * startDocument makes a new Version and startElement records the open element's name. characters
 * appends text only while that name is number, desc or url, and endElement swaps in the invalid
 * marker so text after a closing tag is dropped. Read getVersion after parsing: each parse
 * replaces the object, and text is kept exactly as given, whitespace included.
 */
package com.duanqu.aizhufu.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects number, desc and url text into one Version, matching element names (local,
 * else qualified) without regard to case.
 */
public class VersionHandler extends DefaultHandler {

    /**
     * Null until startDocument runs, so getVersion returns null if no parse has happened.
     */
    private Version version = null;
    private String targetName = XMLTarget.XMLTARGET_INVALID;

    public Version getVersion() {
        return version;
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (version == null) {
            return;
        }

        String data = new String(ch, start, length);
        if (targetName.equalsIgnoreCase(XMLTarget.XMLTARGET_VERSION_NUMBER)) {
            // A parser may split one text run across several calls, so the pieces are joined: "1."
            // then "2" gives "1.2".
            if (version.number == null) {
                version.number = data;
            } else {
                version.number += data;
            }
        } else if (targetName.equalsIgnoreCase(XMLTarget.XMLTARGET_VERSION_DESC)) {
            if (version.desc == null) {
                version.desc = data;
            } else {
                version.desc += data;
            }
        } else if (targetName.equalsIgnoreCase(XMLTarget.XMLTARGET_VERSION_URL)) {
            if (version.url == null) {
                version.url = data;
            } else {
                version.url += data;
            }
        }
    }

    public void startDocument() throws SAXException {
        version = new Version();
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // localName is empty when the parser is not namespace-aware, so the qualified name is used
        // instead.
        targetName = localName.length() != 0 ? localName : qName;
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        targetName = XMLTarget.XMLTARGET_INVALID;
    }
}

/*
 * SAX handler that turns an XML contact list into SinaContactInfo objects plus a total count.
 * Element names are lowercased and trimmed before matching, so letter case does not matter. Flags
 * set in startElement and cleared in endElement tell characters where incoming text belongs. A "u"
 * element starts a new contact, which is added to the list when it closes, and "i" and "n" inside
 * it give the contact's id and name.
 */
package com.duanqu.aizhufu.util;

import android.util.Log;

import com.duanqu.aizhufu.data.SinaContactInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class SinaContactsHandler extends DefaultHandler {

    private List<SinaContactInfo> contacts = new ArrayList<SinaContactInfo>();
    private int totalCount;

    private boolean inTotal = false;
    private boolean inUser = false;
    private boolean inId = false;
    private boolean inName = false;
    private SinaContactInfo currentContact;

    public List<SinaContactInfo> getContacts() {
        return contacts;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        // 获取nodeName
        String nodeName = localName.length() != 0 ? localName : name;
        nodeName = nodeName.toLowerCase().trim();

        if (nodeName.equals("total")) {
            inTotal = true;
        } else {
            // A new contact is created for each opening u, replacing the previous reference. The
            // earlier contact is already in the list if its u element was closed.
            if (nodeName.equals("u")) {
                inUser = true;
                currentContact = new SinaContactInfo();
            }

            if (inUser) {
                if (nodeName.equalsIgnoreCase("i")) {
                    inId = true;
                } else if (nodeName.equalsIgnoreCase("n")) {
                    inName = true;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // 获取nodeName
        String nodeName = localName.length() != 0 ? localName : name;
        nodeName = nodeName.toLowerCase().trim();

        if (nodeName.equals("total")) {
            inTotal = false;
        } else {
            // inUser is cleared before the i/n check below, so closing a u element never touches
            // those flags.
            if (nodeName.equals("u")) {
                inUser = false;
                contacts.add(currentContact);
            }

            if (inUser) {
                if (nodeName.equalsIgnoreCase("i")) {
                    inId = false;
                } else if (nodeName.equalsIgnoreCase("n")) {
                    inName = false;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Set value of current tag
        if (inTotal) {
            // The count is parsed from this chunk's text and capped at 5000, so a total of 12000
            // is kept as 5000. Non-numeric text throws NumberFormatException out of the parser.
            totalCount = Integer.parseInt(new String(ch, start, length));
            if (totalCount > 5000) {
                totalCount = 5000;
            }
            Log.e("totalCount", totalCount + "");
        } else if (inUser) {
            String name = currentContact.getName();
            if (name == null) {
                name = "";
            }

            if (inId) {
                currentContact.setId(Long.parseLong(new String(ch, start, length)));
            } else if (inName) {
                // A parser may deliver a name's text in several chunks, so each chunk is appended
                // to what is already stored, with null treated as empty.
                currentContact.setName(name + new String(ch, start, length));
            }
        }
    }

}

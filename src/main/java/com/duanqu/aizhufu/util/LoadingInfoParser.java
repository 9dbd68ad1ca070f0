/*
 * SAX handler that builds a LoadingInfo from a loading element by collecting the text of its
 * icon_uri and flag children. startElement and endElement toggle state flags, and characters uses
 * those flags to decide where incoming text belongs; getInfo is read once parsing has finished.
 */
package com.duanqu.aizhufu.util;

import com.duanqu.aizhufu.data.LoadingInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class LoadingInfoParser extends DefaultHandler
{
    /**
     * Null until a loading element starts; each loading start replaces it with a fresh instance,
     * so getInfo reflects the last one.
     */
    private LoadingInfo info;

    private boolean inLoading = false;

    private boolean inIconUri = false;

    private boolean inFlag = false;

    public final LoadingInfo getInfo()
    {
        return info;
    }

    @Override
    public final void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {
        // Uses localName when the parser reports one and qName otherwise, then lowercases, so
        // Loading and loading match alike.
        String str = (localName.length() != 0) ? localName : qName;
        str = str.toLowerCase().trim();

        if (str.equals("loading"))
        {
            this.inLoading = true;
            this.info = new LoadingInfo();
        }

        if (this.inLoading)
        {
            if (str.equalsIgnoreCase("icon_uri"))
            {
                this.inIconUri = true;
            }
            else if (str.equalsIgnoreCase("flag"))
            {
                this.inFlag = true;
            }
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        String str = (localName.length() != 0) ? localName : qName;
        str = str.toLowerCase().trim();

        if (str.equals("loading"))
        {
            // Cleared before the check below, so the closing loading tag itself never touches the
            // child flags, which their own end tags have already reset.
            this.inLoading = false;
        }

        if (this.inLoading)
        {
            if (str.equalsIgnoreCase("icon_uri"))
            {
                this.inIconUri = false;
            }
            else if (str.equalsIgnoreCase("flag"))
            {
                this.inFlag = false;
            }
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length)
            throws SAXException
    {
        String str = (info == null) ? null : info.getIconUri();
        str = (str == null) ? "" : str;

        if (this.inIconUri)
        {
            // Appends rather than sets because SAX may deliver one text node across several
            // characters calls.
            this.info.setIconUri(str + new String(ch, start, length));
        }
        else if (this.inFlag)
        {
            // Non-numeric text throws NumberFormatException, which propagates out of the parse.
            this.info.setFlag(Integer.parseInt(new String(ch, start, length)));
        }
    }
}

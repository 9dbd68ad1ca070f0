/*
 * SAX handler that turns a bless list into BlessInfo objects, plus two single values: total_count
 * and sys_date_time. startElement sets an "inside" flag for each element, characters writes text
 * to the field whose flag is set, and endElement clears the flag. Closing a bless element adds the
 * built object to the list, so the getters are complete only after parsing ends.
 */
package com.duanqu.aizhufu.util;

import android.util.Log;

import com.duanqu.aizhufu.data.BlessInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class BlessXmlHandler extends DefaultHandler {
	private List<BlessInfo> blesses = new ArrayList<BlessInfo>();
	private BlessInfo currentBless;
	private boolean inBless = false;
	private boolean inId = false;
	private boolean inContent = false;
	private boolean inIconUri = false;
	private boolean inParentId = false;
	private boolean inTotalCount = false;
	private boolean inSysDateTime = false;
	private int totalCount;
	private long sysDateTime;

	public final List<BlessInfo> getBlesses() {
		return blesses;
	}

	public final int getTotalCount() {
		return totalCount;
	}

	public final long getSysDateTime() {
		return sysDateTime;
	}

	@Override
	public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// An empty localName, as a parser without namespace support gives, falls back to qName.
		// Lowercasing then makes tag matching ignore case.
		localName = localName.length() != 0 ? localName : qName;
		localName = localName.toLowerCase().trim();
		// total_count and sys_date_time are recognised at any depth, inside or outside a bless.
		if (localName.equals("total_count")) {
			inTotalCount = true;
		} else if (localName.equals("sys_date_time")) {
			inSysDateTime = true;
		} else {
			if (localName.equals("bless")) {
				inBless = true;
				// Each opening bless tag starts a fresh object, so the fields set by characters
				// belong to the latest bless.
				currentBless = new BlessInfo();
			}
			if (inBless) {
				if (localName.equalsIgnoreCase("id")) {
					inId = true;
				} else if (localName.equalsIgnoreCase("content")) {
					inContent = true;
				} else if (localName.equalsIgnoreCase("icon_uri")) {
					inIconUri = true;
				} else if (localName.equalsIgnoreCase("parent_id")) {
					inParentId = true;
				}
			}
		}
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		localName = localName.length() != 0 ? localName : qName;
		localName = localName.toLowerCase().trim();
		if (localName.equals("total_count")) {
			inTotalCount = false;
		} else if (localName.equals("sys_date_time")) {
			inSysDateTime = false;
		} else {
			if (localName.equals("bless")) {
				inBless = false;
				// Icon text is trimmed here because characters keeps every chunk, whitespace
				// included.
				if (currentBless.getIconUri() != null) {
					currentBless.setIconUri(currentBless.getIconUri().trim());
				}
				blesses.add(currentBless);
			}
			if (inBless) {
				if (localName.equalsIgnoreCase("id")) {
					inId = false;
				} else if (localName.equalsIgnoreCase("content")) {
					inContent = false;
				} else if (localName.equalsIgnoreCase("icon_uri")) {
					inIconUri = false;
				} else if (localName.equalsIgnoreCase("parent_id")) {
					inParentId = false;
				}
			}
		}
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		if (inTotalCount) {
			// Each chunk is parsed on its own, and text that is not a plain integer, such as one
			// with spaces, throws NumberFormatException out of the parse.
			totalCount = Integer.parseInt(new String(ch, start, length));
			Log.e("totalCount", totalCount + "");
		} else if (inSysDateTime) {
			sysDateTime = Long.parseLong(new String(ch, start, length));
			Log.e("sysDateTime", sysDateTime + "");
		} else {
			if (inBless) {
				// Content and icon text are appended to what is already stored, because a parser
				// may split one element's text across several characters calls. Null becomes "" so
				// the first chunk is not prefixed with "null".
				String icon_uri = currentBless.getIconUri();
				icon_uri = icon_uri == null ? "" : icon_uri;
				String content = currentBless.getContent();
				content = content == null ? "" : content;
				if (inId) {
					currentBless.setId(Integer.parseInt(new String(ch, start, length)));
				} else if (inIconUri) {
					currentBless.setIconUri(icon_uri + new String(ch, start, length));
				} else if (inContent) {
					currentBless.setContent(content + new String(ch, start, length));
				} else if (inParentId) {
					currentBless.setParentId(Integer.parseInt(new String(ch, start, length)));
				}
			}
		}
	}
}

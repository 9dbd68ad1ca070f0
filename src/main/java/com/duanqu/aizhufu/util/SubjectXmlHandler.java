/*
 * SAX handler that builds a list of SubjectInfo objects, one per subject element, plus a single
 * sys_date_time value. Element starts set a flag for the child being read, characters converts its
 * text through the matching setter, and element ends clear the flag. Closing a subject trims its
 * icon text and adds it to the list, so the getters are complete once parsing is done.
 */
package com.duanqu.aizhufu.util;

import com.duanqu.aizhufu.data.SubjectInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class SubjectXmlHandler extends DefaultHandler {
	private List<SubjectInfo> subjects = new ArrayList<SubjectInfo>();
	private SubjectInfo currentSubject;
	private boolean inSubject = false;
	private boolean inId = false;
	private boolean inName = false;
	private boolean inIconUri = false;
	private boolean inFlag = false;
	private boolean inUpdateFlag = false;
	private boolean inLastUpdateTime = false;
	private boolean inContentLastUpdateTime = false;
	private boolean inOrderNo = false;
	private boolean inIsShow = false;
	private boolean inTotalCount = false;
	private boolean inSysDateTime = false;
	private long sysDateTime;

	public final List<SubjectInfo> getSubjects() {
		return subjects;
	}

	/**
	 * The long field is boxed on return, so 0 comes back when no sys_date_time element was seen.
	 */
	public final Long getSysDateTime() {
		return sysDateTime;
	}

	@Override
	public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Falls back to qName when the parser gives an empty localName, then lowercases so
		// matching ignores case.
		localName = localName.length() != 0 ? localName : qName;
		localName = localName.toLowerCase().trim();
		// A new SubjectInfo is made for each opening subject tag. The branch below also sees
		// "subject" but matches none of the child names.
		if (localName.equals("subject")) {
			inSubject = true;
			currentSubject = new SubjectInfo();
		}
		// sys_date_time is read wherever it appears, even inside a subject.
		if (localName.equals("sys_date_time")) {
			inSysDateTime = true;
		} else {
			if (inSubject) {
				// total_count is honoured only inside a subject, and it is stored on that subject
				// rather than on the handler.
				if (localName.equalsIgnoreCase("total_count")) {
					inTotalCount = true;
				} else if (localName.equalsIgnoreCase("id")) {
					inId = true;
				} else if (localName.equalsIgnoreCase("isShow")) {
					inIsShow = true;
				} else if (localName.equalsIgnoreCase("icon_uri")) {
					inIconUri = true;
				} else if (localName.equalsIgnoreCase("name")) {
					inName = true;
				} else if (localName.equalsIgnoreCase("flag")) {
					inFlag = true;
				} else if (localName.equalsIgnoreCase("updateFlag")) {
					inUpdateFlag = true;
				} else if (localName.equalsIgnoreCase("lastUpdateTime")) {
					inLastUpdateTime = true;
				} else if (localName.equalsIgnoreCase("contentLastUpdateTime")) {
					inContentLastUpdateTime = true;
				} else if (localName.equalsIgnoreCase("orderNo")) {
					inOrderNo = true;
				}
			}
		}
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		localName = localName.length() != 0 ? localName : qName;
		localName = localName.toLowerCase().trim();
		if (localName.equals("subject")) {
			inSubject = false;
			// Icon text is trimmed here because characters appends every chunk, whitespace
			// included.
			if (currentSubject.getIconUri() != null) {
				currentSubject.setIconUri(currentSubject.getIconUri().trim());
			}
			subjects.add(currentSubject);
		}
		if (localName.equals("sys_date_time")) {
			inSysDateTime = false;
		} else {
			if (inSubject) {
				if (localName.equalsIgnoreCase("total_count")) {
					inTotalCount = false;
				} else if (localName.equalsIgnoreCase("id")) {
					inId = false;
				} else if (localName.equalsIgnoreCase("isShow")) {
					inIsShow = false;
				} else if (localName.equalsIgnoreCase("icon_uri")) {
					inIconUri = false;
				} else if (localName.equalsIgnoreCase("name")) {
					inName = false;
				} else if (localName.equalsIgnoreCase("flag")) {
					inFlag = false;
				} else if (localName.equalsIgnoreCase("updateFlag")) {
					inUpdateFlag = false;
				} else if (localName.equalsIgnoreCase("lastUpdateTime")) {
					inLastUpdateTime = false;
				} else if (localName.equalsIgnoreCase("contentLastUpdateTime")) {
					inContentLastUpdateTime = false;
				} else if (localName.equalsIgnoreCase("orderNo")) {
					inOrderNo = false;
				}
			}
		}
	}

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		if (inSysDateTime) {
			sysDateTime = Long.parseLong(new String(ch, start, length));
		} else {
			if (inSubject) {
				// Name and icon text build up across calls, since one element's text may arrive in
				// several chunks. Null becomes "" so the first chunk is not prefixed with "null".
				String icon_uri = currentSubject.getIconUri();
				icon_uri = icon_uri == null ? "" : icon_uri;
				String name = currentSubject.getName();
				name = name == null ? "" : name;
				// Numeric children are parsed per chunk: "<orderNo>7</orderNo>" sets orderNo to 7,
				// while text with spaces throws NumberFormatException out of the parse.
				if (inTotalCount) {
					currentSubject.setTotalCount(Integer.parseInt(new String(ch, start, length)));
				} else if (inId) {
					currentSubject.setId(Integer.parseInt(new String(ch, start, length)));
				} else if (inIsShow) {
					currentSubject.setIsShow(Integer.parseInt(new String(ch, start, length)));
				} else if (inIconUri) {
					currentSubject.setIconUri(icon_uri + new String(ch, start, length));
				} else if (inName) {
					currentSubject.setName(name + new String(ch, start, length));
				} else if (inFlag) {
					currentSubject.setFlag(Integer.parseInt(new String(ch, start, length)));
				} else if (inUpdateFlag) {
					currentSubject.setUpdateFlag(Integer.parseInt(new String(ch, start, length)));
				} else if (inLastUpdateTime) {
					// Both update times are parsed as long, so values beyond the int range are
					// kept.
					currentSubject.setLastUpdateTime(Long.parseLong(new String(ch, start, length)));
				} else if (inContentLastUpdateTime) {
					currentSubject.setContentLastUpdateTime(Long.parseLong(new String(ch, start, length)));
				} else if (inOrderNo) {
					currentSubject.setOrderNo(Integer.parseInt(new String(ch, start, length)));
				}
			}
		}
	}
}

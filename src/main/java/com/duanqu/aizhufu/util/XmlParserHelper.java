/*
 * Creates one SAX parser on first use and reuses it to run a caller-supplied DefaultHandler over
 * an input stream. parse returns false when the parser couldn't be created, an argument is null,
 * or parsing threw; the handler keeps whatever it collected before an error.
 */
package com.duanqu.aizhufu.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlParserHelper {
	private static XmlParserHelper instance = null;
	private SAXParser parser = null;

	private XmlParserHelper() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			parser = null;
		} catch (SAXException e) {
			parser = null;
		}
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the check isn't
	 * synchronized.
	 */
	public static XmlParserHelper getInstance() {
		if (instance == null)
			instance = new XmlParserHelper();
		return instance;
	}

	public final boolean parse(InputStream inputStream, DefaultHandler handler) {
		boolean success = false;
		if ((parser == null) || (inputStream == null) || (handler == null)) {
			success = false;
			return success;
		}
		try {
			InputSource inputSource = new InputSource(inputStream);
			// Each call takes the reader from the shared parser and sets the given handler on it
			// before parsing.
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(inputSource);
			success = true;
		} catch (SAXException e) {
		} catch (IOException e) {
		}
		return success;
	}
}

package pl.com.norveno.android.libs.commons.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the pull-parser readers of small XML documents. Subclasses read the document from its
 * root start tag in readFeed; the helpers here match tag names ignoring case.
 */
public abstract class XmlReaderBase<T> {

	protected abstract T readFeed(XmlPullParser parser) throws XmlPullParserException, IOException;

	/**
	 * @throws IOException when the file cannot be read or is not well-formed XML
	 */
	public T readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	public T read(InputStream in) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readFeed(parser);
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	private static void requireTag(XmlPullParser parser, int type, String tagName) throws XmlPullParserException {
		if (parser.getEventType() != type || (tagName != null && !tagName.equalsIgnoreCase(parser.getName()))) {
			throw new XmlPullParserException("Expected " + (type == XmlPullParser.START_TAG ? "<" : "</") + tagName
					+ "> but found " + parser.getName(), parser, null);
		}
	}

	/**
	 * Reads the text of a simple element, from its start tag to its end tag; an empty element
	 * gives "".
	 */
	protected String readTextTag(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
		requireTag(parser, XmlPullParser.START_TAG, tagName);
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		requireTag(parser, XmlPullParser.END_TAG, tagName);
		return result;
	}

	protected int readIntegerTag(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
		String text = readTextTag(parser, tagName);
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new XmlPullParserException("Not an integer in <" + tagName + ">: " + text, parser, e);
		}
	}

	/**
	 * Skips the element the parser is on, with everything inside it.
	 */
	protected void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException("Not on a start tag");
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			default:
				break;
			}
		}
	}
}

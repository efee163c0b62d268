package xml.pull.io;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The forms' pull parser: Android's XmlPullParser, with its parse errors reported as IOException.
 */
public final class XmlParser {

	public static final int START_DOCUMENT = XmlPullParser.START_DOCUMENT;
	public static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;
	public static final int START_TAG = XmlPullParser.START_TAG;
	public static final int END_TAG = XmlPullParser.END_TAG;
	public static final int TEXT = XmlPullParser.TEXT;

	private final XmlPullParser parser = Xml.newPullParser();

	public void setInput(InputStream in, String encoding) throws IOException {
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	public int next() throws IOException {
		try {
			return parser.next();
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	public String nextText() throws IOException {
		try {
			return parser.nextText();
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	public void require(int type, String namespace, String name) throws IOException {
		try {
			parser.require(type, namespace, name);
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	public int getEventType() throws IOException {
		try {
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	public String getName() {
		return parser.getName();
	}

	public String getText() {
		return parser.getText();
	}

	public int getDepth() {
		return parser.getDepth();
	}

	public int getAttributeCount() {
		return parser.getAttributeCount();
	}

	public String getAttributeName(int index) {
		return parser.getAttributeName(index);
	}

	public String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	public String getAttributeValue(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}
}

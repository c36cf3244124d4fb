/*
 * Parses a subset of textual XML by pulling characters from a reader through a small lookahead
 * buffer. next() is a state machine on the current event: from START_DOCUMENT it skips a leading
 * declaration, from START_TAG it reads character data or a CDATA section, and from TEXT or END_TAG
 * it reads the next tag. One shared text buffer holds the tag name during tag events and the
 * character data during TEXT, so getName and getText read the same storage. Attributes are split
 * out of the raw tag text after the tag is read. Namespaces, positions and nextToken are not
 * supported.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BasePullParser implements XmlPullParser {

	private Reader reader;

	/**
	 * Every read step clears or truncates this buffer before refilling it, so it only ever
	 * reflects the current event.
	 */
	private StringBuffer text;
	/**
	 * Attributes of the most recently read tag, or null when that tag had none; readTag resets it
	 * for every tag, end tags included.
	 */
	private Vector<BasePullParser$TagAttribute> attributes;
	private int depth;
	private int eventType;
	private boolean emptyElement;
	/**
	 * When set, whitespace-only text after a start tag is skipped instead of reported, and
	 * carriage returns are kept in text.
	 */
	private boolean relaxed;

	/**
	 * bufferPos is the next unread index and bufferLength counts unread chars from there, not the
	 * array size.
	 */
	private char[] buffer;
	private int bufferPos;
	private int bufferLength;
	/**
	 * Once set, readChar and peekChar return -1 without touching the reader.
	 */
	private boolean endOfInput;

	private String encoding;

	public BasePullParser() {
		text = new StringBuffer();
		buffer = new char[64];
	}

	/**
	 * Only the relaxed feature is recognised; any other name is ignored without error.
	 */
	public void setFeature(String name, boolean state) {
		if (name.equals("torsavio.xml.feature.process.relaxed")) {
			this.relaxed = state;
		}
	}

	public boolean getFeature(String name) {
		return name.equals("torsavio.xml.feature.process.relaxed") && relaxed;
	}

	public void setProperty(String name, Object value)
			throws XmlPullParserException {
		throw new XmlPullParserException("unsupported property: " + name);
	}

	public Object getProperty(String name) {
		return null;
	}

	/**
	 * Restarts from START_DOCUMENT with an empty buffer; next throws until some input has been
	 * set.
	 */
	public void setInput(Reader reader) {
		this.reader = reader;
		this.bufferLength = 0;
		this.endOfInput = false;
		this.bufferPos = 0;
		this.depth = 0;
		this.eventType = START_DOCUMENT;
	}

	public void setInput(InputStream stream, String encoding)
			throws XmlPullParserException {
		if (stream == null) {
			throw new IllegalArgumentException("input stream is null");
		}
		this.encoding = encoding;
		try {
			// A null encoding makes InputStreamReader use the platform default charset.
			setInput(encoding == null ? new InputStreamReader(stream)
					: new InputStreamReader(stream, this.encoding));
		} catch (UnsupportedEncodingException uee) {
			throw new XmlPullParserException("unsupported encoding: "
					+ uee.getMessage());
		}
	}

	public String getInputEncoding() {
		return encoding;
	}

	public void defineEntityReplacementText(String entityName,
			String replacementText) {
	}

	public int getNamespaceCount(int depth) {
		return 0;
	}

	public String getNamespacePrefix(int pos) {
		return null;
	}

	public String getNamespaceUri(int pos) {
		return null;
	}

	public String getNamespace(String prefix) {
		return null;
	}

	public int getDepth() {
		return depth;
	}

	public String getPositionDescription() {
		return "";
	}

	public int getLineNumber() {
		return -1;
	}

	public int getColumnNumber() {
		return -1;
	}

	/**
	 * Empty text counts as whitespace; calling this outside a TEXT event throws.
	 */
	public boolean isWhitespace() throws XmlPullParserException {
		if (eventType != TEXT) {
			throw new XmlPullParserException("unexpected current token: "
					+ TYPES[eventType]);
		} else if (text.length() != 0) {
			for (int i = 0; i < text.length(); i++) {
				if (!isWhitespaceChar(text.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public String getText() {
		return eventType == TEXT ? text.toString() : null;
	}

	/**
	 * The text is always copied into a fresh array starting at 0, so poslen is always {0, length}.
	 */
	public char[] getTextCharacters(int[] poslen) {
		char result[] = null;
		if (eventType == TEXT) {
			poslen[0] = 0;
			poslen[1] = text.length();
			result = text.toString().toCharArray();
		}
		return result;
	}

	public String getNamespace() {
		return eventType == START_TAG || eventType == END_TAG ? "" : null;
	}

	/**
	 * For a self-closing tag the synthetic END_TAG keeps the start tag's name, because next leaves
	 * the text buffer untouched for it.
	 */
	public String getName() {
		return eventType == START_TAG || eventType == END_TAG ? text.toString()
				: null;
	}

	public String getPrefix() {
		return null;
	}

	public boolean isEmptyElementTag() throws XmlPullParserException {
		if (eventType != START_TAG) {
			throw new XmlPullParserException("current element is not START_TAG");
		}
		return emptyElement;
	}

	/**
	 * A start tag with no attributes leaves the list null, which is reported as 0 rather than an
	 * error.
	 */
	public int getAttributeCount() {
		return eventType != START_TAG ? -1
				: (attributes == null ? 0 : attributes.size());
	}

	public String getAttributeNamespace(int index) {
		return "";
	}

	public String getAttributeName(int index) {
		if (eventType != START_TAG || attributes == null
				|| index > attributes.size()) {
			throw new IndexOutOfBoundsException();
		}
		return attributes.elementAt(index).getName();
	}

	public String getAttributePrefix(int index) {
		return null;
	}

	public String getAttributeType(int index) {
		return "CDATA";
	}

	public boolean isAttributeDefault(int index) {
		return false;
	}

	public String getAttributeValue(int index) {
		if (eventType != START_TAG || attributes == null
				|| index > attributes.size()) {
			throw new IndexOutOfBoundsException();
		}
		return attributes.elementAt(index).getValue();
	}

	/**
	 * The namespace is ignored, the first attribute with an equal name wins, and the current event
	 * type is not checked.
	 */
	public String getAttributeValue(String ns, String name) {
		if (attributes != null) {
			Enumeration<BasePullParser$TagAttribute> elements = attributes.elements();
			while (elements.hasMoreElements()) {
				BasePullParser$TagAttribute tagAttribute = elements.nextElement();
				if (tagAttribute.getName().equals(name)) {
					return tagAttribute.getValue();
				}
			}

		}
		return null;
	}

	public int getEventType() {
		return eventType;
	}

	public int next() throws IOException, XmlPullParserException {
		// This initial value is what the early return for a self-closing tag reports.
		int result = END_TAG;
		if (reader == null) {
			throw new XmlPullParserException("no input is set");
		} else if (eventType == END_DOCUMENT) {
			result = eventType;
		} else {
			// Depth drops on the call after END_TAG, so the END_TAG event reports the same depth
			// as its START_TAG.
			if (eventType == END_TAG) {
				depth--;
			}
			if (eventType == TEXT) {
				readTag();
			} else if (eventType == START_TAG) {
				// A self-closing tag yields START_TAG and then, on this call, END_TAG without
				// consuming input.
				if (emptyElement) {
					eventType = END_TAG;
					return result;

				} else {
					eventType = TEXT;
					text.setLength(0);

					// CDATA section
					if (peekChar(0) == '<' && peekChar(1) == '!') {
						// Any '<!' right after a start tag is read as a CDATA section whose
						// content becomes the TEXT event.
						readCdata();
					} else {

						// Character data runs up to the next '<'; reaching end of input first
						// throws.
						while (peekChar(0) != '<') {
							int ch = readChar();
							if (ch == -1) {
								throw new XmlPullParserException("unexpected EOF");
							}
							// Outside relaxed mode carriage returns are dropped, so CRLF line ends
							// become LF.
							if (relaxed || ch != '\r') {
								text.append((char) ch);
							}
						}
					}

					// Empty text, as in <a></a>, never yields a TEXT event; the following tag is
					// read at once, so next goes straight from START_TAG to END_TAG.
					if ((relaxed && isWhitespace()) || text.length() == 0) {
						readTag();
					}
				}
			}
			else
			{
				if (eventType == START_DOCUMENT) {
					// A declaration at the very start is skipped up to its first '>'.
					if (peekChar(0) == '<' && peekChar(1) == '?') {
						// skip the XML declaration
						int ch = readChar();
						while (ch != '>' && ch != -1) {
							ch = readChar();
						}
						if (ch == -1) {
							throw new XmlPullParserException("unexpected EOF");
						}
					}
					readTag();
				} else {
					if (eventType == END_TAG) {
						readTag();
					}
				}
			}
			result = eventType;
		}
		return result;
	}

	/**
	 * Fills the text buffer with the section content, dropping the '<![CDATA[' opener and the
	 * ']]>' closer.
	 */
	private void readCdata() throws IOException, XmlPullParserException {

		int ch = readChar();
		// On exit the buffer holds exactly the opener and ch already holds the first content
		// character.
		while ((ch != -1) && (!text.toString().equals("<![CDATA["))) {
			text.append((char) ch);
			ch = readChar();
		}
		if (ch == -1) {
			throw new XmlPullParserException("unexpected EOF");
		}

		text.setLength(0);

		// A '>' ends the section only when the two chars before it are ']]', so a lone ']' or '>'
		// inside the content is kept.
		while ((ch != -1)
				&& ((ch != '>')
						|| (text.length() <= 1)
						|| (text.charAt(text.length() - 1) != ']')
						|| (text.charAt(text.length() - 2) != ']'))) {
			text.append((char) ch);
			ch = readChar();
		}

		if (ch == -1) {
			throw new XmlPullParserException("unexpected EOF");
		}

		// Example: for <![CDATA[a<b]]> the buffer holds a<b]] here and ends as a<b.
		text.setLength(text.length() - 2);
	}

	public int nextToken() {
		throw new RuntimeException("unsupported");
	}

	/**
	 * Skips whitespace, then reads one tag and sets eventType, depth, emptyElement, the text
	 * buffer and attributes; end of input at a tag boundary becomes END_DOCUMENT with depth 0.
	 */
	private void readTag() throws IOException, XmlPullParserException {
		int ch = readChar();
		while (isWhitespaceChar(ch) && ch != -1) {
			ch = readChar();
		}
		if (ch == -1) {
			depth = 0;
			eventType = XmlPullParser.END_DOCUMENT;
		} else if (ch == '<') {
			eventType = START_TAG;
			emptyElement = false;
			text.setLength(0);
			if (peekChar(0) == '/') {
				// found end tag
				eventType = END_TAG;
				readChar(); // discard slash
			} else {
				// Only start tags raise depth; the matching decrement happens in next on the call
				// after the END_TAG.
				depth++;
			}
			// Collects everything between '<' and the first '/' or '>', so the buffer holds the
			// tag name plus any raw attribute text.
			while (peekChar(0) != '/' && peekChar(0) != '>' && ch != -1) {
				ch = readChar();
				
				text.append((char) ch);
			}
			if (ch == -1) {
				throw new XmlPullParserException("unexpected EOF");
			}
			if (peekChar(0) == '/') {
				// empty tag
				emptyElement = true;
				readChar(); // discard slash
			}
			readChar(); // discard closing bracket

			// parse attributes
			if (text.charAt(text.length() - 1) == '\''
					|| text.charAt(text.length() - 1) == '"') {
				// A quote as the last char means attributes follow the first space: for the raw
				// text a k="v" the name becomes a and parseAttributes gets k="v".
				String name = text.toString();
				int pos = name.indexOf(' ');
				parseAttributes(name.substring(pos + 1));
				text.setLength(pos);
			} else {
				attributes = null;
				// Without attributes, anything after the first space, as in <a >, is trimmed from
				// the name.
				int pos = text.toString().indexOf(" ");
				if (pos != -1) {
					text.setLength(pos);
				}
			}
		}
	}

	public void require(int type, String ns, String name)
			throws XmlPullParserException {
		if (type != eventType
				|| (ns != null && !ns.equals(getNamespace()))
				|| (name != null && !name.equals(getName()))) {
			throw new XmlPullParserException("expected " + TYPES[type] + " '"
					+ name + "', but was " + TYPES[eventType] + " '"
					+ describeToken(eventType) + "'");
		}
	}

	private String describeToken(int token) {
		return (token == START_TAG || token == END_TAG ? getName()
				: (token == TEXT ? getText() : null));
	}

	/**
	 * Returns "" for an element with no text, since next skips empty text; anything other than an
	 * optional TEXT followed by END_TAG throws.
	 */
	public String nextText() throws IOException, XmlPullParserException {
		if (eventType != START_TAG) {
			throw new RuntimeException("precondition (START_TAG) violated, "
					+ TYPES[eventType] + " [" + describeToken(eventType)
					+ "] instead");
		}
		next();
		String result = "";
		if (eventType == TEXT) {
			result = getText();
			next();
		}
		if (eventType != END_TAG) {
			throw new RuntimeException("END_TAG expected, found "
					+ TYPES[eventType] + " [" + describeToken(eventType)
					+ "] instead");
		}
		return result;
	}

	/**
	 * Skips at most one TEXT event, such as whitespace between tags in non-relaxed mode, before
	 * requiring a tag event.
	 */
	public int nextTag() throws IOException, XmlPullParserException {
		next();
		if (eventType == TEXT) {
			next();
		}
		if (eventType != END_TAG && eventType != START_TAG) {
			throw new RuntimeException("unexpected type, found "
					+ TYPES[eventType] + " [" + describeToken(eventType)
					+ "] instead");
		}
		return eventType;
	}

	/**
	 * Moves unread chars to index 0 and fills the rest of the array, so peekChar can see past the
	 * end of the current fill; example: with 1 unread char at index 63, it is copied to index 0
	 * and up to 63 more are read.
	 */
	private void fillBuffer() throws IOException {
		if (bufferLength != 0) {
			System
					.arraycopy(buffer, bufferPos, buffer, 0, bufferLength);
			int l = reader.read(buffer, bufferLength, buffer.length
					- bufferLength);
			if (l != -1) {
				bufferLength += l;
			} else {
				bufferLength = -1;
			}
			bufferPos = 0;
		} else {
			bufferPos = 0;
			bufferLength = reader.read(buffer);
		}
		if (bufferLength == -1) {
			endOfInput = true;
		}
	}

	/**
	 * Returns the next char as an int, or -1 at end of input, refilling only when no unread chars
	 * remain.
	 */
	private int readChar() throws IOException {
		int result = -1;
		if (!endOfInput) {
			if (bufferLength == 0) {
				fillBuffer();
				if (endOfInput)
					return result;
			}
			bufferLength--;
			result = buffer[bufferPos++];
		}
		return result;
	}

	/**
	 * Returns the char ahead positions past the next unread one without consuming it, refilling
	 * when no more than ahead chars are unread; callers only use offsets 0 and 1.
	 */
	private int peekChar(int ahead) throws IOException {
		int result = -1;
		if (!endOfInput) {
			if (bufferLength <= ahead) {
				fillBuffer();
				if (endOfInput)
					return result;
			}
			result = buffer[bufferPos + ahead];
		}
		return result;
	}

	private static boolean isWhitespaceChar(int ch) {
		return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
	}

	/**
	 * Splits raw attribute text into name/value pairs with a small state machine and stores each
	 * through addAttribute.
	 */
	private void parseAttributes(String s) {
		attributes = null;
		StringBuilder name = new StringBuilder();
		StringBuilder value = new StringBuilder();
		int quoteCount = 0;
		// quoteSymbol doubles as the state entered when a non-space, non-quote char ends gap state
		// 4: 2 after '=', so a value starts, and 1 after a finished pair, so a new name starts.
		int quoteSymbol = 2;
		int state = 1; // 1: parsing name, 2: parsing value, 3: complete
		// attribute, 4: whitespace
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// Example for k="v" m='w': k goes to the name, '=' enters state 4, the quote is
			// skipped, v switches to state 2, the closing quote completes k=v, the space is
			// skipped and m starts a new name.
			if (state == 4) {
				if (ch == ' ') {
					continue;
				} else if (ch == '\'' || ch == '"') {
					quoteCount++;
					// Two quotes right after '=' mean an empty value; the resulting state 3 is
					// handled on the next char or by the check after the loop.
					if (quoteCount == 2 && quoteSymbol == 2) {
						quoteSymbol = 1;
						state = 3;
					}
					continue;
				} else {
					state = quoteSymbol;
				}
			}
			if (state == 1) {
				if (ch == '=') {
					state = 4;
					quoteSymbol = 2;
				} else {
					name.append(ch);
				}
			} else if (state == 2) {
				if (ch == '\'' || ch == '"') {
					quoteSymbol = 1;
					state = 3;
				} else {
					value.append(ch);
				}
			}
			// Clearing the builders and quote count here lets the next pair start from nothing.
			if (state == 3) {
				addAttribute(name.toString(), unescape(value));
				name.setLength(0);
				value.setLength(0);
				quoteCount = 0;
				state = 4;
			}
		}
		// Adds a pair still pending at the end, such as a trailing empty value.
		if (name.length() != 0) {
			addAttribute(name.toString(), unescape(value));
		}
	}

	/**
	 * Decodes '&#x..;' hex references and the five predefined named entities; any other '&...;'
	 * sequence is dropped from the result.
	 */
	private static String unescape(StringBuilder value) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '&') {
				StringBuilder s = new StringBuilder();
				// Example: &#x41; skips to 4, collects 41 and appends char 0x41; the outer loop's
				// increment then steps over the ';'.
				if (value.charAt(i + 1) == '#' && value.charAt(i + 2) == 'x'
						&& i + 3 < value.length()) {
					// found hex code, let's decode
					i += 3;
					for (; i < value.length() && value.charAt(i) != ';'; i++) {
						s.append(value.charAt(i));
					}
					int ch = Integer.parseInt(s.toString(), 16);
					result.append((char) ch);
				} else {
					for (; i < value.length() && value.charAt(i) != ';'; i++) {
						s.append(value.charAt(i));
					}
					// The collected text starts with '&' because collection begins at the
					// ampersand, so &amp; yields &amp here.
					String sym = s.toString();
					if (sym.equals("&amp")) {
						result.append('&');
					} else if (sym.equals("&lt")) {
						result.append('<');
					} else if (sym.equals("&gt")) {
						result.append('>');
					} else if (sym.equals("&apos")) {
						result.append('\'');
					} else if (sym.equals("&quot")) {
						result.append('"');
					}
				}
			} else {
				result.append(value.charAt(i));
			}
		}
		return result.toString();
	}

	/**
	 * A plain xmlns declaration is discarded; the vector is created on the first kept attribute so
	 * tags without any leave it null.
	 */
	private void addAttribute(String name, String value) {
		if (name.equals("xmlns")) {
			return;
		}
		if (attributes == null) {
			attributes = new Vector<BasePullParser$TagAttribute>();
		}
		attributes.addElement(new BasePullParser$TagAttribute(name, value));
	}
}

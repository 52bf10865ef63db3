/*
 * SAX handler that captures the text of totalRecord and vs elements into totalRecord and vsCount.
 * startElement sets bits in currentTag, endElement clears them, and characters parses the text it
 * sees while a bit is set. Tags are matched by localName, so the parser must be namespace-aware.
 */
package app.bookupdate;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * 解析章节列表xml, 读取totalRecord和vs的值
 */
public class TotalRecordHandler extends DefaultHandler2 {
	public int totalRecord;
	public int currentTag;
	public int vsCount;

	/**
	 * Includes the vs bit, so characters tests the record flag first, and ending totalRecord
	 * clears both bits.
	 */
	private static final int TAGFLAG_RECORD = (1 << 5) + (1 << 8);
	private static final int TAGFLAG_VSCOUNT = (1 << 8);

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if ((currentTag & TAGFLAG_RECORD) == TAGFLAG_RECORD) {
			String str = new String(ch, start, length);
			// Empty text gives 0; non-numeric text throws NumberFormatException, which ends the
			// parse.
			totalRecord = TextUtils.isEmpty(str) ? 0 : Integer.parseInt(str);
		} else if ((currentTag & TAGFLAG_VSCOUNT) == TAGFLAG_VSCOUNT) {
			String str = new String(ch, start, length);
			vsCount = Integer.parseInt(str);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.compareTo("totalRecord") == 0) {
			currentTag &= ~TAGFLAG_RECORD;
		} else if (localName.compareTo("vs") == 0) {
			currentTag &= ~TAGFLAG_VSCOUNT;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		super.startElement(uri, localName, qName, atts);
		if (localName.compareTo("totalRecord") == 0) {
			currentTag |= TAGFLAG_RECORD;
		} else if (localName.compareTo("vs") == 0) {
			currentTag |= TAGFLAG_VSCOUNT;
		}
	}

}

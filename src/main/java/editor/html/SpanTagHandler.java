/*
 * Acts as a tag handler for Html.fromHtml, but on its first call it installs itself as the SAX
 * ContentHandler of the reader, so from then on it receives every element and character event and
 * writes directly into the output. Opening tags leave zero-width marker spans (the marker classes
 * or a StyleInfo) at the current end of the output. Closing tags find the last marker of the same
 * kind, remove it and set the real span over the text added since. The mode field selects
 * behaviour: mode 3 only tracks emoticon tags and rewrites their text through ZyEditorHelper, mode
 * 1 creates SizedEmotSpan emoticons sized by width, and any other mode creates plain EmotSpan.
 * When a ParserResultInfo is given, it supplies the book and picture lists that reference numbers
 * index into.
 */
package editor.html;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import app.util2.StringUtil;

import editor.emot.EmotSpan;
import editor.emot.SizedEmotSpan;
import editor.span.BookSpan;
import editor.span.ImageSpan;

import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.XMLReader;

public class SpanTagHandler implements Html.TagHandler, ContentHandler
{
	public static final String BOOK_CLOSE_SUFFIX = "$}";
	public static final String IMG_CLOSE_SUFFIX = "$}";
	public static final String KEY_FONT_WEIGHT = "font-weight";
	public static final String KEY_FONT_STYLE = "font-style";
	public static final String KEY_COLOR = "color";
	public static final String KEY_FONT_SIZE = "font-size";
	public static final String VALUE_BOLD = "bold";
	public static final String VALUE_ITALIC = "italic";
	public static final String EMOT_TAG = "zyemot";
	public static final String PARAGRAPH_TAG = "";
	public static final String LINE_BREAK_TAG = "";
	public static final String OPEN_BOOK_TAG = "";
	public static final String OPEN_IMG_TAG = "";
	/**
	 * May be null; book and image tags then get no span.
	 */
	public ParserResultInfo info;
	/**
	 * Set on the first handleTag call; every later event appends to or spans this builder.
	 */
	public SpannableStringBuilder output;
	public int mode;
	/**
	 * -1 from the shorter constructors; only a positive width is applied to sized emoticons.
	 */
	public int width;
	/**
	 * Read and written only in mode 3, between the opening and closing emoticon tags.
	 */
	public boolean inEmotTag;

	/**
	 * Defaults to mode 1, width -1 and no ParserResultInfo.
	 */
	public SpanTagHandler()
	{
		this(1);
	}

	public SpanTagHandler(int type)
	{
		this(type, -1);
	}

	public SpanTagHandler(int type, int width)
	{
		this(type, width, null);
	}

	public SpanTagHandler(int type, int width, ParserResultInfo bookInfo)
	{
		mode = type;
		this.width = width;
		info = bookInfo;
	}

	@Override
	public void characters(char[] buffer, int start, int len)
	{
		// Copies buffer[start, start + len) into a string before deciding how to append it.
		StringBuilder chars = new StringBuilder();

		for (int i = 0; i < len; i++)
		{
			chars.append(buffer[i + start]);
		}

		// mode 3 only converts the text inside emoticon tags
		if (3 == mode && inEmotTag)
		{

			// Outside an emoticon tag, mode 3 keeps the text unchanged through the else branch.
			output.append(ZyEditorHelper.getEmotSimpleFormat(chars.toString()));
		}
		else
		{
			String content = chars.toString();

			// the placeholders for < and > are empty strings in this copy: an empty pattern would put the
			// character between every two characters of the text, so nothing is replaced

			output.append(content);
		}
	}

	@Override
	public void endDocument()
	{
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		closeTag(localName);
	}

	@Override
	public void endPrefixMapping(String prefix)
	{
	}

	/**
	 * Html.fromHtml calls this for tags it does not know. After the content handler is swapped,
	 * Html's own converter receives no further events, so the remaining tags, standard ones
	 * included, go through openTag and closeTag here, and tags not listed there add only their
	 * text. The tag that triggered the swap is never seen by openTag, but its end event does reach
	 * closeTag.
	 */
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
	{
		this.output = (SpannableStringBuilder) output;

		xmlReader.setContentHandler(this);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}

	@Override
	public void processingInstruction(String target, String data)
	{
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
	}

	@Override
	public void skippedEntity(String name)
	{
	}

	@Override
	public void startDocument()
	{
	}

	@Override
	public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes)
	{
		openTag(localName, attributes);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
	{
	}

	/**
	 * In mode 3 only the emoticon tag is noticed, and only to set inEmotTag; no spans or breaks
	 * are added.
	 */
	private void openTag(String tag, org.xml.sax.Attributes attributes)
	{
		if (3 == mode)
		{
			if (tag.equalsIgnoreCase(EMOT_TAG))
			{
				inEmotTag = true;
			}
		}
		else
		{
			if (tag.equalsIgnoreCase(LINE_BREAK_TAG))
			{
				// the break is added when the tag closes
			}
			else if (tag.equalsIgnoreCase(PARAGRAPH_TAG))
			{
				// Paragraph and div tags request a paragraph break on both opening and closing, so
				// a block is set off from the text before and after it.
				appendParagraphBreak(output);
			}
			else if (tag.equalsIgnoreCase("div"))
			{
				appendParagraphBreak(output);
			}
			else if (tag.equalsIgnoreCase("span"))
			{
				parseStyle(output, attributes);
			}
			else if (tag.equalsIgnoreCase(EMOT_TAG))
			{
				pushSpan(output, new EmotMarker());
			}
			else if (tag.equalsIgnoreCase(OPEN_BOOK_TAG))
			{
				pushSpan(output, new BookMarker());
			}
			else if (tag.equalsIgnoreCase(OPEN_IMG_TAG))
			{
				pushSpan(output, new ImageMarker());
			}
		}
	}

	/**
	 * Markers are matched by kind rather than by nesting: each closing tag finishes whichever
	 * marker of its kind getSpans lists last.
	 */
	private void closeTag(String tag)
	{
		if (3 == mode)
		{
			if (tag.equalsIgnoreCase(EMOT_TAG))
			{

				inEmotTag = false;
			}
		}
		else
		{
			if (tag.equalsIgnoreCase(LINE_BREAK_TAG))
			{
				appendLineBreak(output);
			}
			else if (tag.equalsIgnoreCase(PARAGRAPH_TAG))
			{
				appendParagraphBreak(output);
			}
			else if (tag.equalsIgnoreCase("div"))
			{
				appendParagraphBreak(output);
			}
			else if (tag.equalsIgnoreCase("span"))
			{
				applyStyleSpans(output);
			}
			else if (tag.equalsIgnoreCase(EMOT_TAG))
			{
				finishEmotSpan(output, mode, width);
			}
			else if (tag.equalsIgnoreCase(OPEN_BOOK_TAG))
			{
				finishBookSpan(output, info);
			}
			else if (tag.equalsIgnoreCase(OPEN_IMG_TAG))
			{
				finishImageSpan(output, info);
			}
		}
	}

	/**
	 * The text between the emoticon marker and the end of the output becomes the emoticon's
	 * source. If no text was added, the method returns before removeSpan, so the marker stays and
	 * no span is created.
	 */
	public static void finishEmotSpan(SpannableStringBuilder output, int mode, int width)
	{
		Object marker = lastSpanOf(output, EmotMarker.class);

		if (marker == null)
		{
			return;
		}

		int where = output.getSpanStart(marker);
		int len = output.length();

		if (where < 0 || len <= where)
		{
			return;
		}

		output.removeSpan(marker);

		String txt = output.subSequence(where, len).toString();
		if (1 == mode)
		{
			SizedEmotSpan span = new SizedEmotSpan(txt);

			if (width > 0)
			{
				span.setSize(width);
			}

			output.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			EmotSpan span = new EmotSpan(txt);
			output.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * The text inside the book tags is handed to buildBookSpan. The marker is removed once text
	 * exists, even if no span is created.
	 */
	public static void finishBookSpan(SpannableStringBuilder output, ParserResultInfo bookInfo)
	{
		Object marker = lastSpanOf(output, BookMarker.class);

		if (marker == null)
		{
			return;
		}

		int where = output.getSpanStart(marker);
		int len = output.length();

		if (where < 0 || len <= where)
		{
			return;
		}

		output.removeSpan(marker);

		String html = output.subSequence(where, len).toString();

		BookSpan span = buildBookSpan(html, bookInfo);

		if (span != null)
		{
			output.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static void finishImageSpan(SpannableStringBuilder output, ParserResultInfo imgInfo)
	{
		Object marker = lastSpanOf(output, ImageMarker.class);

		if (marker == null)
		{
			return;
		}

		int where = output.getSpanStart(marker);
		int len = output.length();

		if (where < 0 || len <= where)
		{
			return;
		}

		output.removeSpan(marker);

		String html = output.subSequence(where, len).toString();

		ImageSpan span = buildImageSpan(html, imgInfo);

		if (span != null)
		{
			output.setSpan(span, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

	}

	/**
	 * Skips the first four characters and reads the digits up to BOOK_CLOSE_SUFFIX as a 1-based
	 * index into bookList. For example, "2" selects bookList.get(1). A missing suffix, a
	 * non-number or an index outside the list throws, which is caught, and the method returns
	 * null.
	 */
	public static BookSpan buildBookSpan(String html, ParserResultInfo bookInfo)
	{
		BookSpan span = null;

		if (bookInfo != null && bookInfo.bookList != null && bookInfo.bookList.size() > 0)
		{
			if (!StringUtil.isEmpty(html))
			{
				String szIndex = "";

				try
				{
					szIndex = html.substring(4, html.indexOf(BOOK_CLOSE_SUFFIX));

					int bookInfoIndex = Integer.parseInt(szIndex);

					BookInsertInfo bookInsertInfo = bookInfo.bookList.get(bookInfoIndex - 1);

					if (bookInsertInfo != null)
					{
						span = new BookSpan(bookInsertInfo);
					}
				}
				catch (Exception e)
				{

				}
			}
		}

		return span;
	}

	/**
	 * Same parsing as buildBookSpan, but it indexes picList and creates an ImageSpan.
	 */
	public static ImageSpan buildImageSpan(String html, ParserResultInfo imgInfo)
	{
		ImageSpan span = null;

		if (imgInfo != null && imgInfo.picList != null && imgInfo.picList.size() > 0)
		{
			if (!StringUtil.isEmpty(html))
			{
				String szIndex = "";

				try
				{
					szIndex = html.substring(4, html.indexOf(IMG_CLOSE_SUFFIX));

					int bookInfoIndex = Integer.parseInt(szIndex);
					ImgInsertInfo imgInsertInfo = imgInfo.picList.get(bookInfoIndex - 1);

					if (imgInsertInfo != null)
					{
						span = new ImageSpan(imgInsertInfo);
					}
				}
				catch (Exception e)
				{

				}
			}
		}

		return span;
	}

	/**
	 * Splits the style attribute into declarations at ';' and each declaration into key and value
	 * at ':'. Entries without exactly one ':' are skipped, and keys and values are compared
	 * ignoring case.
	 */
	public static void parseStyle(SpannableStringBuilder output, org.xml.sax.Attributes attributes)
	{
		String styleAttr = attributes.getValue("style");

		if (StringUtil.isEmpty(styleAttr))
		{
			return;
		}

		String[] styles = styleAttr.split(";");
		StyleInfo styleInfo = new StyleInfo();

		for (String style : styles)
		{
			String[] attr = style.split(":");

			if (attr.length == 2)
			{
				String key = attr[0].trim();
				String value = attr[1].trim();

				if (KEY_FONT_WEIGHT.equalsIgnoreCase(key))
				{
					if (VALUE_BOLD.equalsIgnoreCase(value))
					{
						styleInfo.isBold = true;
					}
				}
				else if (KEY_FONT_STYLE.equalsIgnoreCase(key))
				{
					if (VALUE_ITALIC.equalsIgnoreCase(value))
					{
						styleInfo.isItalic = true;
					}
				}
				else if (KEY_FONT_SIZE.equalsIgnoreCase(key))
				{
					if (value.endsWith(""))
					{
						try
						{
							styleInfo.hasSize = true;
							// Drops the last two characters before parsing, so a value of "16px"
							// gives size 16.
							styleInfo.size = Integer.parseInt(value.substring(0, value.length() - 2));
						}
						catch (Exception e)
						{

						}
					}
				}
				else if (KEY_COLOR.equalsIgnoreCase(key))
				{
					if (value.startsWith("#"))
					{
						try
						{
							styleInfo.hasColor = true;
							// Color.parseColor accepts #RRGGBB or #AARRGGBB; any other form throws
							// IllegalArgumentException, which is caught here.
							styleInfo.color = Color.parseColor(value);
						}
						catch (Exception e)
						{

						}
					}
				}
			}
		}

		int len = output.length();
		// The StyleInfo itself is the zero-width marker, which carries the parsed style to
		// applyStyleSpans when the span tag closes.
		output.setSpan(styleInfo, len, len, Spannable.SPAN_MARK_MARK);
	}

	/**
	 * Creates one span for each flag set in the last StyleInfo marker, each covering the text
	 * appended since that marker.
	 */
	public static void applyStyleSpans(SpannableStringBuilder output)
	{
		Object marker = lastSpanOf(output, StyleInfo.class);

		if (marker == null)
		{
			return;
		}

		int where = output.getSpanStart(marker);
		int len = output.length();

		if (where < 0 || len <= where)
		{
			return;
		}

		output.removeSpan(marker);

		StyleInfo styleInfo = (StyleInfo) marker;

		if (styleInfo.isBold)
		{
			output.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (styleInfo.isItalic)
		{
			output.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (styleInfo.hasColor)
		{
			output.setSpan(new ForegroundColorSpan(styleInfo.color), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (styleInfo.hasSize)
		{
			output.setSpan(new AbsoluteSizeSpan(styleInfo.size), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Returns null when text has no span of the kind; otherwise it returns the one getSpans lists
	 * last.
	 */
	public static Object lastSpanOf(Spanned text, Class kind)
	{
		Object[] spans = text.getSpans(0, text.length(), kind);

		if (spans.length == 0)
		{
			return null;
		}

		return spans[spans.length - 1];
	}

	/**
	 * SPAN_MARK_MARK keeps the zero-width marker at the position where it was set while later text
	 * is appended after it, so getSpanStart later gives the position where the tag's text begins.
	 */
	public static void pushSpan(SpannableStringBuilder output, Object mark)
	{
		int len = output.length();

		output.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
	}

	public static void appendLineBreak(SpannableStringBuilder output)
	{
		output.append("\n");
	}

	/**
	 * Makes a non-empty output end with exactly two newlines without adding a third. "ab" becomes
	 * "ab\n\n", "ab\n" gets one more '\n', "ab\n\n" is left alone, and empty output gets nothing,
	 * so no blank lines appear at the start.
	 */
	public static void appendParagraphBreak(SpannableStringBuilder output)
	{
		int len = output.length();

		if (len >= 1 && output.charAt(len - 1) == '\n')
		{
			if (len >= 2 && output.charAt(len - 2) == '\n')
			{
				return;
			}

			output.append("\n");

			return;
		}

		if (len != 0)
		{
			output.append("\n\n");
		}
	}

	/**
	 * Instances only mark where an emoticon tag's text begins; using a separate class for each
	 * kind lets lastSpanOf find each kind independently.
	 */
	public static class EmotMarker
	{

	}

	public static class BookMarker
	{

	}

	public static class ImageMarker
	{

	}

	/**
	 * Used both as the marker span for an open span tag and, in HtmlConverter.appendRuns, as the
	 * set of styles collected for one run. color holds an ARGB int, and size holds the pixel value
	 * that AbsoluteSizeSpan(int) uses.
	 */
	public static class StyleInfo
	{
		public boolean isBold;
		public boolean isItalic;
		public boolean hasColor;
		public boolean hasSize;
		public int color;
		public int size;
	}
}

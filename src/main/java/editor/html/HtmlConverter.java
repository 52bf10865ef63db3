/*
 * Converts between HTML-like markup and Android Spanned text in both directions. Parsing passes
 * the source through unescapeQuotes and then the platform Html.fromHtml with a SpanTagHandler,
 * which builds the custom spans. parseInfo also hands a ParserResultInfo to the handler so book
 * and image references can be resolved against its lists. Serialising walks a Spanned in three
 * nested passes: appendParagraphs splits it at paragraph-style transitions, appendLines splits
 * each piece at runs of newlines, and appendRuns splits each line at character-style transitions.
 * All output is written into the shared contentBuilder of one ParserResultInfo, which fromSpanned
 * finally copies into content.
 */
package editor.html;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;

import editor.emot.EmotSpan;
import editor.emot.SizedEmotSpan;
import editor.span.BookSpan;
import editor.span.ImageSpan;

public class HtmlConverter
{
    /**
     * The handler gets no ParserResultInfo here, so book and image tags have no list to resolve
     * against and produce no spans.
     */
    public static Spanned parseHtml(String src, int tagHandleType, int emotSpanWidth)
    {
        return Html.fromHtml(unescapeQuotes(src), null, new SpanTagHandler(tagHandleType, emotSpanWidth));
    }

    /**
     * A null info is parsed as empty text and also reaches the handler as null; otherwise
     * info.content is parsed and info supplies the book and picture lists.
     */
    public static Spanned parseInfo(ParserResultInfo info, int tagHandleType, int emotSpanWidth)
    {
        String content = "";

        if (info != null)
        {
            content = info.content;
        }

        return Html.fromHtml(unescapeQuotes(content), null, new SpanTagHandler(tagHandleType, emotSpanWidth, info));
    }

    /**
     * replaceAll takes a regular expression, but "&quot;" has no metacharacters, so each literal
     * occurrence is replaced; the StringBuilder only copies the result.
     */
    public static String unescapeQuotes(String content)
    {
        if (content == null)
        {
            content = "";
        }

        String tempResult = content.replaceAll("&quot;", "\"");
        StringBuilder sb = new StringBuilder();

        sb.append(tempResult);

        return sb.toString();
    }

    /**
     * While walking the text, addBook and addImg register each book and image span in info, so the
     * returned object carries both the markup and the lists that its references index into.
     */
    public static ParserResultInfo fromSpanned(Spanned text)
    {
        ParserResultInfo info = new ParserResultInfo();

        appendParagraphs(info, text);
        info.content = info.contentBuilder.toString();
        return info;
    }

    /**
     * nextSpanTransition returns the next position after i where a ParagraphStyle span starts or
     * ends, or text.length() if there is none, so the loop always advances; text with no paragraph
     * spans is handled as one piece.
     */
    public static void appendParagraphs(ParserResultInfo info, Spanned text)
    {
        int next;

        for (int i = 0; i < text.length(); i = next)
        {
            next = text.nextSpanTransition(i, text.length(), ParagraphStyle.class);
            appendLines(info, text, i, next);
        }
    }

    /**
     * Each line is passed on without its trailing newline run, together with the number of those
     * newlines. For "ab\n\ncd" over [0,6), the first pass finds '\n' at 2, consumes up to 4 with
     * nl=2 and calls appendRuns on [0,2) with 2; the second finds none, so next=6, nl=0 and [4,6)
     * is sent with 0.
     */
    public static void appendLines(ParserResultInfo info, Spanned text, int start, int end)
    {
        int last = start;

        while (last < end)
        {
            int next = TextUtils.indexOf(text, '\n', last, end);

            if (next < 0)
            {
                next = end;
            }

            int nl = 0;

            while (next < end && text.charAt(next) == '\n')
            {
                next++;
                nl++;
            }

            appendRuns(info, text, last, next - nl, nl);
            last = next;
        }
    }

    /**
     * For each character-style run, the loop either writes emoticon, book or image tags in place
     * of the run's text, or writes the escaped text wrapped in a span whose style attribute lists
     * the collected CSS. After all runs it adds one line-break tag per newline counted by
     * appendLines.
     */
    public static void appendRuns(ParserResultInfo info, Spanned text, int start, int end, int newLineCount)
    {
        int next;

        for (int i = start; i < end; i = next)
        {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);

            // Because the run lies between two adjacent transitions, every non-empty span returned
            // covers the whole run, so its style applies uniformly.
            CharacterStyle[] styles = text.getSpans(i, next, CharacterStyle.class);
            SpanTagHandler.StyleInfo styleInfo = new SpanTagHandler.StyleInfo();
            boolean needSpan = false;
            // emoticons, books and images are written as their own tags instead of the text run
            boolean hasSpecial = false;

            for (int j = 0; j < styles.length; j++)
            {
                if (styles[j] instanceof StyleSpan)
                {
                    int s = ((StyleSpan) styles[j]).getStyle();

                    if ((s & Typeface.BOLD) != 0)
                    {
                        styleInfo.isBold = true;

                        needSpan = true;
                    }

                    if ((s & Typeface.ITALIC) != 0)
                    {
                        styleInfo.isItalic = true;

                        needSpan = true;
                    }
                }
                else if (styles[j] instanceof ForegroundColorSpan)
                {
                    styleInfo.hasColor = true;
                    styleInfo.color = ((ForegroundColorSpan) styles[j]).getForegroundColor();
                    needSpan = true;
                }
                else if (styles[j] instanceof AbsoluteSizeSpan)
                {
                    styleInfo.hasSize = true;
                    styleInfo.size = ((AbsoluteSizeSpan) styles[j]).getSize();
                    needSpan = true;
                }
                else if (styles[j] instanceof SizedEmotSpan)
                {
                    hasSpecial = true;
                    info.contentBuilder.append("<" + SpanTagHandler.EMOT_TAG + ">");
                    info.contentBuilder.append(((SizedEmotSpan) styles[j]).getSource());
                    info.contentBuilder.append("</" + SpanTagHandler.EMOT_TAG + ">");
                }
                else if (styles[j] instanceof EmotSpan)
                {
                    hasSpecial = true;
                    info.contentBuilder.append("<" + SpanTagHandler.EMOT_TAG + ">");
                    info.contentBuilder.append(((EmotSpan) styles[j]).getSource());
                    info.contentBuilder.append("</" + SpanTagHandler.EMOT_TAG + ">");
                }
                else if (styles[j] instanceof BookSpan)
                {
                    hasSpecial = true;

                    // Only a positive index from addBook produces a reference; buildBookSpan later
                    // reads that number back and treats it as a 1-based position in bookList.
                    int bookIndex = info.addBook((BookSpan) styles[j]);

                    if (bookIndex > 0)
                    {
                        info.contentBuilder.append(SpanTagHandler.OPEN_BOOK_TAG);
                        info.contentBuilder.append("");
                        info.contentBuilder.append(bookIndex);
                        info.contentBuilder.append(SpanTagHandler.BOOK_CLOSE_SUFFIX);
                        info.contentBuilder.append("");
                    }
                }
                else if (styles[j] instanceof ImageSpan)
                {
                    hasSpecial = true;

                    // Same scheme as books: a positive index from addImg is written, and
                    // buildImageSpan reads it back as a 1-based position in picList.
                    int imgIndex = info.addImg((ImageSpan) styles[j]);

                    if (imgIndex > 0)
                    {
                        info.contentBuilder.append(SpanTagHandler.OPEN_IMG_TAG);
                        info.contentBuilder.append("");
                        info.contentBuilder.append(imgIndex);
                        info.contentBuilder.append(SpanTagHandler.IMG_CLOSE_SUFFIX);
                        info.contentBuilder.append("");
                    }
                }
            }

            // A single special span in the run suppresses both the text and the style wrapper, so
            // bold or colour on an emoticon, book or image is not written out.
            if (!hasSpecial)
            {
                if (needSpan)
                {
                    info.contentBuilder.append("<span style=\"");

                    StringBuilder css = new StringBuilder();

                    if (styleInfo.isBold)
                    {
                        css.append(SpanTagHandler.KEY_FONT_WEIGHT);
                        css.append(":");
                        css.append(SpanTagHandler.VALUE_BOLD);
                        css.append(";");
                    }

                    if (styleInfo.isItalic)
                    {
                        css.append(SpanTagHandler.KEY_FONT_STYLE);
                        css.append(":");
                        css.append(SpanTagHandler.VALUE_ITALIC);
                        css.append(";");
                    }

                    if (styleInfo.hasColor)
                    {
                        // Adding 0x1000000 to an opaque ARGB colour wraps the alpha byte to zero,
                        // so red 0xFFFF0000 becomes 0x00FF0000 and prints as "ff0000".
                        String hex = Integer.toHexString(0x1000000 + styleInfo.color);

                        while (hex.length() < 6)
                        {
                            hex = "" + hex;
                        }

                        css.append(SpanTagHandler.KEY_COLOR);
                        css.append(":#");
                        css.append(hex);
                        css.append(";");
                    }

                    if (styleInfo.hasSize)
                    {
                        String hex = Integer.toHexString(0x1000000 + styleInfo.color);

                        while (hex.length() < 6)
                        {
                            hex = "" + hex;
                        }

                        css.append(SpanTagHandler.KEY_FONT_SIZE);
                        css.append(":");
                        css.append(styleInfo.size);
                        css.append("");
                    }

                    String definition = css.toString();

                    // Removes the last character of the declarations, which is the ';' ending a
                    // bold, italic or colour entry; bold plus red gives
                    // style="font-weight:bold;color:#ff0000".
                    info.contentBuilder.append(definition.substring(0, definition.length() - 1));
                    info.contentBuilder.append("\">");
                }

                appendEscaped(info.contentBuilder, text, i, next);

                if (needSpan)
                {
                    info.contentBuilder.append("</span>");
                }
            }
        }

        for (int k = 0; k < newLineCount; k++)
        {
            info.contentBuilder.append(SpanTagHandler.LINE_BREAK_TAG);
        }
    }

    /**
     * Copies input[start, end) into out one character at a time, writing '<' and '>' as their own
     * replacement strings and every other character unchanged.
     */
    public static void appendEscaped(StringBuilder out, CharSequence input, int start, int end)
    {
        for (int i = start; i < end; i++)
        {
            char c = input.charAt(i);

            if (c == '<')
            {
                out.append("");
            }
            else if (c == '>')
            {
                out.append("");
            }
            else
            {
                out.append(c);
            }
        }
    }
}

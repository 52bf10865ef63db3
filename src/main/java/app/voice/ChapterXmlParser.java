/*
 * Turns an XML chapter list into MediaChapterItem objects, one for each <cp> element in document
 * order. The first freeCount items are marked free. Each recognised child element fills one field,
 * duration is converted from seconds to milliseconds, and a zero size for a bitrate variant leaves
 * that field at its default. A malformed value throws, and a list with no chapters ends in a
 * JSONException instead of an empty result.
 */
package app.voice;

import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChapterXmlParser {

    public static List<MediaChapterItem> parseChapterList(String response, int freeCount) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // getBytes with no argument encodes using the platform default charset before the XML
        // parser reads the bytes.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
        Element element = builder.parse(inputStream).getDocumentElement();

        List<MediaChapterItem> chapterList = new ArrayList<MediaChapterItem>();
        // getElementsByTagName matches <cp> at any depth below the root, not only direct children.
        NodeList itemNodes = element.getElementsByTagName("cp");

        for (int i = 0; i < itemNodes.getLength(); i++) {
            NodeList childNodes = ((Element) itemNodes.item(i)).getChildNodes();

            MediaChapterItem chapter = new MediaChapterItem();
            // With freeCount 3, items at indexes 0 to 2 are free. A zero or negative freeCount
            // marks none.
            if (i < freeCount) {
                chapter.mIsFree = true;
            }

            for (int childIndex = 0; childIndex < childNodes.getLength(); childIndex++) {
                Node childNode = childNodes.item(childIndex);
                // Skips the whitespace text and comment nodes between child elements.
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if ("chapterId".equals(childNode.getNodeName())) {
                    // An empty element (no first child) or text that is not a number throws here
                    // and aborts the whole list.
                    chapter.mChapterId = Integer.parseInt(childNode.getFirstChild().getNodeValue());
                } else if ("title".equals(childNode.getNodeName())) {
                    chapter.mChapterName = childNode.getFirstChild().getNodeValue();
                } else if ("size".equals(childNode.getNodeName())) {
                    chapter.mSize = Long.parseLong(childNode.getFirstChild().getNodeValue());
                } else if ("duration".equals(childNode.getNodeName())) {
                    // Seconds become milliseconds, so 90 becomes 90000. A value above about
                    // 2,147,483 seconds overflows int.
                    chapter.setDuration(Integer.parseInt(childNode.getFirstChild().getNodeValue()) * 1000);
                } else if ("size_32".equals(childNode.getNodeName())) {
                    long size_32 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                    // Zero is treated as absent, so the field keeps whatever MediaChapterItem
                    // starts with.
                    if (size_32 != 0) {
                        chapter.size_32 = size_32;
                    }
                } else if ("size_128".equals(childNode.getNodeName())) {
                    long size_128 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                    if (size_128 != 0) {
                        chapter.size_128 = size_128;
                    }
                } else if ("acc_size_16".equals(childNode.getNodeName())) {
                    long size_16 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                    if (size_16 != 0) {
                        chapter.acc_size_16 = size_16;
                    }
                } else if ("acc_size_64".equals(childNode.getNodeName())) {
                    long size_64 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                    if (size_64 != 0) {
                        chapter.acc_size_64 = size_64;
                    }
                }
            }
            chapterList.add(chapter);
        }

        // Callers never receive an empty list, because zero chapters is reported as an exception.
        if (chapterList.size() == 0) {
            throw new JSONException("The number of chapters 0");
        }
        return chapterList;
    }

}

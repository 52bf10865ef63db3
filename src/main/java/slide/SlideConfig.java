/*
 * Parses slide-menu XML with a SAX handler into a list of SlideLine objects; each line holds Slide
 * entries, and each slide holds Plugin2 entries. parse resets slideLines and runs the inner
 * handler, which fills that list and the resources-level fields apkVersion, banner and bannerUrl.
 * It then decides whether the result counts as usable data. Between startElement and endElement
 * the handler keeps the line, slide and plugin under construction, so the nesting order in the XML
 * decides where each object is attached.
 */
package slide;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.util2.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 滑动菜单配置
 */

public class SlideConfig implements Serializable {
    public static final long serialVersionUID = 7835803744671770999L;
    public static final String TAG_RESOURCES = "resources";
    public static final String TAG_SLIDE_LINE = "SlideLine";
    public static final String TAG_SLIDE = "Slide";
    public static final String TAG_PLUGIN = "Plugin";

    public static final String ATTR_SLIDE_NAME = "SlideName";
    public static final String ATTR_SLIDE_ICON_NAME = "SlideIconName";
    public static final String ATTR_SLIDE_ICON_URL = "SlideIconUrl";
    public static final String ATTR_SLIDEBAR_TYPE = "SlidebarType";

    public static final String ATTR_SLIDE_URL = "SlideURL";
    public static final String ATTR_SLIDE_INTRODUCE = "SlideIntroduce";
    public static final String ATTR_HOR_LINE_POSITION = "horLinePosition";
    public static final String ATTR_APK_VERSION = "apkVersion";
    public static final String ATTR_BANNER = "banner";
    public static final String ATTR_BANNER_URL = "bannerUrl";
    public static final String ATTR_ID="id";

    /**
     * Bit values 1, 2 and 4 mark an open SlideLine, Slide or Plugin; the handler sets a bit on the
     * start tag and clears it on the end tag.
     */
    public static final int FLAG_LINE = 0x1;
    public static final int FLAG_SLIDE = FLAG_LINE << 1;
    public static final int FLAG_PLUGIN = FLAG_LINE << 2;
    public ArrayList<SlideLine> slideLines;
    public String apkVersion;
    public String banner = "";
    public String bannerUrl = "";

    public String getBannerUrl() {
        return bannerUrl;
    }

    public boolean isEmpty() {
        return slideLines == null || slideLines.isEmpty();
    }

    public ArrayList<SlideLine> getSlideLines() {
        return slideLines;
    }

    /**
     * Returns true only when the stream parses without an exception and yields at least one line.
     * For non-asset input it also requires apkVersion to be absent or to contain
     * Device.APP_UPDATE_VERSION. A null stream returns false and leaves slideLines as an empty
     * list.
     */
    public boolean parse(InputStream is, boolean isAssets) {
        // The list is reset before the null check so callers always get a non-null list; a parse
        // that fails part-way keeps the lines it added before the error.
        slideLines = new ArrayList<SlideLine>();
        boolean hasData = false;
        try {
            if (is == null) {
                return false;
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true); // localName is only filled in by a namespace-aware parser
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, new MyHandler());
            if (isAssets) {
                hasData = !slideLines.isEmpty();
            } else {
                // Example: apkVersion "a,b" with update version "b" passes, and a resources tag
                // without apkVersion leaves it null, which also passes.
                if ((apkVersion == null || apkVersion
                        .contains(Device.APP_UPDATE_VERSION))
                        && !slideLines.isEmpty()) {
                    hasData = true;
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // The stream is closed here in every case, so a caller that passes a stream hands
            // ownership of it to this method.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LOG.e(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasData;
    }

    private class MyHandler extends DefaultHandler {
        private SlideLine currentLine;
        private Slide currentSlide;
        private Plugin2 currentPlugin;
        private int flags;

        @Override
        public void startDocument() {
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // At the end of a SlideLine the finished line is appended to the config's list, so
            // lines keep document order.
            if (localName.compareTo(TAG_SLIDE_LINE) == 0) {
                flags &= ~FLAG_LINE;
                getSlideLines().add(currentLine);
            } else if (localName.compareTo(TAG_SLIDE) == 0) {
                flags &= ~FLAG_SLIDE;
                // A Slide attaches to the most recently started line; before any SlideLine has
                // started there is no line, and the slide is not kept.
                if (currentLine != null) {
                    currentLine.addSlide(currentSlide);
                }
            } else if (localName.compareTo(TAG_PLUGIN) == 0) {
                flags &= ~FLAG_PLUGIN;
                if (currentSlide != null) {
                    currentSlide.addPlugin(currentPlugin);
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            if (localName.compareTo(TAG_RESOURCES) == 0) {
                // Attributes are read only when the tag has some; getValue gives null for a
                // missing one, which replaces the empty-string defaults of banner and bannerUrl.
                if (attributes.getLength() > 0) {
                    apkVersion = attributes.getValue(ATTR_APK_VERSION);
                    banner = attributes.getValue(ATTR_BANNER);
                    bannerUrl = attributes.getValue(ATTR_BANNER_URL);
                    // Side effect on global state: the horizontal line position goes into APP, not
                    // into this config.
                    APP.mSlideHorLinePosition = attributes.getValue(ATTR_HOR_LINE_POSITION);
                }
            } else if (localName.compareTo(TAG_SLIDE_LINE) == 0) {
                // Each new line resets the flags and clears the slide and plugin under
                // construction, so children of an earlier line cannot carry over into this one.
                flags = 0;
                flags |= FLAG_LINE;
                currentLine = new SlideLine();
                currentSlide = null;
                currentPlugin = null;
            } else if (localName.compareTo(TAG_SLIDE) == 0) {
                flags |= FLAG_SLIDE;
                currentSlide = new Slide(attributes.getValue(ATTR_SLIDE_NAME),
                        attributes.getValue(ATTR_SLIDE_ICON_NAME),
                        attributes.getValue(ATTR_SLIDE_ICON_URL),
                        attributes.getValue(ATTR_SLIDE_URL),
                        attributes.getValue(ATTR_SLIDE_INTRODUCE),
                        attributes.getValue(ATTR_ID),
                        attributes.getValue(ATTR_SLIDEBAR_TYPE));
            } else if (localName.compareTo(TAG_PLUGIN) == 0) {
                flags |= FLAG_PLUGIN;
                String hide = attributes.getValue("hide");
                currentPlugin = new Plugin2();
                currentPlugin.version = attributes.getValue("pluginVersion");
                currentPlugin.url = URL.appendURLParam(attributes.getValue("pluginURL"));
                currentPlugin.showName = attributes.getValue("pluginShowName");
                currentPlugin.name = attributes.getValue("pluginName");
                currentPlugin.crc = attributes.getValue("pluginCRC");
                currentPlugin.iconUrl = attributes.getValue("iconURL");
                currentPlugin.applyVersion = attributes.getValue("applyVersion");
                // hide defaults to 0 when absent or empty; a non-numeric value throws
                // NumberFormatException, which aborts the parse.
                currentPlugin.hide = !StringUtil.isEmpty(hide) ? Integer.parseInt(hide) : 0;
                currentPlugin.id = attributes.getValue("id");
                // A Plugin must sit inside a Slide. With no current slide this throws, and parse
                // returns false.
                currentSlide.pluginFlag = Slide.PLUGIN_FLAG_SET;
            }
        }
    }
}

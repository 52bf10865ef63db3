/*
 * Copies a bundled monospace font into the app's files directory, registers it with FontManager
 * under a name, styles a paint with a TextStyle that names that typeface, and checks that the
 * static font metrics TextStyle exposes match those of the styled paint.
 */
package reader.layout;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import app.core.FontManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** 正文样式套到画笔上: 字号、颜色、字体, 以及按套好的画笔取的字体度量 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextStyleTest {

    @Test
    public void fontMetricsAreThoseOfTheStylesTypeface() throws Exception {
        // The font is written to a real file because FontManager is handed a path, not a stream;
        // REPLACE_EXISTING lets a rerun overwrite the copy an earlier run left behind.
        File font = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mono.ttf");
        try (InputStream in = getClass().getResourceAsStream("/fonts/CutiveMono.ttf")) {
            Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FontManager.getInstance().putFont("等宽", font.getPath());
        try {
            Paint base = new Paint();
            base.setTextSize(40);
            TextStyle style = new TextStyle();
            style.setTypefaceName("等宽");

            Paint target = style.applyTo(new Paint(), base);

            // Expected values come from the paint applyTo returned, so under native graphics mode
            // the test compares against what the real typeface measures, not fixed numbers.
            Paint.FontMetricsInt expected = target.getFontMetricsInt();
            assertEquals(expected.ascent, TextStyle.fontMetrics.ascent);
            assertEquals(expected.descent, TextStyle.fontMetrics.descent);
            assertEquals(expected.top, TextStyle.fontMetrics.top);
            assertEquals(expected.bottom, TextStyle.fontMetrics.bottom);
        } finally {
            // Runs even when an assertion fails, so the registered name does not stay in the
            // FontManager singleton for later tests.
            FontManager.getInstance().defaultFonts.remove("等宽");
        }
    }
}

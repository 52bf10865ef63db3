/*
 * Writes an 800×600 PNG and decodes it into a 300×200 box, once fitted and once cropped.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 按要求的宽高解码图片: 不裁剪时放进这个框, 裁剪时铺满后居中裁成这个框 */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Test
    public void decodedBitmapFitsTheRequestedWidthAndHeight() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", file);

        // Fitting: height limits, 600 → 200 scales by 1/3, so width 800/3 = 266.67, truncated to
        // 266.
        Bitmap fitted = BitmapUtil.decodeScaledBitmap(file.getPath(), 300, 200, false);
        assertEquals(266, fitted.getWidth());
        assertEquals(200, fitted.getHeight());

        // Cropping covers the box: 300/800 = 0.375 beats 200/600, giving 300×225, then cut to
        // 300×200.
        Bitmap cut = BitmapUtil.decodeScaledBitmap(file.getPath(), 300, 200, true);
        assertEquals(300, cut.getWidth());
        assertEquals(200, cut.getHeight());
    }
}

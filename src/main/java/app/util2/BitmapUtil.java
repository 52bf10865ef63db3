/*
 * Static helpers for Android bitmaps. They decode images from files, assets, class resources and
 * URLs with downsampling, and render text and views into bitmaps. They also crop, mask and scale
 * bitmaps, and encode them as PNG or JPEG bytes or files. createBookBackground and
 * createColorBackground compose page backgrounds with nine-patch side strips chosen by the MODE_*
 * constants and look them up in VolleyLoader under keys built from the *_CACHE_KEY_FORMAT strings.
 * Paths starting with /res/raw/ or /assets/ are resolved specially by openStream and
 * decodeFileSafely. Most decode helpers turn OutOfMemoryError into a null result instead of
 * throwing.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.widget.ImageBlur;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class BitmapUtil {
	/**
	 * Border layouts for the background builders; the chosen value also ends each cache key after
	 * the S, so each mode is cached separately. MODE_NONE draws no side strips.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_LEFT = 1;
	public static final int MODE_RIGHT = 2;
	public static final int MODE_BOTH = 3;
	/**
	 * Prefixes are stripped before an asset lookup, so "/assets/a.png" opens asset "a.png".
	 */
	public static final String RES_RAW_PREFIX = "/res/raw/";
	public static final String ASSETS_PREFIX = "/assets/";
	/**
	 * The page key's first field is the path joined with its last-modified time, so a rewritten
	 * file gets a new key; the color key uses the color int.
	 */
	public static final String PAGE_CACHE_KEY_FORMAT = "BG_GL_P%s_W%d_H%d_S%d";
	public static final String COLOR_CACHE_KEY_FORMAT = "BG_GL_C%d_W%d_H%d_S%d";
	/**
	 * Upper bound on outWidth*outHeight/inSampleSize enforced by the loop in decodeScaledBitmap.
	 */
	public static final int MAX_DECODE_PIXELS = 2764800;

	/**
	 * Breaks text into lines no wider than width minus one padding, then draws up to maxline of
	 * them. Returns null for a null paint, empty text or zero lines.
	 */
	public static final Bitmap createTextBitmap(String text, TextPaint paint,
			int backgroundColor, int maxline, int width) {
		if (paint == null || StringUtil.isEmpty(text))
			return null;
		// The 10dp padding is the left inset and is added at both top and bottom, giving padding
		// << 1 of extra height.
		int padding = Util.dipToPixel(APP.getAppContext(), 10);
		ArrayList<String> lines = StringUtil.breakLines(
				paint, text, width - padding);
		int count = lines == null ? 0 : lines.size();
		// A maxline of zero, a negative maxline or one above the line count means all lines: with
		// 5 lines, maxline 0 or 8 gives 5 and maxline 3 gives 3.
		if(maxline <= 0 || maxline > count)
			maxline = count;
		if(maxline == 0)
			return null;
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Row height is the font box plus 10 pixels of spacing.
		int height = fm.bottom - fm.top + 10;
		Bitmap bmp = Bitmap.createBitmap(width, height * maxline + (padding << 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(backgroundColor);
		for(int i = 0; i < maxline; ++i)
			canvas.drawText(lines.get(i), padding, padding + height * i - fm.top, paint);
		return bmp;
	}

	public static final boolean isBitmapInvalid(Bitmap bmp) {
		return null == bmp || bmp.isRecycled();
	}

	public static final void recycleBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
	
	/**
	 * Recycles the input after compressing, so the caller must not use image afterwards;
	 * toPngBytesAndRecycle makes this optional.
	 */
	public static byte[] toPngBytes(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		image.recycle();
		return baos.toByteArray();
	}
	
	/**
	 * Maps an extension to a type number; extensions not listed fall through to 9, the same value
	 * as ebk2 and ebk3.
	 */
	public static int getBookType(String filePath)
	{
		int nRet = 9;
		String strExt = FILE.getExt(filePath).toLowerCase();// lower-case to simplify the checks
		if(strExt.equals("ebk2") || strExt.equals("ebk3")){
			nRet = 9;

		}else if(strExt.equals("epub")){
			nRet = 5;

		}else if(strExt.equals("txt")){
			nRet = 1;

		}else if(strExt.equals("umd")){
			nRet = 2;
		}
		
		return nRet;
	}
	
	/**
	 * Returns a stream the caller must close, or null when opening fails.
	 */
	public static final InputStream openStream(String path) {
		InputStream is = null;
		try {
			if (path.startsWith(RES_RAW_PREFIX))
			{
				is = BitmapUtil.class
						.getResourceAsStream(path);
				if(is != null)
					return is;
				try
				{
					is = APP.getAppContext().getAssets().open(
							path.substring(RES_RAW_PREFIX.length()));
				} 
				catch(Exception e)
				{
					
				}
			}
			else if (path.startsWith(ASSETS_PREFIX))
			{
				is = APP.getAppContext().getAssets().open(
						path.substring(ASSETS_PREFIX.length()));
			}
			else
				is = new FileInputStream(path);
		} catch (Exception e) {
			return null;
		}
		return is;
	}
	
	/**
	 * The type argument is not used; the same transparent drawable is returned through
	 * VolleyLoader.
	 */
	public static Bitmap getTransparentBitmap(int type) {
        return VolleyLoader.getInstance().get(APP.getAppContext(),
                R.drawable.transparent);
    }
	

    /**
     * Scales both axes by factor with filtering, for example 200x100 at 0.5 gives 100x50.
     */
    public static Bitmap scaleBitmap(Bitmap origin, float factor) {
        Matrix matrix = new Matrix();
        matrix.postScale(factor, factor);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmapXY(Bitmap origin, float fx, float fy) {
        Matrix matrix = new Matrix();
        matrix.postScale(fx, fy);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }

	
	/**
	 * Black 18px left-aligned text on white; maxline -1 means every line is drawn.
	 */
	public static final Bitmap createTextBitmap(String text, int width) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(18);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		return createTextBitmap(text, paint, Color.WHITE, -1, width);
	}
	
	/**
	 * Recycles the bitmap behind a BitmapDrawable. When it has none, only its callback is cleared.
	 * Other drawable types are left untouched.
	 */
	public static void recycleDrawable(Drawable d){
		if(d != null && d instanceof BitmapDrawable){
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			if(bitmap != null){
				bitmap.recycle();
			} else {
				d.setCallback(null);
			}
		}
	}

	public static final Bitmap createColoredTextBitmap(String text, int bkcolor, int color, int size, int maxline, int width) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		return createTextBitmap(text, paint, bkcolor, maxline, width);
	}

    // Renders the view (with its background) into a bitmap of its measured size
    public static Bitmap captureView(View v) {
        // A zero measured size or an OutOfMemoryError while creating the bitmap yields null. A
        // failure while drawing is only logged, and the partly drawn bitmap is still returned.
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            try {
                Drawable d = v.getBackground();
                if (d != null) {
                    d.draw(canvas);
                }
                v.draw(canvas);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } catch (OutOfMemoryError e) {
            LOG.e(e);
            System.gc();
        } catch (Throwable e) {
            LOG.e(e);
        }
        return output;
    }

    public final static String saveBitmapAsJpeg(Bitmap b, String filename) {
        return saveBitmapAsJpeg(b, filename, 100);
    }

    /**
     * Returns filename on success and "" when the bitmap is null or recycled or when opening the
     * file throws.
     */
    public final static String saveBitmapAsJpeg(Bitmap b, String filename, int quality) {
        BufferedOutputStream os = null;
        try {
            if (isBitmapInvalid(b)) {
                return "";
            }
            FILE.createEmptyFile(filename);
            os = new BufferedOutputStream(new FileOutputStream(filename));
            b.compress(Bitmap.CompressFormat.JPEG, quality, os);

        } catch (Exception e) {
            return "";
        } finally {
            // Runs on every exit, including the early return before os is assigned.
            FILE.close(os);
        }

        return filename;
    }

    /**
     * Decodes in stages: bounds only, then a subsampled decode, then an exact scale, then an
     * optional centered crop to width x height. Returns null for bad arguments, a failed decode or
     * OutOfMemoryError.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height, boolean cut) {
        if (path == null || path.equals("") || width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap;
        try {
            // With inJustDecodeBounds only outWidth and outHeight are filled; the recycle covers a
            // bitmap being returned anyway.
            opts.inJustDecodeBounds = true;

            bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap != null) {
                bitmap.recycle();
            }

            // The result is `width` pixels wide and `height` pixels tall at most. Example: source
            // 800x600, width 300, height 200 gives widthRatio 2.67 and heightRatio 3.
            double widthRatio = 1.0 * opts.outWidth / width;
            double heightRatio = 1.0 * opts.outHeight / height;
            // Without cut, the larger ratio is used so the image fits inside the box. With cut,
            // the smaller ratio is used so the image covers the box before cropping. In the
            // 800x600 example, inSampleSize becomes 3 without cut and 2 with cut.
            double ratio = widthRatio < heightRatio ? heightRatio : widthRatio;
            if (cut) {
                ratio = widthRatio > heightRatio ? heightRatio : widthRatio;
            }
            // Truncates the ratio, for example 2.67 becomes 2, and values below 1 are raised to 1.
            opts.inSampleSize = (int) ratio;
            if (opts.inSampleSize <= 1) {
                opts.inSampleSize = 1;
            }
            // Raises the sample size until the pixel count divided by it fits MAX_DECODE_PIXELS.
            // Example: a 4000x3000 source is 12,000,000 pixels, over the cap at 4 (3,000,000) and
            // under it at 5 (2,400,000), so the loop stops at 5.
            for (; opts.outHeight * opts.outWidth / opts.inSampleSize >
                    MAX_DECODE_PIXELS; ++opts.inSampleSize) {
            }
            int w;
            int h;
            // Target size before any crop. In the 800x600 example without cut this is 266 wide and
            // 200 tall. With cut it is 300 wide and 225 tall, and the crop below then takes a
            // centered 300x200 region at x 0, y 12.
            if (cut) {
                if (widthRatio > heightRatio) {
                    w = (int) (1.0 * height * opts.outWidth / opts.outHeight);
                    h = height;
                } else {
                    h = (int) (1.0 * width * opts.outHeight / opts.outWidth);
                    w = width;
                }
            } else {
                if (widthRatio < heightRatio) {
                    w = (int) (1.0 * height * opts.outWidth / opts.outHeight);
                    h = height;
                } else {
                    h = (int) (1.0 * width * opts.outHeight / opts.outWidth);
                    w = width;
                }
            }

            // The second decode reuses opts, so inSampleSize from above applies.
            opts.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) {
                return null;
            }
            // The sampled bitmap is rescaled with filtering to the exact w x h computed above, and
            // the intermediate is recycled.
            Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if (scaledImage != null) {
                bitmap.recycle();
                bitmap = scaledImage;
            }
            if (cut) {
                // Centers the crop window, which is `width` wide and `height` tall.
                int x = (bitmap.getWidth() - width) >> 1;
                int y = (bitmap.getHeight() - height) >> 1;
                Bitmap cutImage = Bitmap.createBitmap(bitmap, x, y, width, height);
                if (cutImage != null) {
                    bitmap.recycle();
                    bitmap = cutImage;
                }
            }
        } catch (OutOfMemoryError e) {
            return null;
        }
        return bitmap;
    }

	/**
	 * Compresses at PNG quality 100 and returns the bytes; image is recycled only when recycle is
	 * true.
	 */
	public static byte[] toPngBytesAndRecycle(Bitmap image, boolean recycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if(recycle)
			image.recycle();
		byte[] bytes = baos.toByteArray();
		try
		{			
			baos.close();
		}
		catch(Exception e)
		{
			LOG.e(e);
		}
		finally 
		{
			FILE.close(baos);
		}
		return bytes;
	}
	
	/**
	 * Format 1 returns the file's upper-cased extension, or "TXT" when it has none. Codes 26 and
	 * 27 return the literal "有声". Unknown codes return the localized unknown-info string.
	 */
	public static String getBookFormatName(int format, String filePath) {
		String result = null;
		switch(format) {
		case 8:
		case 9:
		case 10:
			result = "EBK";
			break;
		case 5:
		case 24:
			result = "EPUB";
			break;
		case 1:
			String ext = FILE.getExt(filePath);
			if(!TextUtils.isEmpty(ext))
				ext = ext.toUpperCase();
			else
				ext = "TXT";
			result = ext;
			break;
		case 2:
			result = "UMD";
			break;
		case 25:
			result = "MOBI";
			break;
		case 26:
		case 27:
			result = "有声";
			break;
		default:
			result = APP.getResources().getString(R.string.book_detail_unknow_info);
			break;
		}
		return result;
	}
	
	/**
	 * Type 13 reads the cover drawable straight from the application resources. Every other type
	 * loads the same drawable through VolleyLoader.
	 */
	public static Bitmap getDefaultCover(int type){
		Bitmap bitmap = null;
		switch (type) {
		default:
			bitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
					R.drawable.cover_default_new);// 默认书名封面
			break;
		case 13:
			BitmapDrawable bd = (BitmapDrawable) IreaderApplication
			.getInstance().getResources()
			.getDrawable(R.drawable.cover_default_new);
			if (bd != null) {
				bitmap = bd.getBitmap();
			}
			break;
		}
		return bitmap;
	}

	/**
	 * On a cache miss, decodes the texture at name, draws it over a width x height canvas, adds
	 * the side strips for border_type and caches the result under key. Returns null for an empty
	 * name, any Exception or OutOfMemoryError.
	 */
	public static final Bitmap createBookBackground(int width, int height, String name, int border_type, RectF leftRect, RectF backRect, RectF rightRect) {

		if (TextUtils.isEmpty(name)) return null;

		// For a path that is not a real file, such as an /assets/ name, lastModified() is 0.
		// Example: "/assets/bg.jpg", 720x1280 and MODE_BOTH give key
		// BG_GL_P/assets/bg.jpg0_W720_H1280_S3.
		String key = String.format(PAGE_CACHE_KEY_FORMAT, name + new File(name).lastModified(), width, height, border_type);
		// A null or recycled cached bitmap counts as a miss and triggers a rebuild.
		Bitmap bitmap = VolleyLoader.getInstance().get(key, 0, 0);
		if (isBitmapInvalid(bitmap)) {
			InputStream is = null;
			try {
				is = openStream(name);
				BitmapFactory.Options ops = new BitmapFactory.Options();
				ops.inJustDecodeBounds = true;
				// The bounds-only pass consumes the stream, so it is closed and the file is
				// reopened for the real decode.
				BitmapFactory.decodeStream(is, null, ops);
				is.close();

				int tempWidth = ops.outWidth;

				// Subsamples the texture against the target page size; see calculateInSampleSize.
				ops.inSampleSize = calculateInSampleSize(ops, width, height);
				ops.inJustDecodeBounds = false;
				ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
				ops.inPurgeable = true;

				is = openStream(name);
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Bitmap mTexture = BitmapFactory.decodeStream(is, null, ops);
				Canvas mCanvas = new Canvas(bitmap);
				is.close();

				if(bitmap != null){
					BitmapDrawable bitmapDrawable = new BitmapDrawable(mTexture);
					// Textures narrower than 400 source pixels are tiled in both directions; wider
					// ones are stretched to the bounds.
					if(tempWidth < 400){
						bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
					}
					bitmapDrawable.setBounds(new Rect(0,0,width,height));  
					bitmapDrawable.draw(mCanvas);
					// After the full-page draw, MODE_RIGHT redraws the texture between leftRect's
					// width and width minus rightRect's width, and MODE_LEFT from 0 to width minus
					// rightRect's width.
					if(border_type == MODE_RIGHT){
						bitmapDrawable.setBounds(new Rect((int)leftRect.width(),0,(int)(width-rightRect.width()),height));  
						bitmapDrawable.draw(mCanvas);  
					} else if(border_type == MODE_LEFT){
						bitmapDrawable.setBounds(new Rect(0,0,(int)(width-rightRect.width()),height));  
						bitmapDrawable.draw(mCanvas);  
					}

					if (border_type == MODE_BOTH) {
						Bitmap bmBook = VolleyLoader.getInstance().get(
								APP.getAppContext(), R.drawable.right_side);
						NinePatch mRightBook = new NinePatch(bmBook,
								bmBook.getNinePatchChunk(), null);
						mCanvas.save();
						Matrix matrix = new Matrix();
						// This matrix maps x to leftRect.right - x, mirroring horizontally. With
						// leftRect 0..20, x 0 lands at 20 and x 20 at 0, so the strip stays in
						// place but flipped. setMatrix replaces the canvas matrix, and
						// save/restore puts it back.
						matrix.setValues(new float[] { -1, 0, leftRect.right, 0, 1, 0, 0, 0, 1 });
						mCanvas.setMatrix(matrix);
						mRightBook.draw(mCanvas, leftRect);
						mCanvas.restore();

						Bitmap bmBook2 = VolleyLoader.getInstance().get(
								APP.getAppContext(), R.drawable.left_side);
						NinePatch mLeftBook = new NinePatch(bmBook2,
								bmBook2.getNinePatchChunk(), null);
						mCanvas.save();
						Matrix matrix2 = new Matrix();
						// Maps x to rightRect.left + rightRect.right - x, which mirrors rightRect
						// onto itself. Example: 700..720 maps 700 to 720 and 720 to 700.
						matrix2.setValues(new float[] { -1, 0, rightRect.right + rightRect.left, 0, 1, 0, 0, 0, 1 });
						mCanvas.setMatrix(matrix2);
						mLeftBook.draw(mCanvas, rightRect);
						mCanvas.restore();	
					}else if (border_type == MODE_LEFT) {
						Bitmap bmBook = VolleyLoader.getInstance().get(
								APP.getAppContext(), R.drawable.left_side);
						NinePatch mRightBook = new NinePatch(bmBook,
								bmBook.getNinePatchChunk(), null);	
						mRightBook.draw(mCanvas, leftRect);

						Bitmap bmBook2 = VolleyLoader.getInstance().get(
								APP.getAppContext(), R.drawable.right_side);
						NinePatch mLeftBook = new NinePatch(bmBook2,
								bmBook2.getNinePatchChunk(), null);
						mLeftBook.draw(mCanvas, rightRect);
					} else if (border_type == MODE_RIGHT) {
						Bitmap bmBook = VolleyLoader.getInstance().get(
								APP.getAppContext(), R.drawable.right_side);
						NinePatch mRightBook = new NinePatch(bmBook,
								bmBook.getNinePatchChunk(), null);
						mCanvas.save();
						Matrix matrix = new Matrix();
						matrix.setValues(new float[] { -1, 0, leftRect.right, 0, 1, 0, 0, 0, 1 });
						mCanvas.setMatrix(matrix);
						mRightBook.draw(mCanvas, leftRect);
						mCanvas.restore();

						Bitmap bmSpine = VolleyLoader.getInstance().get(
								APP.getAppContext(), R.drawable.book_spine);
						NinePatch mSpine = new NinePatch(bmSpine,
								bmSpine.getNinePatchChunk(), null);
						mSpine.draw(mCanvas, backRect);

						Bitmap bmBook2 = VolleyLoader.getInstance().get(
								APP.getAppContext(), R.drawable.right_side);
						NinePatch mLeftBook = new NinePatch(bmBook2,
								bmBook2.getNinePatchChunk(), null);
						mLeftBook.draw(mCanvas, rightRect);
					}

					// Later calls with the same key reuse this bitmap instead of decoding again.
					VolleyLoader.getInstance().addCache(key, bitmap);
				}
			} catch (Exception e) {
				LOG.e(e);
				return null;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			} finally {
				FILE.close(is);
			}
		}
		return bitmap;
	}

    /**
     * Returns null instead of throwing when decoding runs out of memory or fails.
     */
    public static Bitmap decodeResourceSafely(Resources r, int resId) {
        try {
            return BitmapFactory.decodeResource(r, resId);
        } catch (OutOfMemoryError e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
	public static Bitmap decodeResourceSafely(Resources r, int resId, BitmapFactory.Options option) {
		try {
			return BitmapFactory.decodeResource(r, resId, option);
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Opens the URL on the calling thread; decodeStreamSafely closes the stream. Malformed URLs,
	 * I/O errors and OutOfMemoryError give null.
	 */
	public static final Bitmap decodeUrl(String url) {
		try {
			return decodeStreamSafely(new URL(url).openStream(), null);
		} catch (MalformedURLException e) {
			LOG.e(e);
		} catch (IOException e) {
			LOG.e(e);
		} catch (OutOfMemoryError e) {
			
		}

		return null;
	}

	/**
	 * Closes is on every path, so the caller must not reuse it. Any Exception or OutOfMemoryError
	 * gives null.
	 */
	public static final Bitmap decodeStreamSafely(InputStream is, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			FILE.close(is);
		}

		return null;
	}
	
	/**
	 * Tries an existing file first, then an /assets/ path, then a /res/raw/ class resource. Any
	 * other missing path returns null, and unlike openStream a /res/raw/ miss does not fall back
	 * to assets.
	 */
	public static final Bitmap decodeFileSafely(String file, BitmapFactory.Options options) {
		if (StringUtil.isEmpty(file)) {
			return null;
		}
		Bitmap bmp = null;
		InputStream is = null;
		try {
			if (FILE.isExist(file)) {
				bmp = decodeStreamSafely(is = new BufferedInputStream(new FileInputStream(file)), options);
			} else if (file.startsWith(ASSETS_PREFIX)) {
				is = APP.getResources().getAssets().open(file.substring(ASSETS_PREFIX.length()));
				bmp = decodeStreamSafely(is, options);
			} else if (file.startsWith(RES_RAW_PREFIX)) {
				is = BitmapUtil.class.getResourceAsStream(file);
				bmp =  decodeStreamSafely(is, options);
			}
		} catch (Exception e) {

		} finally {
			FILE.close(is);
		}
		return bmp;
 	}

    /**
     * Fills a w x h bitmap with bgColor and draws the same side strips as createBookBackground for
     * border_type. Returns null if an Exception is thrown while building it.
     */
    public static final Bitmap createColorBackground(int w, int h, int bgColor, int border_type, RectF leftRect, RectF backRect, RectF rightRect) {
        String key = String.format(COLOR_CACHE_KEY_FORMAT, bgColor, w, h, border_type);
        Bitmap bitmap = VolleyLoader.getInstance().get(key, 0, 0);
        if (isBitmapInvalid(bitmap)) {
            try {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(bgColor);
                Canvas mCanvas = new Canvas(bitmap);

                if (border_type == MODE_BOTH) {
                    Bitmap bmBook = VolleyLoader.getInstance().get(
                            APP.getAppContext(), R.drawable.right_side);
                    NinePatch mRightBook = new NinePatch(bmBook,
                            bmBook.getNinePatchChunk(), null);
                    mCanvas.save();
                    Matrix matrix = new Matrix();
                    matrix.setValues(new float[]{-1, 0, leftRect.right, 0, 1, 0, 0, 0, 1});
                    mCanvas.setMatrix(matrix);
                    mRightBook.draw(mCanvas, leftRect);
                    mCanvas.restore();

                    Bitmap bmBook2 = VolleyLoader.getInstance().get(
                            APP.getAppContext(), R.drawable.left_side);
                    NinePatch mLeftBook = new NinePatch(bmBook2,
                            bmBook2.getNinePatchChunk(), null);
                    mCanvas.save();
                    Matrix matrix2 = new Matrix();
                    matrix2.setValues(new float[]{-1, 0, rightRect.right + rightRect.left, 0, 1, 0, 0, 0, 1});
                    mCanvas.setMatrix(matrix2);
                    mLeftBook.draw(mCanvas, rightRect);
                    mCanvas.restore();
                } else if (border_type == MODE_LEFT) {
                    Bitmap bmBook = VolleyLoader.getInstance().get(
                            APP.getAppContext(), R.drawable.left_side);
                    NinePatch mRightBook = new NinePatch(bmBook,
                            bmBook.getNinePatchChunk(), null);
                    mRightBook.draw(mCanvas, leftRect);

                    Bitmap bmBook2 = VolleyLoader.getInstance().get(
                            APP.getAppContext(), R.drawable.right_side);
                    NinePatch mLeftBook = new NinePatch(bmBook2,
                            bmBook2.getNinePatchChunk(), null);
                    mLeftBook.draw(mCanvas, rightRect);
                } else if (border_type == MODE_RIGHT) {
                    Bitmap bmBook = VolleyLoader.getInstance().get(
                            APP.getAppContext(), R.drawable.right_side);
                    NinePatch mRightBook = new NinePatch(bmBook,
                            bmBook.getNinePatchChunk(), null);
                    mCanvas.save();
                    Matrix matrix = new Matrix();
                    matrix.setValues(new float[]{-1, 0, leftRect.right, 0, 1, 0, 0, 0, 1});
                    mCanvas.setMatrix(matrix);
                    mRightBook.draw(mCanvas, leftRect);
                    mCanvas.restore();

                    Bitmap bmSpine = VolleyLoader.getInstance().get(
                            APP.getAppContext(), R.drawable.book_spine);
                    NinePatch mSpine = new NinePatch(bmSpine,
                            bmSpine.getNinePatchChunk(), null);
                    mSpine.draw(mCanvas, backRect);

                    Bitmap bmBook2 = VolleyLoader.getInstance().get(
                            APP.getAppContext(), R.drawable.right_side);
                    NinePatch mLeftBook = new NinePatch(bmBook2,
                            bmBook2.getNinePatchChunk(), null);
                    mLeftBook.draw(mCanvas, rightRect);
                }
            } catch (Exception e) {
                LOG.e(e);
                return null;
            }
        }
        return bitmap;
    }

	/**
	 * Reads the source bounds, decodes it subsampled toward maxW x maxH, and writes it as JPEG
	 * quality 60 to newPath after deleting any old file. Throws IOException when decoding fails,
	 * returns "" when writing fails, and recycles the bitmap either way.
	 */
	public static final String compressImageFile(Context context, String srcPath,
			String newPath, int maxH, int maxW) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight = maxH;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);

		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateInSampleSize(options, maxW, maxH);
		FileOutputStream out = null;
		final Bitmap bitmap = BitmapUtil.decodeFileSafely(srcPath, options);
		if (bitmap == null)
			throw new IOException();
		try {
			new File(newPath).delete();
			out = new FileOutputStream(newPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
			out.close();
		} catch (IOException e) {
			LOG.e(e);
			newPath = "";
		} finally {
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
		return newPath;
	}

	/**
	 * Returns 1 when the image fits within both requested dimensions. Otherwise it starts from the
	 * shorter side divided by its matching requested side, then raises the value until the sampled
	 * pixel count is at most twice the requested area.
	 */
	public final static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            // Example: 4000x3000 with request 720x1280 starts at round(3000/1280) = 2.
	            // 12,000,000/4 exceeds the 1,843,200 cap, while 12,000,000/9 does not, so the
	            // result is 3.
	            inSampleSize = Math.round((float) height / (float) reqHeight);
	        } else {
	            inSampleSize = Math.round((float) width / (float) reqWidth);
	        }
	        final float totalPixels = width * height;
	        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
	        // A start value of 0 divides by zero and gives Infinity, so the loop lifts it to at
	        // least 1. Example: 2000x100 with request 1000x1000 returns 1.
	        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
	            inSampleSize++;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Subsamples srcPath toward the default cover's size, caches the bitmap under newPath, and
	 * writes PNG when it has alpha or JPEG quality 100 otherwise. Returns silently when decoding
	 * fails and throws when the source cannot be opened.
	 */
	public final static void scaleImageFile(String srcPath, String newPath) throws Exception{
		BitmapFactory.Options options = new BitmapFactory.Options();
		FileInputStream is = new FileInputStream(new File(srcPath));
		
		Bitmap bm = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.cover_default_new);
		int maxW = bm.getWidth();
		int maxH = bm.getHeight();
		options.outHeight = maxH;
		options.inJustDecodeBounds = true;
		// The bounds pass consumes this stream, so a fresh FileInputStream is opened for the real
		// decode below.
		BitmapFactory.decodeStream(is, null, options);
		FILE.close(is);
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateInSampleSize(options, maxW, maxH);
		FileOutputStream out = null;
		final Bitmap bitmap = BitmapUtil.decodeStreamSafely(new FileInputStream(new File(srcPath)), options);
		if (isBitmapInvalid(bitmap))
			return;
		
		VolleyLoader.getInstance().addCache(newPath, bitmap);
		
		try {
			new File(newPath).delete();
			out = new FileOutputStream(newPath);
			if(bitmap.hasAlpha()){
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}else{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.close();
		} catch (IOException e) {
			LOG.e(e);
		}
	}
	
	/**
	 * Needs a positive intrinsic size, since createBitmap rejects zero or negative dimensions.
	 * Opaque drawables get RGB_565 and all others ARGB_8888.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }
	
	
	/**
	 * Returns a square as wide as the shorter side: a white circle is drawn, then SRC_IN keeps
	 * source pixels only inside it. The source is drawn at 0,0, so a 300x200 image keeps its left
	 * 200x200 part within a radius-100 circle. OutOfMemoryError gives null.
	 */
	public static Bitmap toCircleBitmap(Bitmap srcBmp) {
		int w = Math.min(srcBmp.getWidth(), srcBmp.getHeight());
		float cir = w / 2f;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		Bitmap dstBmp = null;
		try {
			dstBmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(dstBmp);
			c.drawCircle(cir, cir, cir, p);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			c.drawBitmap(srcBmp, 0, 0, p);
		} catch (OutOfMemoryError e) {
			return null;
		}
		return dstBmp;
	}
	
	/**
	 * Makes a square of the shorter side plus twice borderWidth, fills a circle of that diameter
	 * with borderColor, and draws the source unmasked at (borderWidth, borderWidth). Example:
	 * 100x100 with border 4 gives 108x108 and radius 54.
	 */
	public static Bitmap toCircleBitmapWithBorder(Bitmap srcBmp, int borderWidth, int borderColor) {
		int w = Math.min(srcBmp.getWidth(), srcBmp.getHeight()) + borderWidth * 2;
		float cir = w / 2f;
		Bitmap dstBmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dstBmp);
		
		Paint borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
	    borderPaint.setColor(borderColor);
		c.drawCircle(cir, cir, cir, borderPaint);
		
		c.drawBitmap(srcBmp, borderWidth, borderWidth, null);
		
		return dstBmp;
	}
	
	/**
	 * Keeps the source size: a white rounded rectangle is drawn on a transparent canvas, then
	 * SRC_IN keeps source pixels only inside it.
	 */
	public static Bitmap toRoundedCornerBitmap(Bitmap srcBmp, int roundRadius) {
		Bitmap dstBmp = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dstBmp);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		final Rect rect = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		final RectF rectF = new RectF(rect);
		c.drawARGB(0, 0, 0, 0);
		c.drawRoundRect(rectF, roundRadius, roundRadius, p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(srcBmp, rect, rect, p);
		return dstBmp;
	}
	
	/**
	 * Keeps the aspect ratio without filtering: 400x300 to height 150 scales by 0.5 to 200x150.
	 * Any Throwable gives null.
	 */
	public static Bitmap scaleBitmapToHeight(Bitmap src, float dstHeight){
		float scale = dstHeight / src.getHeight();
		try{
			return Bitmap.createScaledBitmap(src, (int)(src.getWidth()*scale), (int)(src.getHeight()*scale), false);
		}catch(Throwable e){
			LOG.e(e);
			return null;
		}
	}
	
	/**
	 * Dimensions are truncated to ints; any Throwable gives null.
	 */
	public static Bitmap scaleBitmapToSize(Bitmap src, float dstWidth, float dstHeight){
		try{
			return Bitmap.createScaledBitmap(src, (int)dstWidth, (int)dstHeight, false);
		}catch(Throwable e){
			LOG.e(e);
			return null;
		}
	}
	
	public static void recycleImageViewDrawable(ImageView imgView){
		if(imgView != null)
		{
			// The view drops the drawable before it is recycled, so it no longer refers to the
			// recycled bitmap.
			Drawable d = imgView.getDrawable();
			imgView.setImageDrawable(null);
			recycleDrawable(d);
		}
	}
	
	/**
	 * Does nothing for a null or recycled bitmap. Otherwise blurs it with ImageBlur, applies alpha
	 * (0 to 255) and sets it as the view background.
	 */
	public static void setBlurredBackground(View view, Bitmap bgBitmap, int alpha){
		if (!BitmapUtil.isBitmapInvalid(bgBitmap)){
			Bitmap blurredBgBitmap = ImageBlur.blur(bgBitmap, 30, 40, 5);
			Drawable bgMainDrawable = new BitmapDrawable(blurredBgBitmap);
			bgMainDrawable.setAlpha(alpha);
			view.setBackgroundDrawable(bgMainDrawable);
		}
		
	}
	
	public static Bitmap measureAndCaptureView(View v) {
		Bitmap output = null;
		
		if (v == null) {
			return null;
		}
		
		try {
			//for the view out of current activity, the dimension will be always 0
			//(since the view hierarchy has no dimension information)
			//so need to measure/layout it
			if (v.getMeasuredWidth() == 0 || v.getMeasuredHeight() == 0) {
				// Replaces the view's layout params. It is then measured at exactly the display
				// width with an unspecified height, so its height follows its content before
				// layout.
				v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				v.measure(View.MeasureSpec.makeMeasureSpec(PluginRely.getDisplayWidth(), View.MeasureSpec.EXACTLY), 
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			}
			
			// Fails into the catch blocks below if either measured size is still 0, in which case
			// output stays null.
			output = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			try {
				Drawable d = v.getBackground();
				if (d != null) {
					d.draw(canvas);
				}
				v.draw(canvas);
			} catch (Throwable e) {
				LOG.e(e);
			}
		} catch (OutOfMemoryError e) {
			LOG.e(e);
			System.gc();
		} catch (Throwable e) {
			LOG.e(e);
		}
		return output;
	}
}

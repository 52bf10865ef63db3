/*
 * Builds the end-of-chapter gift view and keeps the image files it needs on disk. buildPatchItem
 * chooses a raw template through openTemplateStream, fills it with values from buildReplaceMap
 * plus subscribe parameters from CacheHelper, and wraps the UTF-8 bytes in a JNIChapterPatchItem.
 * Images live in the GalvoNo directory under the MD5 of their URL and are fetched on the calling
 * thread through downloadFile and writeStreamToFile. A missing avatar or gift image falls back to
 * a drawable saved as PNG. Background file names come from price level and screen density, and
 * preloadBackgrounds starts BackupTask when any of the three is absent.
 */
package galvono;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.BackupTask;
import app.cache.CacheHelper;
import app.cache.CacheListener;
import app.util2.StringUtil;
import app.util2.TemplateHelper;
import galvono.GiftResponse.AuthorRankTag;
import galvono.GiftResponse.GiftAuthor;
import galvono.GiftResponse.ReceivedGift;
import thread.ExecutorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 章末打赏工具类
 *
 */
public class GalvoNoUtil {
    /**
     * 生成章末互动视图
     */
    public static JNIChapterPatchItem buildPatchItem(String chapterId, GiftRenderData data, CacheListener listener, AuthorRankTag authorRankTag) {
        // Returns null for null data, a missing or empty template, a null replace map, a null
        // author, or any exception; once the template stream is open it is closed in the finally
        // block.
        if (data == null) {
            return null;
        }
        Map<String, String> paixuMap = null;
        if (listener != null) {
            // Subscribe parameters are fetched only when there is a listener; a non-empty result
            // both selects a subscribe template and is merged into the replace map.
            paixuMap = CacheHelper.getSubscribeParams(chapterId, listener);
        }
        String templateCode = "";
        if (listener != null) {
            // The template code comes only from the listener; "CAD4" selects the subscribe
            // variants in openTemplateStream.
            templateCode = listener.templateCode;
        }
        InputStream is = openTemplateStream(templateCode,data, paixuMap != null && paixuMap.size() > 0);
        if (is == null) {
            return null;
        }
        try {
            String template = Util.readString(is);
            if (TextUtils.isEmpty(template)) {
                return null;
            }
            Map<String, String> map = buildReplaceMap(data, listener);
            if (map == null) {
                return null;
            }
            if (paixuMap != null) {
                // Subscribe keys are added last, so they overwrite any replace-map entry with the
                // same key.
                map.putAll(paixuMap);
            }
            // buildTemplateParams combines the map with the author URL and rank tag before
            // TemplateHelper fills the template with them.
            String content = TemplateHelper.fillTemplate(template, CacheHelper.buildTemplateParams(map, data.author.authorUrl ,authorRankTag));
            byte[] chContent = content.getBytes("utf-8");
            // The author id, turned into a string by String.valueOf, becomes the first argument of
            // the patch item.
            return data.author != null ? new JNIChapterPatchItem(String.valueOf(data.author.authorId), "", chContent) : null;
        } catch (Exception e) {
            return null;
        } finally {
            FILE.close(is);
        }
    }

    /**
     * 读取图片输入流
     */
    public static InputStream openUrlStream(String url) throws IOException {
        // 创建一个服务器连接对象，并不是启动
        URL serverUrl = new URL(url);
        // getInputStream sends the request and throws IOException on failure; the connection is
        // not disconnected here, and the caller owns and closes the returned stream.
        HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
        InputStream is = conn.getInputStream();
        return is;
    }

    /**
     * 图片下载本地
     *
     * @param url(源图片链接)
     * @param strPath(本地路径名)
     */
    public static int downloadFile(String url, String strPath) {
        // Returns 1 when the target file already exists and nothing is downloaded, 0 after a
        // successful write, and -1 when writing gives no file or any exception occurs.
        InputStream is = null;
        try {
            if (FILE.isExist(strPath)) {
                return 1;
            }
            is = openUrlStream(url);
            File file = writeStreamToFile(strPath, is);
            return file != null ? 0 : -1;
        } catch (Exception e) {
            LOG.E("log", "读写数据异常:" + e.getMessage(), e.getCause());
            return -1;
        } finally {
            FILE.close(is);
        }
    }

    /**
     * 将流写入文件
     */
    public static File writeStreamToFile(String path, InputStream stream) {
        // Returns the written file, or null when any step fails, in which case the partly written
        // file is deleted.
        File file = null;
        OutputStream output = null;
        try {
            if (path.endsWith("/")) {
                path.substring(0, path.length() - 1);
            }
            file = new File(path);
            // Everything before the last slash is the directory: "/a/b/c.png" gives "/a/b", which
            // is created if absent.
            String dir = path.substring(0, path.lastIndexOf("/"));//此句是为了将文件的文件名去掉
            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }
            // An existing file is removed first, so old content never mixes with the new bytes.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            output = new FileOutputStream(file);
            int bytesRead;
            //创建文件字节数组
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1; the input stream is left open for
            // the caller to close.
            while ((bytesRead = stream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
        } catch (Exception e) {
            LOG.E("log", "写数据异常：" + e.getMessage(), e.getCause());
            if (file != null) {
                file.delete();
            }
            file = null;
        } finally {
            try {
                output.close();
            } catch (Exception ee) {
            }
        }
        return file;
    }

    /**
     * 缓存数据
     */
    public static Map<String, String> buildReplaceMap(GiftRenderData data, CacheListener listener) {
        // Returns null without an author; otherwise every map gets the author URL, avatar path and
        // jumpAuthorTalkImage path, plus either DefaultDesc or the four gift keys.
        if (data == null || data.author == null) {
            return null;
        }
        //用户链接
        String authorUrl = "iReaderGiftAuthor://" + data.author.authorUrl;
        //用户头像
        String authorHeadPortraitPath = data.author.authorIcon;
        String authorHeadPortraitImgLocalPath = GalvoNoUtil.getCachePath(authorHeadPortraitPath);
        // When the avatar is not cached yet, it is downloaded on this thread, but this render
        // still uses the default avatar, which is written first if absent; the downloaded file is
        // picked up on a later render.
        if (!FILE.isExist(authorHeadPortraitImgLocalPath)) {
            downloadFile(authorHeadPortraitPath, authorHeadPortraitImgLocalPath);
            authorHeadPortraitImgLocalPath = getDefaultAvatarPath();
            if (!FILE.isExist(authorHeadPortraitImgLocalPath)) {
                saveDefaultAvatar(authorHeadPortraitImgLocalPath);
            }
        }
        Map<String, String> map = new ArrayMap<>();
        map.put("iReaderGiftAuthorURL", authorUrl);
        map.put("AuthorImage", authorHeadPortraitImgLocalPath);

        //作者名字
        String authorName = data.author.authorName;
        if (!StringUtil.isEmpty(authorName)) {
            // On screens with density at most 1.5, names longer than 8 characters are cut: a
            // 10-character name becomes its first 8 characters plus "...".
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                if (authorName.length() > 8) {
                    authorName = authorName.substring(0, 8) + "...";
                }
            }
            map.put("AuthorName", authorName);
        }
        // With no gift, only the default description is added; with a gift, the sender,
        // background, image and comment keys are added.
        if (data.gift == null) {
            map.put("DefaultDesc", data.defaultDesc);
        } else {
            String imgPath = data.gift.image;
            String imgLocalPath = getCachePath(imgPath);
            if (!FILE.isExist(imgLocalPath)) {
                // Same fallback as the avatar: the download result is ignored for this render, and
                // the gift error image stands in until the cached file exists.
                downloadFile(imgPath, imgLocalPath);
                imgLocalPath = getDefaultGiftPath();
                if (!FILE.isExist(imgLocalPath)) {
                    saveErrorGiftImage(imgLocalPath);
                }
            }
            String name = data.gift.userNick;
            // The sender falls back to the account name when the nickname is empty.
            if (StringUtil.isEmpty(data.gift.userNick)) {
                name = data.gift.userName;
            }
            map.put("GiftSender", name);
            // commentStyle selects the price-level background; if that file is missing,
            // preloadBackgrounds is called and the path still goes into the map, though the file
            // may not exist yet.
            String bgImg = GalvoNoUtil.getBgImagePath(data.gift.commentStyle);
            if (!FILE.isExist(bgImg)) {
                GalvoNoUtil.preloadBackgrounds();
            }
            map.put("GiftSendBackground", bgImg);
            map.put("GiftImage", imgLocalPath);
            map.put("GiftDesc", data.gift.defaultComment);
        }
        map.put("jumpAuthorTalkImage", PATH.getCoverDir() + "ic_rec_more.png");
        return map;
    }

    public static String buildUrl(String url, String bookId) {
        // The id is appended as "&bookId=", so url needs to already contain a query string;
        // GalvoNoManager passes the chapter id here.
        return com.torbedor.iReader.app.URL.appendURLParam(url + "&bookId=" + bookId);
    }


    public static GiftResponse parseResponse(String body) {
        // Returns null for empty text; otherwise JSON.parseObject maps fields by the @JSONField
        // names in GiftResponse, and malformed text throws to the caller.
        if (StringUtil.isEmpty(body)) {
            return null;
        } else {
            return JSON.parseObject(body, GiftResponse.class);
        }
    }

    public static String getDefaultAvatarPath() {
        return getGalvoNoDir() + "send_gift_defalut_avatart.png";
    }


    public static String getDefaultGiftPath() {
        return getGalvoNoDir() + "send_gift_defalut_gift.png";
    }

    public static String getCachePath(String imgPath) {
        // The file name is the MD5 of the full URL, so the same URL always maps to the same file;
        // an empty URL returns an empty string.
        if (!TextUtils.isEmpty(imgPath)) {
            String nameMd5 = MD5.md5(imgPath);
            return getGalvoNoDir() + nameMd5;
        } else {
            return "";
        }
    }

    public static String getGalvoNoDir() {
        return PATH.getGalvoNoDir();
    }

    public static void saveDefaultAvatar(String url) {
        // Takes the default avatar drawable as a bitmap through VolleyLoader and writes it as PNG
        // to the given path, replacing any existing file; an IOException is only logged.
        Bitmap bitmap= VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.profile_default_avatar_slide);
        File file = new File(url);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    public static void saveErrorGiftImage(String url) {
        // Same steps as saveDefaultAvatar, using the gift error drawable.
        Bitmap bitmap= VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_gift_error);
        File file = new File(url);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            LOG.e(e);
        }
    }

    public static InputStream openTemplateStream(String templateCode,GiftRenderData data, boolean isSubscribe) {
        // Chooses one of six raw templates: gift or no gift, then plain or subscribe, then "CAD4"
        // or not among the subscribe ones. For example, a gift with subscribe parameters and code
        // "CAD4" opens the subscribe template_2; without "CAD4" it opens the talk template_2;
        // without subscribe parameters it opens the plain gift template.
        if (data == null || data.author == null) {
            return null;
        }
        return data.gift == null ? (!isSubscribe ? APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_empty)
                : !StringUtil.isEmpty(templateCode) && templateCode.equals("CAD4") ? APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_1) : APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_1))
                : (!isSubscribe ? APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_gift)
                : !StringUtil.isEmpty(templateCode) && templateCode.equals("CAD4") ? APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_2) : APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_2));

    }

    /**
     * 预加载回调资源
     */
    public static void cacheImages(String chaperId, GiftResponse response) {
        // Downloads each received gift image, then each author icon, skipping cached ones, on the
        // calling thread; nothing is fetched, gift images included, unless body, gift box and
        // author list all exist.
        if (response == null) {
            return;
        }
        if (response.body == null || response.body.giftBox == null || response.body.giftBox.authorInfo == null) {
            return;
        }
        if (response.body.receivedGift != null) {
            for (ReceivedGift gift : response.body.receivedGift) {
                if (!StringUtil.isEmpty(gift.image)) {
                    cacheImage(gift.image);
                }
            }
        }
        for (GiftAuthor authorInfo : response.body.giftBox.authorInfo) {
            if (!StringUtil.isEmpty(authorInfo.authorIcon)) {
                cacheImage(authorInfo.authorIcon);
            }
        }
    }

    /**
     * 缓存图片
     */
    public static void cacheImage(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }
        // Download happens only while the MD5-named file is missing, so a cached image is never
        // fetched again.
        String imgLocalPath = getCachePath(imgPath);
        if (FILE.isExist(imgLocalPath)) {
            return;
        }
        downloadFile(imgPath, imgLocalPath);
    }

    public static String getBgImagePath(int level) {
        // Density picks the variant: 2.4 or more gives the 3x name, at least 1.4 the 2x name,
        // otherwise 1x; density 2.0 with PRICE_MIDDLE gives gift_bg_middle_price_2x. Any other
        // level leaves the name empty and returns just the directory.
        String dbBg = "";
        switch (level) {
            case PRICE_LOW:
                dbBg = APP.getResources().getDisplayMetrics().density >= 2.4 ? "gift_bg_low_price_3x" : (APP.getResources().getDisplayMetrics().density >= 1.4 ? "gift_bg_low_price_2x" : "gift_bg_low_price_1x");
                break;
            case PRICE_MIDDLE:
                dbBg = APP.getResources().getDisplayMetrics().density >= 2.4 ? "gift_bg_middle_price_3x" : (APP.getResources().getDisplayMetrics().density >= 1.4 ? "gift_bg_middle_price_2x" : "gift_bg_middle_price_1x");
                break;
            case PRICE_HIGH:
                dbBg = APP.getResources().getDisplayMetrics().density >= 2.4 ? "gift_bg_high_price_3x" : (APP.getResources().getDisplayMetrics().density >= 1.4 ? "gift_bg_high_price_2x" : "gift_bg_high_price_1x");
                break;
        }
        return getGalvoNoDir() + dbBg;
    }

    public static void preloadBackgrounds() {
        // Checks all three backgrounds for the current density and, if any is missing, runs
        // BackupTask through ExecutorManager; nothing starts when all three exist.
        final String bgLow = getBgImagePath(PRICE_LOW);
        final String bgMiddle = getBgImagePath(PRICE_MIDDLE);
        final String bgHigh = getBgImagePath(PRICE_HIGH);
        if (!FILE.isExist(bgLow) || !FILE.isExist(bgMiddle) || !FILE.isExist(bgHigh)) {
            ExecutorManager.execute(new Runnable() {
                @Override
                public void run() {
                    BackupTask.getInstance().execute();
                }
            });
        }

    }

    /**
     * Price levels compared with ReceivedGift.commentStyle in getBgImagePath.
     */
    public static final int PRICE_LOW = 1;
    public static final int PRICE_MIDDLE = 2;
    public static final int PRICE_HIGH = 3;
}

/*
 * Routes external and clipboard-driven requests into the app. It interprets an incoming Intent's
 * data URI, turns base64 JSON found on the clipboard into an in-app scheme dispatch, and opens
 * local files, web pages, the plugin download page and similar targets. handleIntent tries the
 * scheme router first, then URL prefixes. As a last step it resolves the URI to a local file path,
 * checks that path against the app's private data directory, and passes it to openLocalBook.
 * isUnhandledIntent applies the same router checks without acting on them, and the remaining
 * static helpers are thin wrappers over other navigation and update classes.
 */
package app.bookshelf2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import app.util2.StringUtil;
import app.util2.PackageUtil;
import app.bookupdate.ChapterUpdater;
import app.bookshelf.SchemeRouter;
import book.LocalBook;
import app.cartoon.CartoonUtils;
import download.AutoDownloadFlags;
import app.download.DownloadInfo2;
import web.WebNavigator;
import opener.BookItemOpener;
import app.navigation.CloudHelper;
import app.navigation.IntentDispatcher;

public class JumpHandler {
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_100 = 100;
    public static final int TYPE_101 = 101;
    public static final int TYPE_102 = 102;
    public static final int TYPE_105 = 105;
	
    /**
     * 读取粘贴板
     */
    public final static boolean jumpFromClipboard(final Context context) {
		// Any failure, such as missing text, text that is not base64 or not JSON, or a missing
		// Data object, lands in the empty catch, and the method returns false.
		try {
			ClipboardManager cm= (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cdata = cm.getPrimaryClip();
			if (cdata == null || cdata.getItemCount() <= 0){
				return false;
			}
			ClipData.Item item = cdata.getItemAt(0);
			CharSequence cs = item.getText();
			String tsa = cs.toString();
			// The clip text is decoded with the platform Base64 class and parsed as a JSON object
			// holding an Action string and a Data object with OpenType.
			String ctxt = new String(Base64.decode(tsa, Base64.DEFAULT));
			LOG.E("ClipJump", "jumpClipboard " + ctxt);
			JSONObject object = new JSONObject(ctxt);
			String action = object.optString("Action");
			JSONObject data = object.optJSONObject("Data");
			String openType = data.optString("OpenType");//once/always
			if ("third_part_jump".equals(action)){
				// The clipboard is emptied as soon as the action matches, before the once check,
				// so a payload is consumed even when it is then refused.
				cm.setPrimaryClip(ClipData.newPlainText("label", ""));//只处理一次
				// A "once" payload is refused when the started-app flag is set. A missing flag
				// reads as true, so such a payload proceeds only if the flag was stored as false.
				if ("once".equals(openType)) {//once
					if (SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {//已经启动过APP
						return false;
					}
				}
				Intent intent = new Intent();
                // After the scheme prefix, the URI carries the original base64 text rather than
                // the decoded JSON.
                intent.setData(Uri.parse("zhangyueireader://" + tsa));
                IntentDispatcher.dispatch(null, intent, new Object[0]);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public final static void openUrl(Activity activity, String url) {
		WebNavigator.openUrl(activity, url);
	}

	public final static void openLocalBook(Activity activity, String path) {
		// Empty paths and files that don't exist are ignored without any message.
		if (StringUtil.isEmpty(path)) {
			return;
		}
		if (FILE.isExist(path)) {
			LocalBook bookItem = new LocalBook(new File(path));
			// If the cartoon importer accepts the file, nothing else happens; otherwise the file
			// opens in the text book browser.
			if (CartoonUtils.importZyCartoonFile(bookItem.getPath())) {
				return;
			}
			BookItemOpener.open(activity, bookItem.getPath(),
					6, Activity_BookBrowser_TXT.class);
		}
	}

	public final static void openInBrowser(Activity context, String url) {
		PackageUtil.viewUri(context, url);
	}

	public final static void startDownloadPlugin(Activity activity) {
		Plugin.startDownload(activity, null);
	}
	
	/**
	 * 是否是能由当前Activity处理的Intent
	 */
	public final static boolean isUnhandledIntent(Intent intent) {
		try {
			Uri uri = intent.getData();
			intent.getExtras();
			if (uri == null) {
	            return false;
	        }
			
			String url = uri.toString();
			if (StringUtil.isEmpty(url)) {
				return false;
			}

			String scheme = uri.getScheme();
			// True when the scheme is empty, not supported by SchemeRouter, or supported but not a
			// main-tab URI. A missing or empty URI, or any exception, gives false.
			return TextUtils.isEmpty(scheme)
					|| !SchemeRouter.isSchemeSupported(scheme)
					|| !SchemeRouter.isMainTabUri(uri);
		} catch (Exception e) {
			return false;
		}
	}

	/**
     * 处理外部intent
     */
	public final static boolean handleIntent(Activity activity, Intent intent) {
		try {
			Uri uri = intent.getData();
			intent.getExtras();
			String url = null;
			String fileName = "";

			if (uri == null) {
				return false;
			}

			url = uri.toString();
			if (StringUtil.isEmpty(url)){
				return false;
			}

			String scheme = uri.getScheme();
			// Supported schemes go to SchemeRouter first, so the prefix checks below only see
			// other URIs.
			if (!TextUtils.isEmpty(scheme) && SchemeRouter.isSchemeSupported(scheme)) {
				SchemeRouter.handleUri(uri);
				return true;
			}

			// The URL is lower-cased for each check, so this branch also catches "https" and
			// upper-case forms.
			if (url.toLowerCase().startsWith("http"))// http
			{
				openUrl(activity, url);
			} else if (url.toLowerCase().startsWith("androidzhangyueireader")) {
				IntentDispatcher.dispatchAndroidScheme(intent);
			} else if (url.toLowerCase().startsWith("zhangyueireader")) {
				IntentDispatcher.dispatch(null, intent, new Object[0]);
			} else if (url.toLowerCase().startsWith("local://download/notification"))
			{
				startDownloadPlugin(activity);
			} else {
				// A file URI gives its path directly, while a content URI is copied into the
				// duplicates directory and the copy's path is used.
				if ("file".equalsIgnoreCase(uri.getScheme())) {
					fileName = uri.getPath();
				} else if ("content".equalsIgnoreCase(uri.getScheme())) {
					fileName = Util.parseAndCopyUriFile(activity, uri,
							PATH.getDuplicatesDir().getAbsolutePath() + File.separator);
				}
				// If those steps give nothing, two further resolvers are tried in turn.
				if (TextUtils.isEmpty(fileName)) {
					fileName = Util.parseUriFile(activity, uri);
					if (TextUtils.isEmpty(fileName)) {
						fileName = Util.parseUriByFileProviderRoot(uri);
					}
				}
				if (!TextUtils.isEmpty(fileName)) {
					// Canonicalizing resolves "." and ".." segments and symbolic links before the
					// check, so such a path that leads back into the app data directory is still
					// caught. Files there are refused with false unless the path contains
					// "/books/".
					String canonicalName = new File(fileName).getCanonicalPath();
					if (isInAppDataDir(activity, canonicalName)
							&& !canonicalName.contains("/books/")) {
						return false;
					}
				}
				// openLocalBook returns quietly for an empty name, so an unresolved URI ends here
				// with no action.
				openLocalBook(activity, fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for every routed case and also after a caught exception. False is returned only
		// for a missing URI, an empty URL or a refused private file.
		return true;
	}

	private static boolean isInAppDataDir(Context context, String canonicalPath) throws IOException {
		// Both the conventional package path and the data directory reported by the platform are
		// checked.
		String[] dirs = {"/data/data/" + APP.getPackageName(), context.getApplicationInfo().dataDir};
		for (String dir : dirs) {
			if (TextUtils.isEmpty(dir)) {
				continue;
			}
			String base = new File(dir).getCanonicalPath();
			// A separator is appended before the prefix test, so a sibling such as
			// "/data/data/pkgX" does not match the base "/data/data/pkg".
			if (canonicalPath.equals(base) || canonicalPath.startsWith(base + File.separator)) {
				return true;
			}
		}
		return false;
	}

	public final static void refreshBookshelf()
	{
		// Magazines are excluded before the chapter-update check starts.
		ChapterUpdater.getInstance().setIncludeMagazine(false);
		ChapterUpdater.getInstance().checkChapterUpdates();
	}

	public final static void openUrlOrMarket(Activity context, String url)
	{
		// An empty URL falls back to the market URL.
		if(StringUtil.isEmpty(url))
			url = URL.URL_MARKET;
		WebNavigator.openPage(context, url, true);
	}

	public final static void openAction(Activity context, DownloadInfo2 entityInfo)
	{
		AutoDownloadFlags.apply(context, entityInfo);
	}
	
	public final static void showMainPage(Activity context)
	{
		CloudHelper.show(context);
	}
	
	/**
	 * Takes no action.
	 */
	public final static void noOp(Activity context)
	{
	}
}

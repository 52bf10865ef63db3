/*
 * Static entry point that a host app uses to start, wire up and navigate an embedded reader. The
 * host passes its Application to attachBaseContext and onCreate; both store it in baseApplication
 * and hand their initialisation work to DigestCallback.execute. onCreate also reports ABI support
 * and the init outcome through the CallBack. Listeners, the host activity and the cached store
 * fragment live in public static fields shared by every caller, and onAppExit clears some of them.
 * Navigation helpers either return a NovelFragment configured by a "type" bundle entry or start
 * activities through explicit intents or ACTION_VIEW URLs built by UrlBuilder.
 */
package com.dalralia.ireadersdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.chaozh.iReaderFree.BuildConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.thirdplatform.SdkManager;
import com.torbedor.iReader.ui.fragment.NovelFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.reflect.Method;

import thread.DigestCallback;

import app.util2.UrlBuilder;

public class IreaderApi {

    public static Activity hostActivity;
    public static CallBack callBack;
    public static Application baseApplication;
    public static OnReadChangeListener readChangeListener;
    public static IReaderListener iReaderListener;
    public static NovelFragment novelFragment;


    public interface CallBack {

        void call(boolean isLoadSucc);

    }

    public interface OnReadChangeListener{

        public void onReadPage(long currentChapterInfo);

        public void onReadStart();

        public void onReadEnd(long currentChapterInfo);

    }

    public interface IReaderListener {

        //读者关闭书时回调
        void onCloseBook(String bookId, long pageNum);
    }

    /**
     * On API 21 and above the full list of supported ABIs is returned. Older devices expose only
     * the two legacy primary and secondary fields.
     */
    public static String[] getSupportedAbis(){
        String abis[];
        if (Build.VERSION.SDK_INT >= 21) {
            abis =  Build.SUPPORTED_ABIS;
        } else {
            abis =  new String[]{Build.CPU_ABI, Build.CPU_ABI2};}
        return abis;
    }

    /**
     * The CallBack can be called twice. The first call is synchronous and says whether any device
     * ABI appears in BuildConfig.NDK_FILTERS. The second comes from the DigestCallback task: true
     * if init succeeded, false if it threw.
     */
    public static void onCreate(final Application context, final String key, final CallBack callBack) {
        IreaderApi.baseApplication = context;
        String abis[] = getSupportedAbis();
        if(callBack != null && abis != null && abis.length > 0){
            boolean hasNDK = false;
            // Example: device ABIs {arm64-v8a, armeabi-v7a} with filters {armeabi-v7a} give false
            // on the first pass and true on the second, so the loop ends with true.
            for(int i = 0; i< abis.length; i++){
                String abi = abis[i];
                // 任一 ABI 匹配即视为支持
                hasNDK = false;
                for(int j = 0; j< BuildConfig.NDK_FILTERS.length; j++){
                    if(abi.equals(BuildConfig.NDK_FILTERS[j])){
                        hasNDK = true;
                        break;
                    }
                }
                if (hasNDK) {
                    break;
                }
            }
            callBack.call(hasNDK);
        }

        DigestCallback.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The singleton's onCreate runs before SdkManager.initSdk receives the key. A
                    // Throwable from either is logged and turned into call(false).
                    IreaderApplication.getInstance().onCreate();
                    SdkManager.initSdk(key);
                    if (callBack != null) {
                        callBack.call(true);
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                    if (callBack != null) {
                        callBack.call(false);
                    }
                }
            }
        });
    }

    /**
     * Reflectively invokes Application.attach on the IreaderApplication singleton with the host's
     * base context, then passes the host Application to initLife. Failures are only logged, and
     * they show only while LOG.sDebuggable is true.
     */
    public static void attachBaseContext(final Application context) {
        baseApplication = context;
        DigestCallback.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = Application.class.getDeclaredMethod("attach", Context.class);
                    method.setAccessible(true);
                    method.invoke(IreaderApplication.getInstance(), context.getBaseContext());
                    IreaderApplication.getInstance().initLife(context);
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        });
    }

    public static Application getBaseApplication(){
        return baseApplication;
    }

    public static CallBack getCallBack() {
        return callBack;
    }

    public static void setCallBack(CallBack callBack){
        IreaderApi.callBack = callBack;
    }

    /**
     * Returns only the orientation value of the current Configuration from APP's context.
     */
    public static int getConfiguration(){
        return APP.getAppContext().getResources().getConfiguration().orientation;
    }

    /**
     * Non-Activity contexts are ignored, so any previously stored activity stays in place.
     */
    public static void setHostActivity(Context context) {
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    public static Activity getHostActivity() {
        return hostActivity;
    }


    /**
     * Results reach only the fragment cached by getNovelBookStoreFragment. Fragments returned by
     * the other getters are not forwarded to.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        if(novelFragment != null){
            novelFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * APP.onAppExit runs only if APP reports that it was initialised. The cached fragment and the
     * read listener are cleared either way.
     */
    public static void onAppExit() {
        novelFragment = null;
        if (APP.isInited()) {
            APP.onAppExit(true);
        }
        readChangeListener = null;
    }

    /**
     * Returns whether the reader handled back. The cached store fragment takes precedence, then
     * APP's current fragment; the result is false when neither exists.
     */
    public static boolean onBackPress() {
        boolean goOn = false;
        if (novelFragment != null) {
            goOn = novelFragment.handleBackPress();
        } else {
            if (APP.getCurrFragment() != null) {
                goOn = APP.getCurrFragment().onBackPress();
            }
        }
        return goOn;
    }

    public static void setIreaderListener(IReaderListener listener) {
        iReaderListener = listener;
    }

    public static IReaderListener getIReaderListener() {
        return iReaderListener;
    }

    /**
     * Each call creates a new fragment; only the book-store getter caches its instance.
     */
    public static Fragment getNovelMainFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("type", "main");
        return NovelFragment.newInstance(bundle);
    }

    public static Fragment getNovelBookStoreFragment(){
        // The cached fragment is reused unless it is absent or its clearCurrActivity() returns
        // null. In either of those cases a new one replaces it in novelFragment.
        if(novelFragment == null || novelFragment.clearCurrActivity() == null){
            Bundle bundle = new Bundle();
            bundle.putString("type", "bookStore");
            novelFragment = NovelFragment.newInstance(bundle);
        }
        return novelFragment;
    }

    public static Fragment getNovelBookShelfFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("type", "bookShelf");
        return NovelFragment.newInstance(bundle);
    }

    public static Fragment getNovelChannelFragment(){
        // Defaults to the channel key ch_feature.
        return getNovelChannelFragment("ch_feature");
    }

    public static Fragment getNovelChannelFragment(String channelKey){
        Bundle bundle = new Bundle();
        bundle.putString("type", "channel");
        bundle.putString("key", channelKey);
        return NovelFragment.newInstance(bundle);
    }

    public static void setReadChangeListener(OnReadChangeListener listener){
        readChangeListener = listener;
    }

    public static OnReadChangeListener getReadChangeListener(){
        return readChangeListener;
    }

    public static void onCreate(Application context, final String key){
        onCreate(context, key, null);
    }

    public static void jumpToBookShelf(Context context) {
        jumpToBookShelf(context, 100);
    }

    /**
     * 100 所有渠道
     * */
    public static void jumpToBookShelf(Context context, int chargeChannel) {
         startBookShelf(context, UrlBuilder.bookShelfUri(chargeChannel, 0));
    }

    public static void jumpToBookStoreTab(Context context) {
        jumpToBookStoreTab(context, 100);
    }

    /**
     * 100 所有渠道
     * */
    public static void jumpToBookStoreTab(Context context, int chargeChannel) {
        // Same as jumpToBookShelf except that bookShelfUri receives 1 instead of 0 as its second
        // argument.
        startBookShelf(context, UrlBuilder.bookShelfUri(chargeChannel, 1));
    }

    /**
     * Targets the bookshelf activity by class name within the caller's own package, so it resolves
     * only if that activity belongs to that package. A null context does nothing, and a null uri
     * starts the activity without data.
     */
    public static void startBookShelf(Context context, Uri uri) {
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(packageName, "com.torbedor.iReader.bookshelf.ui.ActivityBookShelf");
        intent.setPackage(packageName);
        if (uri != null) {
            intent.setData(uri);
        }
        context.startActivity(intent);
    }

    /**
     * 100 ：所有渠道
     * */
    public static void jumpToBookChannel(Context activity, String categoryInfo){
        openUrl(activity, UrlBuilder.channelUrl(100,categoryInfo));
    }

    /**
     * 100 所有渠道
     * */
    public static void jumpToReadBook(Context activity, String bookID){
        openUrl(activity, UrlBuilder.readBookUrl(bookID,100));
    }

    public static void jumpToBookDetail(Context activity, String bookID,int pageState){
        openUrl(activity,UrlBuilder.bookDetailUrl(bookID,pageState));
    }

    /**
     * Synchronized on the IreaderApi class. Returns true only when the URL is non-empty and
     * startActivity did not throw. An exception, such as no activity handling the URI, is printed
     * and gives false.
     */
    public static synchronized boolean openUrl(Context context, String url) {
        if (context == null) return false;
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike startBookShelf, this sets no package restriction or data URI, and the context must be
     * non-null.
     */
    public static void startIreader(Activity context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.torbedor.iReader.bookshelf.ui.ActivityBookShelf");
        context.startActivity(intent);
    }

    public static BaseFragment getTargetFragment() {
        if(novelFragment != null) {
            novelFragment.clearCurrActivity();
        }
        return null;
    }
}

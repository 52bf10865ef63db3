/*
 * Static helpers that flip global state when free mode changes. They rewrite the device version
 * string, switch the DRM token URL fields between market and free sets, and turn off vertical
 * layout when needed. They also delete cached DRM and serialized epub data. Modes are plain ints
 * and each method checks them itself; a value outside its cases leaves the related fields as they
 * were.
 */
package app.freemode;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

public class FreeHelper {
   /**
    * Mode 1 gives the free-suffixed version and mode 2 restores ORIGIN_VERSION; any other value
    * keeps the current one.
    */
   public static void switchDeviceMode(int mode) {
      switch(mode) {
      case 1:
         Device.CURRENT_VERSION = getDeviceBaseUrl();
         break;
      case 2:
         Device.CURRENT_VERSION = Device.ORIGIN_VERSION;
      }

      // Runs for every mode, including ones that changed nothing.
      DeviceInfor.resetURL();
   }

   // Replaces the last two characters with the free-mode suffix unless it is already present
   public static String getDeviceBaseUrl() {
      return Device.CURRENT_VERSION.endsWith(Device.FREE_SUFFIX)?Device.CURRENT_VERSION:Device.CURRENT_VERSION.substring(0, Device.CURRENT_VERSION.length() - 2) + Device.FREE_SUFFIX;
   }

   /**
    * Modes 0 and 2 select the market URLs and mode 1 the free URLs; any other mode changes none of
    * the four fields.
    */
   public static void switchDrmTokenUrls(int mode) {
      switch(mode) {
      case 0:
      case 2:
         URL.URL_DRM_TOKEN_DOWNLOAD = URL.URL_DRM_MARKET_TOKEN_DOWNLOAD;
         URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL.URL_DRM_MARKET_TOKEN_CARTOON_DOWNLOAD;
         URL.URL_DRM_CHAP_TOKEN_DOWNLOAD = URL.URL_DRM_MARKET_CHAP_TOKEN_DOWNLOAD;
         URL.URL_DRM_PACK_TOKEN_DOWNLOAD = URL.URL_DRM_MARKET_PACK_TOKEN_DOWNLOAD;
         return;
      case 1:
         URL.URL_DRM_TOKEN_DOWNLOAD = URL.URL_DRM_FREE_TOKEN_DOWNLOAD;
         URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL.URL_DRM_FREE_TOKEN_CARTOON_DOWNLOAD;
         URL.URL_DRM_CHAP_TOKEN_DOWNLOAD = URL.URL_DRM_FREE_CHAP_TOKEN_DOWNLOAD;
         URL.URL_DRM_PACK_TOKEN_DOWNLOAD = URL.URL_DRM_FREE_PACK_TOKEN_DOWNLOAD;
      default:
      }
   }

   /**
    * The result is discarded, so any effect comes from inside FreeControl.
    */
   public static void refreshFreeMode() {
      FreeControl.getInstance().isCurrentFreeMode();
   }

   /**
    * The same suffix rule as getDeviceBaseUrl, applied to APP_UPDATE_VERSION; it only returns the
    * string and assigns nothing.
    */
   public static String getAppUpdateBaseUrl() {
      return Device.APP_UPDATE_VERSION.endsWith(Device.FREE_SUFFIX)?Device.APP_UPDATE_VERSION:Device.APP_UPDATE_VERSION.substring(0, Device.APP_UPDATE_VERSION.length() - 2) + Device.FREE_SUFFIX;
   }

   public static void adjustLayoutForFreeMode(ConfigChanger configChanger) {
      // The layout changes only when all four hold: free mode is on, a changer is given, free-ad
      // is off, and the read config is vertical.
      if(FreeControl.getInstance().isCurrentFreeMode() && configChanger != null && !FreeControl.getInstance().isFreeAd() && ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
         configChanger.changeHVLayout(false);
      }

   }

   /**
    * Deletes the whole DRM directory. Under the serialized epub root it goes two levels down and
    * removes only child directories named ".zyesnext". Any error, such as a null listing, ends the
    * pass silently.
    */
   public static void clearSerializedEpubCache() {
      try {
         File drmDir = new File(PATH.getDRMDir());
         FILE.deleteDirectory(drmDir);
         File saveRoot = new File(PATH.getSerializedEpubRootDir());
         if(saveRoot.exists() && saveRoot.isDirectory()) {
            File[] dirs = saveRoot.listFiles();
            int count = dirs.length;

            for(int i = 0; i < count; ++i) {
               File fileDir = dirs[i];
               if(fileDir.exists() && fileDir.isDirectory()) {
                  File[] subFiles = fileDir.listFiles();
                  int fileLen = subFiles.length;

                  for(int j = 0; j < fileLen; ++j) {
                     File oldSaveDir = subFiles[j];
                     if(oldSaveDir.exists() && oldSaveDir.isDirectory() && ".zyesnext".equals(oldSaveDir.getName())) {
                        FILE.deleteDirectory(oldSaveDir);
                     }
                  }
               }
            }
         }
      } catch (Throwable e) {
      }

   }
}

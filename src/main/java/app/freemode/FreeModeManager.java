/*
 * Implements FreeModeApi by handing network work to FreeFetcher and saving results through a
 * FreeModeController cache. The latest FreeModeInfo from a successful set or load is held in
 * memory. For the free-ad URLs and intervals, that in-memory info is preferred over the cache once
 * it exists. Free-ad status needs both the cached flag and an unexpired time. The expiry time is
 * stored in the cache encrypted with a key this instance creates, and read back lazily into
 * expireTime, where -1 means not yet known.
 */
package app.freemode;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;

import app.util2.AesUtil;
import app.util2.StringUtil;

public class FreeModeManager implements FreeModeApi {
   public FreeFetcher fetcher = new FreeFetcher();
   public FreeModeController cache = new FreeModeController();
   public FreeModeInfo info;
   public int expireTime = -1;
   public String secretKey;

   /**
    * On success the info is kept and its free-ad fields are saved before the caller hears of it,
    * so the getters already see the new values.
    */
   @Override
   public void setFreeMode(int freeMode, final FreeFetchCallback callback) {
      this.fetcher.requestSetFree(freeMode, new FreeFetchCallback() {
         @Override
         public void onSuccess(FreeModeInfo info) {
            FreeModeManager.this.info = info;
            FreeModeManager.this.saveFreeAdInfo(info);
            if(callback != null) {
               callback.onSuccess(info);
            }

         }

         @Override
         public void onFail(String msg) {
            if(callback != null) {
               callback.onFail(msg);
               // The toast appears only when a callback was given and the message is non-empty.
               if(!TextUtils.isEmpty(msg)) {
                  APP.showToast(msg);
               }
            }

         }
      });
   }

   /**
    * The success path matches setFreeMode. A failure carries no message and shows no toast.
    */
   @Override
   public void loadFreeInfo(final FreeLoadCallback callback) {
      this.fetcher.requestGetFree(new FreeLoadCallback() {
         @Override
         public void onLoadSuccess(FreeModeInfo info) {
            FreeModeManager.this.info = info;
            FreeModeManager.this.saveFreeAdInfo(info);
            if(callback != null) {
               callback.onLoadSuccess(info);
            }

         }

         @Override
         public void onLoadFail() {
            if(callback != null) {
               callback.onLoadFail();
            }

         }
      });
   }

   public void saveMode(int type) {
      this.cache.setFreeMode(type);
   }

   /**
    * Returns the cache's paid-mode flag as it stands.
    */
   public boolean isCurrentFreeAbleMode() {
      boolean isPaid = this.cache.isPaidMode();
      return isPaid;
   }

   public void saveExitDialogShowTime() {
      this.cache.setExitDialogTime();
   }

   public void saveRecomDialogShowTime() {
      this.cache.setRecommendDialogTime();
   }

   public int getMode() {
      return this.cache.getFreeMode();
   }

   public boolean isCurrentFreeMode() {
      boolean isFree = this.cache.isFreeMode();
      return isFree;
   }

   /**
    * In-memory info wins even when its URL is null; the cache is read only before any info has
    * been loaded.
    */
   public String getFreeAdDialogUrl() {
      return this.info != null?this.info.halfScreenUrl:this.cache.getFreeAdDialogUrl();
   }

   public String getFreeAdUrl() {
      return this.info != null?this.info.vipUrl:this.cache.getFreeAdUrl();
   }

   public int getRecomDialogShowTime() {
      return this.cache.getRecommendDialogTime();
   }

   public int getCurrentMode() {
      return this.cache.getCurrentFreeMode();
   }

   public String getCachedKey() {
      return this.cache.getExpireDate();
   }

   /**
    * Returns 0 until info has been loaded in this instance.
    */
   public int getRetainInterval() {
      return this.info != null?this.info.retainInterval:0;
   }

   /**
    * Both conditions must hold: the cached free-ad value must be 1 and the stored expiry must
    * still be in the future.
    */
   public boolean isFreeAd() {
      boolean active = this.cache.getFreeAd() == 1 && this.isTimeValid();
      return active;
   }

   public String getPopBackgroundUrl() {
      return this.info != null?this.info.popBackground:"";
   }

   public int getExitDialogShowTime() {
      return this.cache.getExitDialogTime();
   }

   public FreeModeInfo getFreeData() {
      return this.info;
   }

   /**
    * vipType is stored as the free-ad flag. expireTime is set directly, so a later loadExpireTime
    * returns it without decrypting. A null info changes nothing.
    */
   public void saveFreeAdInfo(FreeModeInfo info) {
      if(info != null) {
         this.cache.setFreeAd(info.vipType);
         this.cache.setFreeAdUrl(info.vipUrl);
         this.cache.setFreeAdDialogUrl(info.halfScreenUrl);
         this.expireTime = info.vipExpire;
         // The key is created once per instance and then reused for every later save.
         if(StringUtil.isEmpty(this.secretKey)) {
            this.secretKey = this.createKey();
         }

         // The expiry time is kept encrypted in the cache
         try {
            String encrypted = AesUtil.encryptString(String.valueOf(this.expireTime), this.secretKey);
            this.cache.setExpireDate(encrypted);
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public void saveCurrentMode(int type) {
      this.cache.setCurrentFreeMode(type);
   }

   private String createKey() {
      String key = AesUtil.deriveKey("");
      return key;
   }

   /**
    * Decrypts only while expireTime is -1. An empty cache value, an empty result or any exception
    * leaves -1 in place, so later calls try again.
    */
   private int loadExpireTime() {
      if(this.expireTime == -1) {
         String keyStr = this.cache.getExpireDate();
         if(!StringUtil.isEmpty(keyStr)) {
            try {
               String decrypted = AesUtil.decryptString(keyStr, this.secretKey);
               if(!StringUtil.isEmpty(decrypted)) {
                  this.expireTime = Integer.parseInt(decrypted);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      return this.expireTime;
   }

   /**
    * core's timestamp is divided by 1000 before comparing, so expireTime is in seconds. For
    * example, 5,000,000 gives 5000 seconds: an expiry of 6000 is valid, while -1 or 4000 is not. A
    * timestamp of 0 or less gives false without reading the expiry.
    */
   private boolean isTimeValid() {
      boolean valid = false;
      long timestamp = this.getTimeStamp();
      if(timestamp > 0L) {
         int endTime = this.loadExpireTime();
         valid = endTime > this.getTimeStamp() / 1000L;
      }

      return valid;
   }

   /**
    * Time comes from the native core rather than the system clock.
    */
   private long getTimeStamp() {
      long time = core.getTimeStamp();
      return time;
   }
}

/*
 * Holds the free-mode state the server returns: status, remaining time, dialog settings,
 * intervals, URLs and VIP or free-ad details. parseInfo fills it from the top-level body, a nested
 * "configure" object and "vipInfo". parseFreeAdInfo fills only the VIP fields, from "freeAdInfo".
 * Absent keys leave opt defaults such as 0, false or an empty string. The server-changed guide
 * flag lives in SPHelperTemp under one key, not in a field, so every instance reads and writes the
 * same value.
 */
package app.freemode;

import com.torbedor.iReader.DB.SPHelperTemp;

import org.json.JSONObject;

public class FreeModeInfo {
   /**
    * isNormal and isFreeMode compare against the literals 0 and 1, which match these values.
    */
   public static final int STATUS_NORMAL = 0;
   public static final int STATUS_FREE = 1;
   public static final int STATUS_EXPIRED = 2;
   public int status;
   public int remainingTime;
   public boolean showDialog;
   public int interval;
   public String mineUrl;
   public String moreUrl;
   public String popBackground;
   public String halfScreenUrl;
   public String vipUrl;
   public int vipType;
   public int vipExpire;
   public String expireDate;
   public int retainInterval;
   public int configInterval;

   /**
    * A null body returns an all-default object whose status is 0, so isNormal is true.
    */
   public static FreeModeInfo parseInfo(JSONObject body) {
      FreeModeInfo info = new FreeModeInfo();
      if(body != null) {
         int status = body.optInt("status");
         int remainingTime = body.optInt("remainingTime");
         int isShowDialog = body.optInt("isShowDialog");
         boolean isAutoPriv = body.optBoolean("isAutoPriv");
         int interval = body.optInt("interval");
         String moreUrl = body.optString("moreUrl");
         String mineUrl = body.optString("mineUrl");
         JSONObject configure = body.optJSONObject("configure");
         if(configure != null) {
            // This interval sets configInterval, which isIntervalPassed uses; it is separate from
            // the top-level interval field.
            int interval1 = configure.optInt("interval");
            info.setConfigInterval(interval1);
         }

         parseVipInfo(info, body, "vipInfo");
         String popBackground = body.optString("popBackground");
         int vipInterval = body.optInt("retainInterval");
         info.setPopBackground(popBackground);
         info.setRetainInterval(vipInterval);
         info.setInterval(interval);
         info.setStatus(status);
         info.setRemainingTime(remainingTime);
         // Only a value of exactly 1 gives true.
         info.setShowDialog(isShowDialog);
         // The server can set the stored guide flag this way but never clear it.
         info.markGuideChangedByServer(isAutoPriv);
         info.setMoreUrl(moreUrl);
         info.setMineUrl(mineUrl);
      }

      return info;
   }

   /**
    * lastShowTime is in epoch seconds and the comparison is strict. With configInterval 3600 and a
    * last show 1000 seconds ago, 1000 > 3600 is false. Without a configure object, configInterval
    * is 0 and any time after lastShowTime passes.
    */
   public boolean isIntervalPassed(int lastShowTime) {
      long time = System.currentTimeMillis();
      long seconds = time / 1000L;
      return seconds - (long)lastShowTime > (long)this.configInterval;
   }

   public boolean isShowDialog() {
      return this.showDialog;
   }

   public int getRemainingTime() {
      return this.remainingTime;
   }

   public String getMineUrl() {
      return this.mineUrl;
   }

   public String getMoreUrl() {
      return this.moreUrl;
   }

   public int getStatus() {
      return this.status;
   }

   public int getInterval() {
      return this.interval;
   }

   /**
    * Reads the shared preference rather than a field, so it reflects writes made through any
    * instance.
    */
   public boolean isGuideChangedByServer() {
      boolean status = SPHelperTemp.getInstance().getBoolean("guide_free_mode_change_by_server", false);
      return status;
   }

   public boolean isNormal() {
      return this.status == 0;
   }

   public boolean isFreeMode() {
      return this.status == 1;
   }

   public void clearGuideFlag() {
      SPHelperTemp.getInstance().setBoolean("guide_free_mode_change_by_server", false);
   }

   /**
    * Private, so only parseVipInfo within this class sets the VIP fields.
    */
   private void setVipType(int vipType) {
      this.vipType = vipType;
   }

   private void setVipExpire(int vipExpire) {
      this.vipExpire = vipExpire;
   }

   private void setExpireDate(String expireDate) {
      this.expireDate = expireDate;
   }

   private void setVipUrl(String vipUrl) {
      this.vipUrl = vipUrl;
   }

   public void setRetainInterval(int retainInterval) {
      this.retainInterval = retainInterval;
   }

   private void setHalfScreenUrl(String halfScreenUrl) {
      this.halfScreenUrl = halfScreenUrl;
   }

   public void setConfigInterval(int configInterval) {
      this.configInterval = configInterval;
   }

   /**
    * True only for status 0 or 1 with remainingTime at most 0. Status 1 with 0 left gives true,
    * status 0 with 30 left gives false, and status 2 always gives false.
    */
   public boolean canUseFree() {
      return this.status != 1 && this.status != 0?false:this.remainingTime <= 0;
   }

   public void setMineUrl(String mineUrl) {
      this.mineUrl = mineUrl;
   }

   public void setPopBackground(String popBackground) {
      this.popBackground = popBackground;
   }

   public void setMoreUrl(String moreUrl) {
      this.moreUrl = moreUrl;
   }

   /**
    * Writes true only when the flag is false and changed is true; nothing here writes false except
    * clearGuideFlag.
    */
   public void markGuideChangedByServer(boolean changed) {
      if(!this.isGuideChangedByServer() && changed) {
         SPHelperTemp.getInstance().setBoolean("guide_free_mode_change_by_server", true);
      }

   }

   public void setStatus(int status) {
      this.status = status;
   }

   public void setInterval(int interval) {
      this.interval = interval;
   }

   public void setShowDialog(int isShowDialog) {
      this.showDialog = isShowDialog == 1;
   }

   public void setRemainingTime(int remainingTime) {
      this.remainingTime = remainingTime;
   }

   /**
    * body must be non-null. If the named object is absent, the VIP string fields stay null. If it
    * is present but a key is missing, optString gives an empty string instead.
    */
   public static void parseVipInfo(FreeModeInfo info, JSONObject body, String name) {
      JSONObject vipJson = body.optJSONObject(name);
      if(vipJson != null) {
         int vipType = vipJson.optInt("vipType");
         int expire = vipJson.optInt("vipExpire");
         String date = vipJson.optString("expireDate");
         String vipUrl = vipJson.optString("url");
         String halfScreenUrl = vipJson.optString("halfScreenUrl");
         info.setVipType(vipType);
         info.setVipExpire(expire);
         info.setExpireDate(date);
         info.setVipUrl(vipUrl);
         info.setHalfScreenUrl(halfScreenUrl);
      }

   }

   /**
    * Only the VIP fields come from "freeAdInfo"; status and the others keep their defaults.
    */
   public static FreeModeInfo parseFreeAdInfo(JSONObject body) {
      FreeModeInfo info = new FreeModeInfo();
      if(body != null) {
         parseVipInfo(info, body, "freeAdInfo");
      }

      return info;
   }
}

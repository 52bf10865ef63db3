/*
 * Reports analytics events for the free-mode screens and dialogs. Each method fills a new
 * EventMapData with a page type, a page name, an action in cli_res_type and an empty page key. It
 * then sends the data through Util as a show event for exposures or a click event for taps.
 * Nothing is shared between calls.
 */
package app.freemode;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class FreeEventTracker {
   /**
    * The only event with extra data: the caller's source string goes into ext under "source".
    */
   public static void exposeSwitchFreeLanding(String from) {
      EventMapData data = new EventMapData();
      data.page_type = "switch_free";
      data.page_name = "开启免费模式落地页";
      data.cli_res_type = "show";
      data.page_key = "";
      ArrayMap ext = new ArrayMap();
      ext.put("source", from);
      data.ext = ext;
      Util.showEvent(data);
   }

   /**
    * Shares its page name with exposeExitDialog and clickExitDialogOpen, so only cli_res_type
    * tells these exit-dialog events apart.
    */
   public static void clickFreeQuit() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "开启免费退出弹窗";
      data.cli_res_type = "quit";
      data.page_key = "";
      Util.clickEvent(data);
   }

   /**
    * Shares its page name with clickFreeOpen and exposeFreeDialog, so reports tell these events
    * apart by cli_res_type.
    */
   public static void clickFreeMore() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "开启免费模式弹窗";
      data.cli_res_type = "more";
      data.page_key = "";
      Util.clickEvent(data);
   }

   public static void clickFreeOpen() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "开启免费模式弹窗";
      data.cli_res_type = "open";
      data.page_key = "";
      Util.clickEvent(data);
   }

   public static void exposeExitDialog() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "开启免费退出弹窗";
      data.cli_res_type = "expose";
      data.page_key = "";
      Util.showEvent(data);
   }

   public static void exposeFreeDialog() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "开启免费模式弹窗";
      data.cli_res_type = "expose";
      data.page_key = "";
      Util.showEvent(data);
   }

   /**
    * The page name is empty here and in clickConfirm, so these events carry only the window type
    * and the action.
    */
   public static void clickCancel() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "";
      data.cli_res_type = "cancel";
      data.page_key = "";
      Util.clickEvent(data);
   }

   public static void clickConfirm() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "";
      data.cli_res_type = "confirm";
      data.page_key = "";
      Util.clickEvent(data);
   }

   public static void clickExitDialogOpen() {
      EventMapData data = new EventMapData();
      data.page_type = "window";
      data.page_name = "开启免费退出弹窗";
      data.cli_res_type = "open";
      data.page_key = "";
      Util.clickEvent(data);
   }
}

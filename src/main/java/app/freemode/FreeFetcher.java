/*
 * Sends signed GET requests that set or read the user's free-mode status, and turns the JSON reply
 * into a FreeModeInfo. Both methods follow one path. They put the user name (plus the status, when
 * setting) in a map, sign the map with BaseLoginRequest, and append it as a query to the matching
 * URL. An inline listener then handles the result. Event 0 shows a network-failure toast and never
 * reaches the callback. Event 5 parses the JSON string and calls the success or failure method of
 * the callback, which may be null.
 */
package app.freemode;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import account.login.BaseLoginRequest;
import app.freemode.FreeModeApi.FreeFetchCallback;
import app.freemode.FreeModeApi.FreeLoadCallback;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class FreeFetcher {
   /**
    * freeMode is sent as the status parameter. A JSON parse error only prints a stack trace, so
    * the callback then gets no call at all.
    */
   public void requestSetFree(final int freeMode, final FreeFetchCallback callback) {
      HttpRequest request = new HttpRequest();
      Map params = new HashMap();
      params.put("", Account.getInstance().getUserName());
      params.put("status", String.valueOf(freeMode));
      // Signing comes after every parameter is in the map; a parameter added later would be
      // outside what signParams saw.
      BaseLoginRequest.signParams(params);
      request.setListener(new HttpEventListener() {
         @Override
         public void onHttpEvent(AbstractHttpRequest req, int event, Object args) {
            switch(event) {
            case 0:
               APP.showToast(APP.getString(R.string.pay_result_fail_net_error));
               if(args instanceof String) {
                  LOG.E("http error", (String)args);
               }
               break;
            case 5:
               String json = (String)args;

               try {
                  JSONObject object = new JSONObject(json);
                  // A default of -1 makes a reply with no code count as a failure. msg defaults to
                  // an empty string, so onFail never receives null.
                  int code = object.optInt("code", -1);
                  String msg = object.optString("msg", "");
                  if(code == 0) {
                     JSONObject body = object.optJSONObject("body");
                     FreeModeInfo info = FreeModeInfo.parseInfo(body);
                     if(callback != null) {
                        callback.onSuccess(info);
                     }
                  } else if(callback != null) {
                     callback.onFail(msg);
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
               break;
            default:
               break;
            }

         }
      });

      try {
         // The full query, including whatever signParams added, is written to the info log before
         // sending.
         LOG.I("", "set_free " + URL.appendURLParam(URL.URL_FREE_SET) + "&" + Util.getUrledParamStr(params));
         request.doGet(URL.appendURLParam(URL.URL_FREE_SET) + "&" + Util.getUrledParamStr(params));
      } catch (Exception e) {
         LOG.E("FreeFetcher", "requestSetFree exception" + e.getMessage());
      }

   }

   /**
    * The same flow as requestSetFree without a status parameter. A failure reaches the callback as
    * onLoadFail with no message.
    */
   public void requestGetFree(final FreeLoadCallback callback) {
      HttpRequest request = new HttpRequest();
      Map params = new HashMap();
      params.put("", Account.getInstance().getUserName());
      BaseLoginRequest.signParams(params);
      request.setListener(new HttpEventListener() {
         @Override
         public void onHttpEvent(AbstractHttpRequest req, int event, Object args) {
            switch(event) {
            case 0:
               APP.showToast(APP.getString(R.string.pay_result_fail_net_error));
               if(args instanceof String) {
                  LOG.E("http error", (String)args);
               }
               break;
            case 5:
               String json = (String)args;
               // The raw reply is logged before parsing.
               LOG.I("", "get_free --> " + json);

               try {
                  JSONObject object = new JSONObject(json);
                  int code = object.optInt("code", -1);
                  if(code == 0) {
                     JSONObject body = object.optJSONObject("body");
                     FreeModeInfo info = FreeModeInfo.parseInfo(body);
                     if(callback != null) {
                        callback.onLoadSuccess(info);
                     }
                  } else if(callback != null) {
                     callback.onLoadFail();
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
               break;
            default:
               break;
            }

         }
      });

      try {
         LOG.I("", "get_free " + URL.appendURLParam(URL.URL_FREE_GET) + "&" + Util.getUrledParamStr(params));
         request.doGet(URL.appendURLParam(URL.URL_FREE_GET) + "&" + Util.getUrledParamStr(params));
      } catch (Exception e) {
         LOG.E("FreeFetcher", "requestGetFree exception" + e.getMessage());
      }

   }
}

/*
 * Builds HTTP requests for a book's danmu data and parses the JSON replies. Chapter counts arrive
 * as a nested integer map, chapter lists and a single published Danmu arrive as objects. Each
 * request method sets up an HttpRequest with the caller's listener (and cache callback where
 * given) and returns at once. The response text is later passed to the matching parse method. Only
 * requestDanmuCount keeps state: the last book id and start chapter, used to skip repeats. Every
 * parse method logs a failure and returns null rather than throwing.
 */
package app.danmu;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.CacheCallback;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class DanmuRepository {
   public String bookId;
   public int chapterId;

   /**
    * bookId must be non-null, since equals is called on it. The fields change before the request
    * is sent, so a second call with the same pair sends nothing whatever became of the first.
    */
   public void requestDanmuCount(String bookId, int startChapterId, int type, HttpEventListener listener, CacheCallback callback) {
      // Skip the request when the same book and start chapter were already requested
      if(!bookId.equals(this.bookId) || this.chapterId != startChapterId) {
         this.bookId = bookId;
         this.chapterId = startChapterId;
         HttpRequest request = new HttpRequest();
         request.onDone();
         request.setListener(listener);
         request.setCacheCallback(callback);
         // fetchData and step are always sent as 0.
         StringBuilder builder = new StringBuilder();
         builder.append(URL.URL_CARTOON_DANMU_COUNT);
         builder.append("");
         builder.append(Account.getInstance().getUserName());
         builder.append("&bookId=");
         builder.append(bookId);
         builder.append("&startChapterId=");
         builder.append(String.valueOf(startChapterId));
         builder.append("&fetchData=");
         builder.append(0);
         builder.append("&step=");
         builder.append(0);
         String url = URL.appendURLParam(builder.toString());
         request.execute(url, type, 1);
      }
   }

   /**
    * Returns the parsed map when code is 0 and chapter_counts holds a nested object, an empty map
    * when code is 0 but it does not, and null for any other code or any error. A missing body
    * throws inside the try and also yields null.
    */
   public HashMap<Integer, HashMap<Integer, Integer>> parseChapterCounts(String data) {
      try {
         JSONObject object = new JSONObject(data);
         int code = object.optInt("code");
         if(code == 0) {
            JSONObject bulletData = object.optJSONObject("body");
            String chapterCountStr = bulletData.optString("chapter_counts");
            // A cheap test for at least one nested object. For example {"3":{"1":5}} contains ":{"
            // and is parsed, while {} or an empty string gives an empty map.
            if(chapterCountStr.contains(":{")) {
               // The subclass carries the full two-level generic type, so fastjson builds Integer
               // keys and values rather than raw JSON objects.
               return JSON.parseObject(chapterCountStr, new ChapterCountsType(this));
            }

            return new HashMap<>();
         }
      } catch (Throwable e) {
         LOG.e(e);
      }

      return null;
   }

   /**
    * The reply code is not checked. A missing body or data array throws and returns null, and an
    * empty array gives an empty list.
    */
   public ArrayList<Danmu> parseDanmuList(String data) {
      try {
         JSONObject object = new JSONObject(data);
         JSONObject bulletData = object.optJSONObject("body");
         JSONArray array = bulletData.optJSONArray("data");
         ArrayList danmu = new ArrayList();
         // The org.json array is turned back into text because fastjson does the mapping to Danmu.
         List list = JSON.parseArray(array.toString(), Danmu.class);
         danmu.addAll(list);
         return danmu;
      } catch (Throwable e) {
         LOG.e(e);
         return null;
      }
   }

   /**
    * Not deduplicated: every call sends a request. chapterPos is sent as the page parameter.
    */
   public void requestDanmuList(String bookId, int chapterId, int chapterPos, int type, HttpEventListener listener, CacheCallback callback) {
      HttpRequest request = new HttpRequest();
      request.onDone();
      request.setListener(listener);
      request.setCacheCallback(callback);
      StringBuilder builder = new StringBuilder();
      builder.append(URL.URL_CARTOON_DANMU);
      builder.append("&bookId=");
      builder.append(bookId);
      builder.append("&chapterId=");
      builder.append(chapterId);
      builder.append("&page=");
      builder.append(chapterPos);
      String url = URL.appendURLParam(builder.toString());
      request.execute(url, type, 1);
   }

   /**
    * The ids go in the query string and the text goes in the UTF-8 form body under "content". The
    * request is returned so the caller keeps a handle to it.
    */
   public HttpRequest publishDanmu(String text, String bookId, int chapterId, int bookPage, HttpEventListener listener) {
      HttpRequest request = new HttpRequest();
      request.onDone();
      request.setListener(listener);
      StringBuilder builder = new StringBuilder();
      builder.append(URL.URL_CARTOON_DANMU_PUBLISH);
      builder.append("&bookId=");
      builder.append(bookId);
      builder.append("&chapterId=");
      builder.append(chapterId);
      builder.append("&bookPage=");
      builder.append(bookPage);
      String url = URL.appendURLParam(builder.toString());
      ArrayMap params = new ArrayMap();
      params.put("content", text);

      try {
         request.postBytes(url, Util.getSortedParamStr(params).getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
         LOG.e(e);
      }

      return request;
   }

   /**
    * Success is decided by msg being exactly "Success", not by a code. A missing body or
    * bulletData throws and returns null without a toast.
    */
   public Danmu parseDanmu(String data) {
      try {
         JSONObject object = new JSONObject(data);
         String msg = object.optString("msg");
         if("Success".equals(msg)) {
            JSONObject bulletData = object.optJSONObject("body").optJSONObject("bulletData");
            return JSON.parseObject(bulletData.toString(), Danmu.class);
         } else {
            // Posted to the current handler so the toast and the dialog change run on that
            // handler's thread, not on the caller's.
            APP.getCurrHandler().post(new Runnable() {
               @Override
               public void run() {
                  APP.showToast(msg);
                  APP.hideProgressDialog();
               }
            });
            return null;
         }
      } catch (Throwable e) {
         LOG.e(e);
         return null;
      }
   }

   /**
    * A non-static inner class, so each instance needs an enclosing DanmuRepository; this is why
    * ChapterCountsType calls repository.super().
    */
   public class TypeRef<T> extends TypeReference<T> {
   }
}

/*
 * Carries one calendar entry's image, day, texts, share info and book, and builds itself from a
 * response string.
 */
package com.torbedor.iReader.sign;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

import app.util2.StringUtil;

import org.json.JSONObject;

public class CalendarBean implements Serializable {
    public String image;
    public String day;
    public String title;
    public String desc;
    public String textColor;
    public ShareInfo shareData;
    public String type;
    public Book book;
    public String calendar;
    public String yearMonth;
    public boolean isLoadError;

    public static CalendarBean parseCalendarBean(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            int status = jsonObject.optInt("code");
            // The response must be a JSON object with code 0 and a body string that holds a JSON
            // object whose data field fastjson maps onto this class.
            jsonObject = new JSONObject(jsonObject.optString("body"));
            if (status == 0) {
                String data = jsonObject.optString("data");
                if (!StringUtil.isEmpty(data)) {
                    return JSON.parseObject(data, CalendarBean.class);
                }
            }
        } catch (Exception e) {
        }
        // A parse failure, a non-zero code or an empty data field all yield null, so callers must
        // check for it.
        return null;
    }
}

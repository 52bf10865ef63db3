/*
 * Turns server JSON into bookshelf digest cards, each either a text/audio digest or a calendar
 * entry. parseBookDigest(String) and parseBookDigestList check the envelope's "code" and "body"
 * and hand each body object to parseBookDigest(JSONObject). That method picks fillFields or
 * parseCalendar by "dataType" and records the choice in mDataType (1 for calendar, 0 otherwise).
 * Instances are serializable, and the mUrl inherited from PlayTasker is set to the audio address.
 * A failure inside either string entry point is logged and yields null rather than being thrown.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import app.bookshelf.sign.ReadTimeHelper;
import app.util2.StringUtil;

import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigestData extends PlayTasker implements Serializable
{
    public String mID = "";
    public String mName;
    public int mType;
    public String mPic;
    public String mCardPic;
    public String mCardTitle;
    public String mCardRecLag;
    public String mDigest;
    public String mStartTime;
    public String mEndTime;
    /**
     * Starts as STATE_LOAD_COMPLETE; the state constants are declared at the end of the class.
     */
    public int mState = STATE_LOAD_COMPLETE;
    public String mAudioUrl;
    public String mDesc;
    public String mShowTime;
    public String mShareUrl;
    public boolean isDefault;
    /**
     * -1 means no default image index has been chosen.
     */
    public int mDefaultImgIndex = -1;
    /**
     * 1 when the item was parsed as a calendar and 0 for every other dataType; DigestLayout reads
     * this to set its calendar flag.
     */
    public int mDataType;
    public CalendarBean mCalendar;
    public IntelligentRec mIntelligentRecData;

    public static class IntelligentRec
    {
        public String desc;
        public String url;
        public String type;
        public String id;
    }

    /**
     * Audio is offered only when an audio address exists and mType is not 1; type 1 with a
     * non-empty address still returns false.
     */
    public boolean isDisplayAudio()
    {
        return !TextUtils.isEmpty(mAudioUrl) && mType != 1;
    }

    /**
     * optString yields "" for absent keys, so each string set here is non-null even when the
     * server omits it. The shelf text mDigest comes from "shelfRecLag", and mUrl mirrors mAudioUrl
     * so the inherited playback field holds the same address.
     */
    public static void fillFields(DigestData item, JSONObject s)
    {
        item.mID = s.optString("id");
        item.mName = s.optString("name");
        item.mType = s.optInt("type");
        item.mAudioUrl = s.optString("audioAddress");
        item.mUrl = item.mAudioUrl;
        item.mDigest = s.optString("shelfRecLag");
        item.mPic = s.optString("pic");
        item.mCardPic = s.optString("cardPic");
        item.mCardTitle = s.optString("cardTitle");
        item.mCardRecLag = s.optString("cardRecLag");
        item.mStartTime = s.optString("startTime");
        item.mShowTime = s.optString("showTime");
        item.mDesc = s.optString("desc");
        item.mShareUrl = s.optString("shareUrl");
        item.mEndTime = s.optString("endTime");
    }

    /**
     * Returns null when "desc" is empty or missing, so callers must null-check; the other three
     * fields may still be "" on a returned object.
     */
    public static IntelligentRec parseIntelligentRec(JSONObject s)
    {
        IntelligentRec rec = new IntelligentRec();
        rec.desc = s.optString("desc");
        rec.url = s.optString("url");
        rec.type = s.optString("type");
        rec.id = s.optString("id");
        // 没有描述时不使用
        if (StringUtil.isEmpty(rec.desc))
            return null;
        return rec;
    }

    /**
     * Always returns a bean; book and shareData stay null unless their nested objects qualify.
     */
    public static CalendarBean parseCalendar(JSONObject s)
    {
        CalendarBean calendarBean = new CalendarBean();
        calendarBean.image = s.optString("image");
        calendarBean.title = s.optString("title");
        calendarBean.desc = s.optString("desc");
        calendarBean.yearMonth = s.optString("yearMonth");
        calendarBean.textColor = s.optString("textColor");
        calendarBean.day = s.optString("day");
        calendarBean.calendar = s.optString("calendar");
        calendarBean.type = s.optString("type");

        JSONObject bookJO = s.optJSONObject("book");
        if (bookJO != null)
        {
            String name = bookJO.optString("name");
            // A book is attached only when "book" is an object with a non-empty name; e.g.
            // {"book":{"author":"x"}} leaves book null.
            if (!TextUtils.isEmpty(name))
            {
                calendarBean.book = new Book();
                calendarBean.book.name = name;
                calendarBean.book.author = bookJO.optString("author");
                calendarBean.book.image = bookJO.optString("image");
                calendarBean.book.id = bookJO.optString("id");
                calendarBean.book.url = bookJO.optString("url");
                calendarBean.book.type = bookJO.optInt("type");

            }
        }

        JSONObject shareDataJO = s.optJSONObject("shareData");
        if (shareDataJO != null)
        {
            JSONObject data = shareDataJO.optJSONObject("Data");
            // Share info needs the inner "Data" object, while "Action" is read from the outer
            // shareData object, not from Data.
            if (data != null)
            {
                calendarBean.shareData = new ShareInfo();
                calendarBean.shareData.Action = shareDataJO.optString("Action");
                calendarBean.shareData.Data = new ShareData();
                calendarBean.shareData.Data.picUrl = data.optString("picUrl");
                calendarBean.shareData.Data.pos = data.optString("pos");
                calendarBean.shareData.Data.shareType = data.optString("shareType");
                calendarBean.shareData.Data.summary = data.optString("summary");
                calendarBean.shareData.Data.title = data.optString("title");
                calendarBean.shareData.Data.type = data.optString("type");
                calendarBean.shareData.Data.url = data.optString("url");
            }
        }

        return calendarBean;
    }

    /**
     * Returns null for empty input, a non-zero code, a missing body, a body whose "id" is absent
     * or JSON null, an expired item, or any JSON error; a missing "code" makes getInt throw and
     * ends in the catch.
     */
    public static DigestData parseBookDigest(String response)
    {
        if (TextUtils.isEmpty(response))
            return null;

        try
        {
            JSONObject jSon = new JSONObject(response);
            int code = jSon.getInt("code");
            JSONObject body = jSon.optJSONObject("body");
            if (code != 0 || body == null || body.isNull("id"))
                return null;

            DigestData digest = parseBookDigest(body);
            // Items whose end time is before the server time are dropped, so an expired digest is
            // not returned.
            if (ReadTimeHelper.isBeforeServerTime(digest.mEndTime))
                return null;
            return digest;
        } catch (Exception e)
        {
            LOG.e(e);
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when the array is missing or empty; one non-object element
     * makes getJSONObject throw and discards the whole list. Unlike the single-item parser, no id
     * or end-time check is applied here.
     */
    public static List<DigestData> parseBookDigestList(String response)
    {
        if (TextUtils.isEmpty(response))
            return null;

        try
        {
            JSONObject jSon = new JSONObject(response);
            int code = jSon.getInt("code");
            JSONArray body = jSon.optJSONArray("body");
            if (code != 0 || body == null || body.length() == 0)
                return null;

            List<DigestData> dataList = new ArrayList<>();
            for (int i = 0; i < body.length(); i++)
            {
                DigestData digest = parseBookDigest(body.getJSONObject(i));
                if (digest != null)
                {
                    dataList.add(digest);
                }
            }
            return dataList;
        } catch (Exception e)
        {
            LOG.e(e);
        }
        return null;
    }

    public static DigestData parseBookDigest(JSONObject s)
    {
        DigestData result = new DigestData();
        String dataType = s.optString("dataType");
        // A missing dataType reads as "" and lands in default; "ai" falls through into the digest
        // branch. Calendar items skip fillFields, so their mID stays "" and their text fields stay
        // null.
        switch (dataType)
        {
            case "calendar":
                result.mDataType = 1;
                result.mCalendar = parseCalendar(s);
                break;

            case "ai":

            case "digest":
            default:
                result.mDataType = 0;
                fillFields(result, s);
                break;
        }
        return result;
    }

    /**
     * Values for mState.
     */
    public static final int STATE_LOAD_COMPLETE = 0;       // 加载完成
    public static final int STATE_LOADING = 1;             // 正在加载
    public static final int STATE_LOAD_ERROR = 2;          // 加载失败
    public static final int STATE_CALENDAR = 3;            // 日历
}

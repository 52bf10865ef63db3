// Stand-in for the native reading engine's highlight record (the .so is not rebuilt): plain Java data.
// Its JSON form is the cloud "booknotes" item that NoteSyncTask sends and BookNoteMerger reads.
package com.torbedor.iReader.JNI.runtime;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import reader.idea.IdeaData;
import reader.idea.NoteIdea;

public class BookHighLight extends NoteIdea {
    /** Plain highlight / highlight carrying a remark (the engine draws them differently). */
    public static final int TYPE_LINE = 0;
    public static final int TYPE_REMARK = 1;
    /** Type sent to the server for a book note. */
    public static final int IDEA_TYPE_NOTE = 2;
    public static final int PRIVACY_PRIVATE = 1;

    public int color;
    public long positionSL;
    public long positionEL;
    public boolean hasRemark;
    public IdeaData mIdea;

    public static int getType(String remark) {
        return TextUtils.isEmpty(remark) ? TYPE_LINE : TYPE_REMARK;
    }

    public int getType() {
        return getType(remark);
    }

    @Override
    public int getChapterId() {
        return mIdea == null ? 0 : mIdea.chapterId;
    }

    /** Without idea data a highlight stays local; otherwise the dialog's flag decides (1 private). */
    @Override
    public boolean isPrivate() {
        return mIdea == null || mIdea.privacyFlag == PRIVACY_PRIVATE;
    }

    @Override
    public int getIdeaType() {
        return IDEA_TYPE_NOTE;
    }

    @Override
    public double getGroupId() {
        return mIdea == null ? 0 : mIdea.percent;
    }

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uniquecheck", unique == null ? "" : unique);
        json.put("style", style);
        json.put("marktime", style);
        json.put("color", color);
        json.put("summary", summary == null ? "" : summary);
        json.put("remark", remark == null ? "" : remark);
        json.put("positionstart", positionS == null ? "" : positionS);
        json.put("positionend", positionE == null ? "" : positionE);
        json.put("positionstartl", positionSL);
        json.put("positionendl", positionEL);
        json.put("chaptername", chapterName == null ? "" : chapterName);
        if (mIdea != null) {
            json.put("chapterId", mIdea.chapterId);
            json.put("paragraphId", mIdea.paragraphId);
            json.put("paragraphOffset", mIdea.paragraphOffset);
            json.put("notesType", mIdea.notesType);
        }
        return json;
    }
}

/*
 * Note attached to a chapter by a progress percentage instead of a text range. It overrides the
 * idea accessors so that it reports a percent type and its percent as the group. getJSONObject and
 * fromJson write and read the same keys, so a note can be round-tripped.
 */
package reader.idea;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按进度百分比挂在章节上的想法（无划线原文位置时使用），存于 PercentIdeaDao，云同步字段 bookScaleNotes
 */
public class HighlightNote extends NoteIdea {
    public static final int NOTE_TYPE_PRIVATE = 1;
    public static final int NOTE_TYPE_PUBLIC = 2;
    /** type sent to the idea server for a percent note */
    public static final int IDEA_TYPE_PERCENT = 1;

    public int chapterId;
    public double percent;
    /** 1 私密 2 公开 */
    public int noteType = NOTE_TYPE_PRIVATE;

    @Override
    public int getChapterId() {
        return chapterId;
    }

    @Override
    public boolean isPrivate() {
        // Any noteType other than 2 counts as private, including 0 or unknown values.
        return noteType != NOTE_TYPE_PUBLIC;
    }

    @Override
    public int getIdeaType() {
        return IDEA_TYPE_PERCENT;
    }

    /**
     * The percent serves as the group, so notes at the same percent fall into one group.
     */
    @Override
    public double getGroupId() {
        return percent;
    }

    @Override
    public boolean isPercent() {
        return true;
    }

    /**
     * Null text fields are written as empty strings, so every key is present. The style field is
     * written under "marktime".
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("uniquecheck", unique == null ? "" : unique);
            json.put("marktime", style);
            json.put("positionstart", positionS == null ? "" : positionS);
            json.put("positionend", positionE == null ? "" : positionE);
            json.put("summary", summary == null ? "" : summary);
            json.put("remark", remark == null ? "" : remark);
            json.put("chaptername", chapterName == null ? "" : chapterName);
            json.put("chapterId", chapterId);
            json.put("percent", percent);
            json.put("notesType", noteType);
        } catch (JSONException e) {
            // percent 为 NaN 时 put 抛出，已放入的字段照常返回
        }
        return json;
    }

    public static HighlightNote fromJson(JSONObject json) {
        HighlightNote note = new HighlightNote();
        note.unique = json.optString("uniquecheck", "");
        note.style = json.optLong("marktime", 0);
        // A missing or zero marktime is replaced by the current time, so a parsed note always has
        // a nonzero time.
        if (note.style == 0) note.style = System.currentTimeMillis();
        note.positionS = json.optString("positionstart", "");
        note.positionE = json.optString("positionend", "");
        note.summary = json.optString("summary", "");
        note.remark = json.optString("remark", "");
        note.chapterName = json.optString("chaptername", "");
        note.chapterId = json.optInt("chapterId", 0);
        // Missing numeric keys fall back to 0 for chapterId and percent and to private for
        // notesType.
        note.percent = json.optDouble("percent", 0);
        note.noteType = json.optInt("notesType", NOTE_TYPE_PRIVATE);
        return note;
    }
}

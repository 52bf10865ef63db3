/*
 * Holds one idea fetched from the server and exposes it through the idea accessors that the notes
 * UI reads. fromJson fills the fields from a server record and copies the display flags into
 * Extra. Extra's toJson and parse turn those flags into one string and back, so they can be stored
 * in a single column.
 */
package reader.idea;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端返回的一条想法（别人的或自己已公开的），缓存在 ServerIdeaDao
 */
public class IdeaItem extends IdeaBase {

    public int bookId;
    public int chapterId;
    /** 想法分组位置：段落想法为段落id，百分比想法为百分比 */
    public double groupId;
    /**
     * Defaults to false, so an item counts as a percent idea unless this flag is set.
     */
    public boolean isNotPercent;
    public boolean fromServer;
    public boolean isLocal;

    public String id;
    public String content;
    public Spanned contentFormat;
    public String nickName;
    public String userName;
    public String avatar;
    public String unique;
    public String summary;
    public long time;
    public int floor;
    /** 想法类型 */
    public int ext1;
    /**
     * Created with the item, so it is never null.
     */
    public Extra extra = new Extra();

    /**
     * 点赞、作者、会员等展示信息，整体存在 ext2 列
     */
    public static class Extra {
        public boolean liked;
        public int likeNum;
        public boolean isAuthor;
        public boolean isVip;
        public int level;

        public void parse(String json) {
            // A null or empty string leaves every field at its current value.
            if (TextUtils.isEmpty(json)) return;
            try {
                JSONObject obj = new JSONObject(json);
                liked = obj.optBoolean("liked");
                likeNum = obj.optInt("likeNum");
                isAuthor = obj.optBoolean("isAuthor");
                isVip = obj.optBoolean("isVip");
                level = obj.optInt("level");
            } catch (JSONException e) {
                LOG.e(e);
            }
        }

        /**
         * Missing or default values are still written, so the string always holds all five keys.
         */
        public String toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("liked", liked);
                obj.put("likeNum", likeNum);
                obj.put("isAuthor", isAuthor);
                obj.put("isVip", isVip);
                obj.put("level", level);
            } catch (JSONException e) {
                LOG.e(e);
            }
            return obj.toString();
        }
    }

    public static IdeaItem fromJson(String json) {
        IdeaItem item = new IdeaItem();
        // Set before parsing, so even a record that fails to parse is marked as coming from the
        // server.
        item.fromServer = true;
        try {
            // On malformed JSON no field below is assigned, and the item keeps its default values.
            JSONObject obj = new JSONObject(json);
            item.id = obj.optString("id");
            item.content = obj.optString("content");
            item.summary = obj.optString("summary");
            item.unique = obj.optString("unique_check");
            item.userName = obj.optString("user_name");
            item.nickName = obj.optString("nick_name");
            item.avatar = obj.optString("avatar");
            // The topic, circle, like, author, VIP and level fields are inherited from the base
            // class, and the server's snake_case keys map onto them.
            item.topic_id = obj.optString("topic_id");
            item.circle_id = obj.optString("circle_id");
            item.time = obj.optLong("ts");
            item.floor = obj.optInt("floor");
            item.ext1 = obj.optInt("type");
            item.liked = obj.optBoolean("liked");
            item.likeNum = obj.optInt("like_num");
            item.isAuthor = obj.optBoolean("is_author");
            item.is_vip = obj.optBoolean("is_vip");
            item.level = obj.optInt("level");
        } catch (JSONException e) {
            LOG.e(e);
        }
        // The inherited flags are copied into Extra so that Extra.toJson can persist them. This
        // runs even after a parse failure, copying whatever the base fields hold.
        item.extra.liked = item.liked;
        item.extra.likeNum = item.likeNum;
        item.extra.isAuthor = item.isAuthor;
        item.extra.isVip = item.is_vip;
        item.extra.level = item.level;
        return item;
    }

    @Override
    public int getIdeaType() {
        return ext1;
    }

    @Override
    public long getIdeaTime() {
        return time;
    }

    @Override
    public double getGroupId() {
        return groupId;
    }

    @Override
    public String getUserId() {
        return userName;
    }

    @Override
    public String getUserAvatarUrl() {
        return avatar;
    }

    /**
     * Server items carry no local icon, so the avatar URL is the only picture source.
     */
    @Override
    public String getUserIcon() {
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getRemark() {
        return content;
    }

    /** 服务端只返回公开的想法 */
    @Override
    public boolean isPrivate() {
        return false;
    }

    @Override
    public Spanned getRemarkFormat() {
        return contentFormat;
    }

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getNickName() {
        // Falls back to the user name when the nickname is null or empty.
        return TextUtils.isEmpty(nickName) ? userName : nickName;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public boolean isOrthersIdea() {
        // Server items always count as someone else's idea.
        return true;
    }

    @Override
    public boolean isPercent() {
        return !isNotPercent;
    }
}

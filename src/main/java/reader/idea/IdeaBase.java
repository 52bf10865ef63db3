/*
 * Describes an idea or note as the reader shows it, with abstract accessors for its type, time,
 * group, author, text and position data. Like counts, level, topic and circle ids and author flags
 * are plain public fields shared by every subclass.
 */
package reader.idea;

import android.text.Spanned;

public abstract class IdeaBase {

	public abstract int getIdeaType();

	public abstract long getIdeaTime();

	public abstract double getGroupId();

	/**
	 * 创建者id 本地使用账号名
	 */
	public abstract String getUserId();

	/**
	 * 创建者头像url 本地为空
	 */
	public abstract String getUserAvatarUrl();

	/**
	 * 创建者头像 本地为空
	 */
	public abstract String getUserIcon();

	/**
	 * 帖子id
	 */
	public abstract String getId();

	public abstract String getRemark();

	public abstract boolean isPrivate();

	/**
	 * 格式化后的想法内容
	 */
	public abstract Spanned getRemarkFormat();

	public abstract String getUnique();

	/**
	 * Returns the circle_id field as it is.
	 */
	public String getCycleId() {
		return circle_id;
	}

	public String getTopicId() {
		return topic_id;
	}

	public abstract String getSummary();

	/**
	 * 账号昵称
	 */
	public abstract String getNickName();

	/**
	 * 楼层
	 */
	public abstract int getFloor();

	/**
	 * 是否别人的帖子
	 */
	public abstract boolean isOrthersIdea();

	public abstract boolean isPercent();

	public boolean liked;
	public int likeNum;

	public int level;

	public String topic_id;
	public String circle_id;
	public boolean is_vip;// 是否vip用户

	public boolean isAuthor;

}

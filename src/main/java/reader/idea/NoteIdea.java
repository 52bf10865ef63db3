/*
 * Implements the idea accessors for a note made on this device. The author id and nickname come
 * from the current Account, avatars are null, and the note is never treated as someone else's. Its
 * text, positions, unique key and book id are public fields, while the chapter id and privacy are
 * left to subclasses.
 */
package reader.idea;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

import java.io.Serializable;

public abstract class NoteIdea extends IdeaBase implements JsonConvertible, DrmChecker, Serializable, NoteEntry {
    public static final long serialVersionUID = -9112877215493961620L;
    /**
     * 选中元素原文
     */
    public String summary;
    public String chapterName;

    /**
     * 划线开始位置
     */
    public String positionS;
    /**
     * 划线结束位置
     */
    public String positionE;
    /**
	 * 唯一标识
	 */
	public String unique;
	/**
	 * 创建时间
	 */
	public long style;

	/**
	 * 想法内容
	 */
	public String remark;
	/**
	 * 格式化
	 */
	public Spanned remarkFormat;
    /**
     * 图书id
     */
    public long bookId;

    public boolean mIsRemarkSpread;
    public boolean mIsSummarySpread;
	public String remarkSimpleFormat;

	public int floor;// 楼层

	public abstract int getChapterId();

	public long id;


	/**
	 * The numeric id is returned as its decimal string.
	 */
	@Override
	public String getId() {
		return String.valueOf(id);
	}

	/**
	 * The time comes from the style field.
	 */
	@Override
	public long getIdeaTime() {
		return style;
	}

	@Override
	public int getFloor() {
		return floor;
	}

	@Override
	public String getUserId() {
		return Account.getInstance().getUserName();
	}


	@Override
	public String getUserIcon() {
		return null;
	}

	@Override
	public String getUserAvatarUrl() {
		return null;
	}



	@Override
	public boolean isOrthersIdea() {
		return false;
	}

	@Override
	public String getRemark() {
		return remark;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	/**
	 * Falls back to the account's user name when the nickname is empty.
	 */
	@Override
	public String getNickName() {
		if (!TextUtils.isEmpty(Account.getInstance().getNickName()))
			return Account.getInstance().getNickName();
		return Account.getInstance().getUserName();
	}

	@Override
	public abstract boolean isPrivate();

	@Override
	public Spanned getRemarkFormat() {
		return remarkFormat;
	}

	@Override
	public String getUnique() {
		return unique;
	}
}

/*
 * Holds one avatar frame's id, icon, free flag and expiry time, with an availability check and a
 * reset.
 */
package app.uploadicon;

/**
 * 头像框信息
 */
public class AvatarFrameInfo {

    /**
     * 到期时间（时间戳）
     */
    public long deadline;

    /**
     * 头像框id
     */
    public String avatarId;

    /**
     * 是否免费头像框
     */
    public boolean free;

    /**
     * 头像框icon
     */
    public String avatarIcon;

    /**
     * true可用,false已过期
     */
    public boolean isAvailable() {
        // Free frames are always available. Other frames are available only while deadline,
        // compared as epoch milliseconds, lies in the future.
        return free ? true : (deadline > System.currentTimeMillis());
    }
    
    /**
     * 清除frameInfo
     */
    public void clear() {
        avatarId = null;
        avatarIcon = "";
        deadline = 0;
        free = false;
    }
    
}
